/*
 * Checks how AspectRatioImageView sizes itself around a 200×100 drawable, a 2:1 picture. The width
 * side gives height, the height side gives width, and both together fit the box. An ancestor with
 * the parentId caps the size through widthRatio, and with no such ancestor nothing is capped.
 */
package com.melvirix.shylat.net;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private static AspectRatioImageView build(Activity activity, String aspect, boolean capped) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspect, aspect);
        if (capped) {
            attrs.addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5");
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        // A ShapeDrawable with set intrinsic sizes gives a fixed 2:1 picture without loading an
        // image.
        ShapeDrawable picture = new ShapeDrawable();
        picture.setIntrinsicWidth(200);
        picture.setIntrinsicHeight(100);
        view.setImageDrawable(picture);
        return view;
    }

    /**
     * Width is EXACTLY and height only an upper bound, so the view is free to choose its height.
     */
    private static void measure(AspectRatioImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void sizesOneSideFromTheOtherAndCapsToTheAncestor() {
        Activity activity = Robolectric.setupActivity(Activity.class);

        AspectRatioImageView byWidth = build(activity, "width", false);
        measure(byWidth, 400, 1000);
        // 400 wide at 2:1 gives 200 high.
        assertEquals(200, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = build(activity, "height", false);
        // Here the height is exact and the width is the bound: 150 high at 2:1 gives 300 wide.
        byHeight.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY));
        assertEquals(300, byHeight.getMeasuredWidth());

        AspectRatioImageView fitted = build(activity, "width|height", false);
        measure(fitted, 400, 400);
        // With both sides allowed, the 400×400 box holds 400×200.
        assertEquals(400, fitted.getMeasuredWidth());
        assertEquals(200, fitted.getMeasuredHeight());

        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(600, 600));
        AspectRatioImageView capped = build(activity, "width", true);
        ancestor.addView(capped);
        measure(capped, 800, 1000);
        // 800 is offered, but the expected 150 matches 600 × 0.5 = 300 wide at 2:1.
        assertEquals(150, capped.getMeasuredHeight());

        // no ancestor carries the id: the search ends at the window and nothing is capped
        AspectRatioImageView uncapped = build(activity, "width", true);
        activity.setContentView(uncapped);
        measure(uncapped, 400, 1000);
        assertEquals(200, uncapped.getMeasuredHeight());
    }
}
