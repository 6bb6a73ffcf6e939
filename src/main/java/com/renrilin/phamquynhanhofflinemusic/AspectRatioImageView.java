package com.renrilin.phamquynhanhofflinemusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that derives one or both measured dimensions from the drawable's intrinsic aspect
 * ratio. The available space can first be capped by a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {

  private final boolean heightFromWidth;
  private final boolean widthFromHeight;
  private final int ratioParentId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs,
                              int defStyle) {
    super(context, attrs, defStyle);

    final TypedArray a = context.obtainStyledAttributes(attrs,
        R.styleable.AspectRatioImageView, defStyle, 0);
    // aspectMode is a bit mask. Bit 1 sets heightFromWidth and bit 2 sets widthFromHeight. With
    // both bits set, the image is fitted inside the available box.
    this.heightFromWidth = ((a.getInt(
        R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1);
    this.widthFromHeight = ((a.getInt(
        R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2);
    // An id of NO_ID means no ancestor cap. Both ratios default to 1.
    this.ratioParentId =
        a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
    this.widthRatio =
        a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
    this.heightRatio =
        a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
    a.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

    final int hPadding = getPaddingLeft() + getPaddingRight();
    final int vPadding = getPaddingTop() + getPaddingBottom();

    double widthAvailSpace = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
    double heightAvailSpace = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

    // The ancestor cap applies only when an id is set and at least one ratio differs from 1.
    if ((this.ratioParentId != View.NO_ID) && ((this.widthRatio != 1.0D) || (this.heightRatio != 1.0D))) {
      // The walk stops at the first ancestor with the id, even when that ancestor has no layout
      // params, or at the root, whose parent is not a View.
      for (View p = getParent() instanceof View ? (View)getParent() : null; p != null;) {
        if (p.getId() == this.ratioParentId) {
          ViewGroup.LayoutParams pLayoutParams = p.getLayoutParams();
          if (pLayoutParams != null) {
            // A positive fixed layout size wins over the measured size. For example, width 600
            // with ratio 0.5 and 20 px padding gives 280.
            double w = (pLayoutParams.width > 0 ? pLayoutParams.width : p.getMeasuredWidth()) * this.widthRatio - hPadding;
            double h = (pLayoutParams.height > 0 ? pLayoutParams.height : p.getMeasuredHeight()) * this.heightRatio - vPadding;

            // The cap can only shrink the space. Non-positive results are ignored.
            if ((w > 0.0D) && (widthAvailSpace > w))
              widthAvailSpace = w;
            if ((h > 0.0D) && (heightAvailSpace > h)) {
              heightAvailSpace = h;
            }
          }
          break;
        }
        p = p.getParent() instanceof View ? (View)p.getParent() : null;
      }
    }

    Drawable image = getDrawable();
    if (image != null) {
      if ((this.heightFromWidth) && (this.widthFromHeight)) {
        int dIntrinsicW = image.getIntrinsicWidth();
        int dIntrinsicH = image.getIntrinsicHeight();

        // Without a positive intrinsic size there is no ratio, and with both sides unspecified
        // there is no box, so default measuring applies.
        if ((dIntrinsicW <= 0) || (dIntrinsicH <= 0)
            || ((widthMode == MeasureSpec.UNSPECIFIED) && (heightMode == MeasureSpec.UNSPECIFIED))) {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec); return;
        }

        // The smaller factor keeps both sides inside the space. For example, 300x300 available
        // with a 400x200 drawable gives factors 0.75 and 1.5, so the view is 300x150 plus padding.
        // Adding 0.5 before the int cast rounds. An unspecified side, as in a scroll container,
        // does not limit the factor.
        double factor =
            Math.min(
                (widthMode == MeasureSpec.UNSPECIFIED) ? Double.MAX_VALUE
                    : Math.abs(widthAvailSpace / dIntrinsicW),
                (heightMode == MeasureSpec.UNSPECIFIED) ? Double.MAX_VALUE
                    : Math.abs(heightAvailSpace / dIntrinsicH));
        
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(
                (int)(dIntrinsicW * factor + 0.5D) + hPadding,
                MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(
                (int)(dIntrinsicH * factor + 0.5D) + vPadding,
                MeasureSpec.EXACTLY));
      } else {
        // This branch keeps the width spec and computes the height. For example, 300 px of width
        // with a 400x200 drawable gives a height of 150 plus vertical padding.
        if (this.heightFromWidth) {
          int dIntrinsicW = image.getIntrinsicWidth();
          if (dIntrinsicW > 0) {
            super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(
                    (int)(0.5D +
                        widthAvailSpace * image.getIntrinsicHeight()
                        / dIntrinsicW) + vPadding, MeasureSpec.EXACTLY));
          } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          }
        } else {
          // Mirror of the branch above: the height spec is kept and the width is computed from it.
          if (this.widthFromHeight) {
            int dIntrinsicH = image.getIntrinsicHeight();
            if (dIntrinsicH > 0) {
              super.onMeasure(
                  MeasureSpec.makeMeasureSpec(
                      (int)(0.5D +
                          heightAvailSpace * image.getIntrinsicWidth()
                          / dIntrinsicH) + hPadding, MeasureSpec.EXACTLY),
                  heightMeasureSpec);
            } else {
              super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
          } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
    }
    else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
