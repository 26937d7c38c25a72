package com.rennonor.alanwalker.offlineterlengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's intrinsic aspect ratio, optionally capping the
 * space to a fraction of an ancestor view's size.
 */
public class AspectRatioImageView extends ImageView {

  private final boolean widthFromDrawable;
  private final boolean heightFromDrawable;
  private final int referenceViewId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray ta = context.obtainStyledAttributes(attrs, ViewAttributes.Styleable.AspectRatioImageView, defStyle, 0);
    // flag 1 derives the height from the width, flag 2 the width from the height; both together fit the drawable
    this.widthFromDrawable = (ta.getInt(0, 0) & 1) == 1;
    this.heightFromDrawable = (ta.getInt(0, 0) & 2) == 2;
    // -1 means no reference view, which skips the ancestor cap.
    this.referenceViewId = ta.getResourceId(2, -1);
    this.widthRatio = ta.getFloat(3, 1f);
    this.heightRatio = ta.getFloat(1, 1f);
    ta.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    int paddingHorizontal = getPaddingLeft() + getPaddingRight();
    int paddingVertical = getPaddingTop() + getPaddingBottom();
    // Padding is removed here and added back to every exact size computed below.
    double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
    double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;

    if(this.referenceViewId != -1){
      // With both ratios at their default 1 the cap is skipped, even when a reference id is set.
      boolean hasRatios = widthRatio != 1.0 || heightRatio != 1.0;
      if(hasRatios){
        // limit the available size to a fraction of the referenced ancestor's size
        ViewParent par = this.getParent();
        View v;
        while((v = (par instanceof View) ? (View) par : null) != null){
          if(v.getId() == referenceViewId){
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            if(null != lp){
              // Only an explicit positive layout size is used; MATCH_PARENT and WRAP_CONTENT fall
              // back to the measured size.
              double refWidth = lp.width>0 ? lp.width : v.getMeasuredWidth();
              double newWidth = (double)refWidth * (double)widthRatio - (double)paddingHorizontal;
              double refHeight = lp.height>0 ? lp.height : v.getMeasuredHeight();
              double newHeight = (double)refHeight * (double)heightRatio - (double)paddingVertical;

              // The cap only ever shrinks the space. Example: ref width 400, ratio 0.5, padding 20
              // gives 180.
              if((newWidth > 0) && (availableWidth > newWidth))
                availableWidth = newWidth;
              if((newHeight > 0) && (availableHeight > newHeight))
                availableHeight = newHeight;
            }
            break;
          }
          else
            par = v.getParent();
        }
      }
    }

    Drawable d = this.getDrawable();
    if(d != null){
      if(widthFromDrawable && heightFromDrawable){
        double intW = d.getIntrinsicWidth();
        double intH = d.getIntrinsicHeight();
        // Drawables without an intrinsic size report -1, so they fall back to normal measurement.
        if((intW > 0) && (intH > 0)){
          // Scale that fits both sides: 300x300 available and a 100x50 drawable give k = min(3, 6)
          // = 3, so 300x150; adding 0.5 rounds to nearest.
          double k = Math.min(Math.abs(availableWidth / intW), Math.abs(availableHeight / intH));
          super.onMeasure(MeasureSpec.makeMeasureSpec((int)(intW * k + 0.5) + paddingHorizontal, MeasureSpec.EXACTLY),
                          MeasureSpec.makeMeasureSpec((int)(intH * k + 0.5) + paddingVertical, MeasureSpec.EXACTLY));
        }else{
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else{
        if(widthFromDrawable){
          double iw = d.getIntrinsicWidth();
          if(iw > 0){
            double ih = d.getIntrinsicHeight();
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)((availableWidth * ih / iw) + 0.5) + paddingVertical, MeasureSpec.EXACTLY));
          }else{
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          }
        }else{
          if(heightFromDrawable){
            double ih = d.getIntrinsicHeight();
            if(ih > 0){
              double iw = d.getIntrinsicWidth();
              super.onMeasure(MeasureSpec.makeMeasureSpec((int)((availableHeight * iw / ih) + 0.5) + paddingHorizontal, MeasureSpec.EXACTLY), heightMeasureSpec);
            }else{
              super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
          }else{
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          }
        }
      }
    }else{
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
