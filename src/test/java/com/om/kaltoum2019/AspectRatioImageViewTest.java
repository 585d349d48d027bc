/*
 * Checks how AspectRatioImageView measures against drawables of known size. Each view gets an
 * attribute set with aspectMode. When a ratio is given, ratioParent points at the recycler id with
 * that widthRatio; otherwise ratioParent is @null and widthRatio 1.0. A blank bitmap of the given
 * size becomes the drawable, so the ratio under test is the bitmap's width to height.
 */
package com.om.kaltoum2019;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private AspectRatioImageView view(String mode, int width, int height, String... ratios) {
        AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, mode)
                .addAttribute(R.attr.ratioParent, ratios.length > 0 ? "@id/recycler" : "@null")
                .addAttribute(R.attr.widthRatio, ratios.length > 0 ? ratios[0] : "1.0")
                .build());
        view.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int height) {
        // Width is exact and height only a cap, so the view chooses its height from the drawable.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void heightFollowsTheWidthByTheDrawablesRatio() {
        // A 200 by 100 drawable at an exact width of 300 gives 300 × 100 / 200 = 150.
        AspectRatioImageView view = view("1", 200, 100);
        measure(view, 300, 1000);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void widthFromHeightFitBothAndTheAncestorCap() {
        AspectRatioImageView byHeight = view("2", 200, 100);
        // Here the height is exact at 120 and the width only capped at 1000, so the expected width
        // is 120 × 200 / 100 = 240.
        byHeight.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY));
        assertEquals(240, byHeight.getMeasuredWidth());

        AspectRatioImageView fit = view("3", 800, 600);
        // An 800 by 600 drawable in a 400 by 400 box is limited by width: 400 wide and 400 × 600 /
        // 800 = 300 high.
        measure(fit, 400, 400);
        assertEquals(400, fit.getMeasuredWidth());
        assertEquals(300, fit.getMeasuredHeight());

        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
        AspectRatioImageView capped = view("3", 800, 600, "0.5");
        ancestor.addView(capped);
        // The ancestor with the recycler id is 1000 wide, so widthRatio 0.5 gives a width of 500,
        // and the height becomes 500 × 600 / 800 = 375.
        measure(capped, 1000, 1000);
        assertEquals(500, capped.getMeasuredWidth());
        assertEquals(375, capped.getMeasuredHeight());

        // in a window and with no ancestor of that id, the walk ends at the window's root
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView uncapped = view("3", 800, 600, "0.5");
        activity.setContentView(uncapped);
        measure(uncapped, 400, 400);
        // The same 400 by 400 box as the fit case still gives 300, so the 0.5 ratio has no effect
        // without that ancestor.
        assertEquals(300, uncapped.getMeasuredHeight());
    }
}
