/*
 * Robolectric tests of how AspectRatioImageView measures itself. view() builds one from an
 * attribute set holding an aspectFit mode and, optionally, a reference view id with width and
 * height ratios, then gives it a drawable; assertMeasures measures it with the given specs and
 * compares both sides as one "WxH" string, so a failure shows the whole size. The first test
 * covers sizing from the drawable's own ratio, the second the cap taken from an ancestor with id
 * music_controls.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * As the cases below show, fit "1" derives height from width, "2" derives width from height,
     * and "3" fits inside both specs.
     */
    private AspectRatioImageView view(String fit, String widthRatio, String heightRatio, Drawable drawable) {
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFit, fit);
        if (widthRatio != null) {
            // The reference and both ratios are only ever set together; a null widthRatio leaves
            // the view with no cap.
            attrs.addAttribute(R.attr.referenceView, "@id/music_controls")
                    .addAttribute(R.attr.widthRatio, widthRatio)
                    .addAttribute(R.attr.heightRatio, heightRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        view.setImageDrawable(drawable);
        return view;
    }

    private static Drawable sized(int width, int height) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(width, height);
        return drawable;
    }

    private static int spec(int size, int mode) {
        return MeasureSpec.makeMeasureSpec(size, mode);
    }

    private static void assertMeasures(View view, int widthSpec, int heightSpec, int width, int height) {
        view.measure(widthSpec, heightSpec);
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    @Test
    public void measuresItselfFromItsDrawable() {
        AspectRatioImageView heightFromWidth = view("1", null, null, sized(100, 50));
        // A 100x50 drawable at an exact width of 200 gives 200 * 50 / 100 = 100 high.
        assertMeasures(heightFromWidth, spec(200, MeasureSpec.EXACTLY), spec(1000, MeasureSpec.AT_MOST), 200, 100);
        heightFromWidth.setPadding(10, 10, 10, 10);
        // Padding is taken off before the ratio and added back: 200 - 20 = 180 wide content, 90
        // high, plus 20 padding gives 110.
        assertMeasures(heightFromWidth, spec(200, MeasureSpec.EXACTLY), spec(1000, MeasureSpec.AT_MOST), 200, 110);

        AspectRatioImageView widthFromHeight = view("2", null, null, sized(100, 50));
        // An exact height of 100 gives 100 * 100 / 50 = 200 wide, within the AT_MOST 1000.
        assertMeasures(widthFromHeight, spec(1000, MeasureSpec.AT_MOST), spec(100, MeasureSpec.EXACTLY), 200, 100);

        AspectRatioImageView fit = view("3", null, null, sized(100, 50));
        // A 2:1 drawable in a 300x300 box is limited by width: 300x150.
        assertMeasures(fit, spec(300, MeasureSpec.EXACTLY), spec(300, MeasureSpec.EXACTLY), 300, 150);

        AspectRatioImageView noIntrinsicSize = view("1", null, null, new ColorDrawable(0xff000000));
        // A ColorDrawable has no intrinsic size, so there is no ratio and the view keeps both
        // exact specs.
        assertMeasures(noIntrinsicSize, spec(200, MeasureSpec.EXACTLY), spec(70, MeasureSpec.EXACTLY), 200, 70);
    }

    @Test
    public void capsToAFractionOfItsReferencedAncestor() {
        FrameLayout reference = new FrameLayout(context);
        reference.setId(R.id.music_controls);
        // Fixed layout params give the reference a size before it has ever been measured.
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        FrameLayout parent = new FrameLayout(context);
        reference.addView(parent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int big = spec(1000, MeasureSpec.EXACTLY);

        AspectRatioImageView capped = view("3", "0.5", "0.25", sized(100, 50));
        parent.addView(capped);
        // The cap is 0.5 * 400 = 200 wide and 0.25 * 300 = 75 high; a 2:1 image fitted into 200x75
        // comes out 150x75.
        assertMeasures(capped, big, big, 150, 75);

        AspectRatioImageView uncapped = view("3", "1", "1", sized(100, 50));
        parent.addView(uncapped);
        // With both ratios at 1 the reference sets no limit here: the view fills the 1000 width
        // and takes 500 from the 2:1 ratio.
        assertMeasures(uncapped, big, big, 1000, 500);

        reference.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        reference.measure(spec(600, MeasureSpec.EXACTLY), spec(100, MeasureSpec.EXACTLY));
        // Once the reference has MATCH_PARENT params and a measured 600x100, the cap comes from
        // the measured size: 300 wide by 25 high, so 50x25.
        assertMeasures(capped, big, big, 50, 25);

        FrameLayout window = new FrameLayout(context);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(window);
        AspectRatioImageView noReference = view("3", "0.5", "0.25", sized(100, 50));
        window.addView(noReference);
        // With no ancestor carrying the reference id, the ratios are ignored and the view sizes as
        // if uncapped.
        assertMeasures(noReference, big, big, 1000, 500);
    }
}
