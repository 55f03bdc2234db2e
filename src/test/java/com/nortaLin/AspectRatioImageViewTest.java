/*
 * Checks how AspectRatioImageView sizes itself from its drawable's intrinsic width and height
 * under the adjust, parentId and widthRatio attributes. The view helper builds a view from an
 * attribute set and gives it a ShapeDrawable of the given intrinsic size. The measure helper then
 * passes exact specs, so each case only reads the measured size back.
 */
package com.nortaLin;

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
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	/**
	 * The ShapeDrawable draws nothing; only its intrinsic width and height, and so their ratio,
	 * matter to the measuring.
	 */
	private static AspectRatioImageView view(AttributeSet attrs, int width, int height) {
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(width);
		drawable.setIntrinsicHeight(height);
		view.setImageDrawable(drawable);
		return view;
	}

	private static void measure(AspectRatioImageView view, int width, int height) {
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Test
	public void adjustsToTheDrawableAspectRatio() {
		// With adjust height the exact 150 is kept and the width follows the 400:300 drawable: 150
		// * 400 / 300 = 200, well inside the 1000 offered.
		AspectRatioImageView height = view(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "height").build(), 400, 300);
		measure(height, 1000, 150);
		assertEquals(200, height.getMeasuredWidth());
		assertEquals(150, height.getMeasuredHeight());

		// With adjust width it is the other way round: the 200 is kept and the height is 200 * 300
		// / 400 = 150.
		AspectRatioImageView width = view(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width").build(), 400, 300);
		measure(width, 200, 1000);
		assertEquals(200, width.getMeasuredWidth());
		assertEquals(150, width.getMeasuredHeight());

		// With both set, the square drawable fits the smaller side of the 300 by 200 space, giving
		// 200 by 200.
		AspectRatioImageView both = view(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height").build(), 100, 100);
		measure(both, 300, 200);
		assertEquals(200, both.getMeasuredWidth());
		assertEquals(200, both.getMeasuredHeight());
		// In a vertical scroll container the height is UNSPECIFIED and sets no limit.
		both.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// Only the exact width bounds the square now, so the height becomes 300 as well.
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(300, both.getMeasuredHeight());

		// With no adjust attribute the exact specs are used as given, whatever the drawable's
		// ratio.
		AspectRatioImageView none = view(Robolectric.buildAttributeSet().build(), 400, 300);
		measure(none, 123, 45);
		assertEquals(123, none.getMeasuredWidth());
		assertEquals(45, none.getMeasuredHeight());
	}

	@Test
	public void ancestorRatioLimitsTheSpace() {
		AspectRatioImageView view = view(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width")
				.addAttribute(R.attr.parentId, "@android:id/content").addAttribute(R.attr.widthRatio, "0.5").build(), 400, 300);
		FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.setId(android.R.id.content);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(100, 100));
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.addView(parent);
		parent.addView(view);
		// Half of the ancestor's 100 is 50 wide, and 50 * 300 / 400 = 37.5, which the assertion
		// below expects as 38.
		measure(view, 200, 1000);
		// The width is limited to half the ancestor's 100 pixels, and the height follows the drawable.
		assertEquals(38, view.getMeasuredHeight());

		// With no ancestor of that ID in the window, the whole space is used.
		AspectRatioImageView shown = view(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width")
				.addAttribute(R.attr.parentId, "@android:id/button1").addAttribute(R.attr.widthRatio, "0.5").build(), 400, 300);
		// The view is the activity's whole content, so none of its ancestors has the button1 id;
		// the full 200 width is used and the height is 200 * 300 / 400 = 150.
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(shown);
		measure(shown, 200, 1000);
		assertEquals(150, shown.getMeasuredHeight());
	}
}
