/*
 * Sizes an ImageView so it keeps its drawable's aspect ratio, using layout attributes read once in
 * the constructor. onMeasure first shrinks the space left after padding to a fraction of a chosen
 * ancestor's size. It then derives one dimension from the other, or scales the drawable to fit
 * both, and passes exact specs to ImageView's own measuring. Without a drawable, without a usable
 * intrinsic size, or with neither flag set, the incoming specs pass through unchanged.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

  private final boolean heightFromWidth;
  private final boolean widthFromHeight;
  /**
   * Id of an ancestor whose size, scaled by widthRatio and heightRatio, caps the space this view
   * may use.
   */
  private final int referenceViewId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // flag 1 derives the height from the width, flag 2 the width from the height; both together fit the drawable
    this.heightFromWidth = (ta.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 1) == 1;
    this.widthFromHeight = (ta.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 2) == 2;
    // View.NO_ID means no reference view, which skips the ancestor cap.
    this.referenceViewId = ta.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
    this.widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
    this.heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
    ta.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Sizes come from the specs regardless of mode; padding is removed first and added back to
    // each exact spec built below.
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    int paddingHorizontal = getPaddingLeft() + getPaddingRight();
    int paddingVertical = getPaddingTop() + getPaddingBottom();
    double availableWidth = widthSize - paddingHorizontal;
    double availableHeight = heightSize - paddingVertical;

    if(this.referenceViewId != View.NO_ID){
      // The ancestor cap is only applied when at least one ratio differs from 1.
      boolean hasRatios = widthRatio != 1.0 || heightRatio != 1.0;
      if(hasRatios){
        // limit the available size to a fraction of the referenced ancestor's size
        ViewParent parent = this.getParent();
        View ancestor;
        // Walks up the parent chain until an id matches, or until a parent that is not a View ends
        // the search.
        while((ancestor = (parent instanceof View) ? (View) parent : null) != null){
          if(ancestor.getId() == referenceViewId){
            ViewGroup.LayoutParams lp = ancestor.getLayoutParams();
            if(null != lp){
              // An explicit positive layout size is preferred; match_parent and wrap_content are
              // negative, so the ancestor's last measured size is used instead. For a 600px-wide
              // ancestor, widthRatio 0.5 and 20px horizontal padding, newWidth is 280.
              double refWidth = lp.width>0 ? lp.width : ancestor.getMeasuredWidth();
              double newWidth = refWidth * widthRatio - paddingHorizontal;
              double refHeight = lp.height>0 ? lp.height : ancestor.getMeasuredHeight();
              double newHeight = refHeight * heightRatio - paddingVertical;

              // The cap only shrinks the available space and never grows it, and it is ignored
              // when the scaled size leaves nothing after padding.
              if((newWidth > 0) && (availableWidth > newWidth))
                availableWidth = newWidth;
              if((newHeight > 0) && (availableHeight > newHeight))
                availableHeight = newHeight;
            }
            break;
          }
          else
            parent = ancestor.getParent();
        }
      }
    }

    Drawable drawable = this.getDrawable();
    if(drawable != null){
      if(heightFromWidth && widthFromHeight){
        double intW = drawable.getIntrinsicWidth();
        double intH = drawable.getIntrinsicHeight();
        if((intW > 0) && (intH > 0)){
          // With both flags the whole drawable fits inside the space: with 300x200 available and a
          // 100x50 drawable, k is min(3, 4) = 3, giving 300x150 plus padding.
          double k = Math.min(Math.abs(availableWidth / intW), Math.abs(availableHeight / intH));
          super.onMeasure(MeasureSpec.makeMeasureSpec((int)(intW * k + 0.5) + paddingHorizontal, MeasureSpec.EXACTLY),
                          MeasureSpec.makeMeasureSpec((int)(intH * k + 0.5) + paddingVertical, MeasureSpec.EXACTLY));
        }else{
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else{
        if(heightFromWidth){
          double iw = drawable.getIntrinsicWidth();
          if(iw > 0){
            double ih = drawable.getIntrinsicHeight();
            // Height follows width, rounded to the nearest pixel by adding 0.5 before truncating;
            // 300px wide with a 100x50 drawable gives 150 plus vertical padding, while the width
            // spec is kept as received.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)((availableWidth * ih / iw) + 0.5) + paddingVertical, MeasureSpec.EXACTLY));
          }else{
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          }
        }else{
          if(widthFromHeight){
            double ih = drawable.getIntrinsicHeight();
            if(ih > 0){
              double iw = drawable.getIntrinsicWidth();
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
