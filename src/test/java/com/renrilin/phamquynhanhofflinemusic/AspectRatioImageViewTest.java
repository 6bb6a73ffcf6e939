/*
 * Every expected size follows from the drawable's 2:1 ratio. One mode derives the free side from
 * the set one, and both modes together take the largest 2:1 box within the limits. Results come
 * back as a "WxH" string so that one assert covers both sides.
 */
package com.renrilin.phamquynhanhofflinemusic;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * AspectRatioImageView built from XML attributes and measured with a 400x200 drawable.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  private AspectRatioImageView view(String mode, String widthRatio, String heightRatio) {
    Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.aspectMode, mode);
    // Ratio attributes are added only as a set, so a non-null widthRatio needs a heightRatio too,
    // and ratioParent always points at the id tracks.
    if (widthRatio != null) {
      attrs.addAttribute(R.attr.ratioParent, "@id/tracks")
          .addAttribute(R.attr.widthRatio, widthRatio)
          .addAttribute(R.attr.heightRatio, heightRatio);
    }
    AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
    ShapeDrawable image = new ShapeDrawable();
    image.setIntrinsicWidth(400);
    image.setIntrinsicHeight(200);
    view.setImageDrawable(image);
    return view;
  }

  private static String measure(AspectRatioImageView view, int width, int height) {
    // Width is fixed exactly while height is only an upper bound, so the height the view chooses
    // shows in the result.
    view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
  }

  @Test
  public void readsAttributesByIndexAndDerivesHeightFromWidth() {
    AttributeSet attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.aspectMode, "heightFromWidth|widthFromHeight")
        .addAttribute(R.attr.heightRatio, "0.25")
        .addAttribute(R.attr.ratioParent, "@id/tracks")
        .addAttribute(R.attr.widthRatio, "0.5")
        .build();
    TypedArray a = activity.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView);
    // These indices pin the styleable's attribute order: aspectMode, heightRatio, ratioParent,
    // widthRatio. The two flag names combine to 3.
    assertEquals(3, a.getInt(0, 0));
    assertEquals(0.25f, a.getFloat(1, 1), 0f);
    assertEquals(R.id.tracks, a.getResourceId(2, -1));
    assertEquals(0.5f, a.getFloat(3, 1), 0f);
    a.recycle();

    // 300 wide at 2:1 gives 150 high, well under the 1000 limit.
    assertEquals("300x150", measure(view("heightFromWidth", null, null), 300, 1000));
  }

  @Test
  public void derivesWidthFromHeightOrFitsBoth() {
    AspectRatioImageView widthFromHeight = view("widthFromHeight", null, null);
    // Measured by hand because the helper fixes the width: height is exactly 100, so width is 100
    // × 2 = 200, under its 1000 limit.
    widthFromHeight.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
        MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
    assertEquals(200, widthFromHeight.getMeasuredWidth());
    assertEquals("300x150", measure(view("heightFromWidth|widthFromHeight", null, null), 300, 300));
    // With a 300 height limit, 300x150 fits. With a 100 limit it does not, so height wins at 100
    // and width drops to 200.
    assertEquals("200x100", measure(view("heightFromWidth|widthFromHeight", null, null), 300, 100));
  }

  @Test
  public void ancestorWithTheIdCapsTheSpace() {
    FrameLayout ancestor = new FrameLayout(activity);
    ancestor.setId(R.id.tracks);
    ancestor.setLayoutParams(new ViewGroup.LayoutParams(600, 400));
    AspectRatioImageView view = view("heightFromWidth|widthFromHeight", "0.5", "0.25");
    ancestor.addView(view);
    // The box is 300x100 of the ancestor's 600x400.
    assertEquals("200x100", measure(view, 1000, 1000));

    // With no ancestor with the id, the walk ends at the window's root and nothing is capped.
    AspectRatioImageView unmatched = view("heightFromWidth|widthFromHeight", "0.5", "0.25");
    activity.setContentView(unmatched);
    // The cap from the 0.5 and 0.25 ratios is gone, so this matches the uncapped 300x300 case
    // above.
    assertEquals("300x150", measure(unmatched, 300, 300));
  }

  @Test
  public void measuresAsImageViewWithoutARatio() {
    AspectRatioImageView noDrawable = view("heightFromWidth", null, null);
    noDrawable.setImageDrawable(null);
    // Without a drawable there is no ratio, so the width stays 300 and the height falls to 0.
    assertEquals("300x0", measure(noDrawable, 300, 1000));
    AspectRatioImageView noSize = view("heightFromWidth|widthFromHeight", null, null);
    noSize.setImageDrawable(new ShapeDrawable());
    // ImageView gives a drawable without a size 1 pixel.
    assertEquals("300x1", measure(noSize, 300, 1000));
  }
}
