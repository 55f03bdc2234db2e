package com.nortaLin;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that sizes itself to its drawable's aspect ratio. The available space can first
 * be limited to a ratio of the size of an ancestor view with a given ID.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
				defStyle, 0);
		// adjust is a bit set: 0x01 turns on width adjustment and 0x02 height adjustment.
		// With both bits set, the drawable is scaled to fit both dimensions. A missing attribute
		// reads as 0, which turns off both.
		this.adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01);
		this.adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02);
		// -1 means no ancestor ID was given, and the ancestor limit below is then skipped.
		this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// The TypedArray must be recycled once all values are read, so every read has to come
		// before this line.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMeasureMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);
		double specifiedWidth;
		double specifiedHeight;
		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();

		// Sizes exclude padding, so ratios and aspect math apply to the content area. Padding is
		// added back before calling super.
		specifiedWidth = ((double) MeasureSpec.getSize(widthMeasureSpec)) - paddingWidth;
		specifiedHeight = ((double) MeasureSpec.getSize(heightMeasureSpec)) - paddingHeight;

		// Even with an ID set, the search is skipped when both ratios are 1.0.
		if ((this.parentId != -1) && ((this.widthRatio != 1.0) || (this.heightRatio != 1.0))) {
			// Find a parent view that matches the specified ID
			View parent = (View) getParent();
			while (parent != null) {
				if (parent.getId() == this.parentId) {
					double scaledWidth = specifiedWidth;
					double scaledHeight = specifiedHeight;

					// Use the parent's size, scaled by the ratios, minus this view's padding.
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null) {
						// Only a positive layout size counts as fixed. MATCH_PARENT and
						// WRAP_CONTENT are negative, so the ancestor's last measured size is used
						// instead. That value can be 0 before the ancestor has been measured.
						if (params.width > 0) {
							scaledWidth = (params.width * this.widthRatio) - paddingWidth;
						}
						else {
							scaledWidth = (parent.getMeasuredWidth() * this.widthRatio) - paddingWidth;
						}
						if (params.height > 0) {
							scaledHeight = (params.height * this.heightRatio) - paddingHeight;
						}
						else {
							scaledHeight = (parent.getMeasuredHeight() * this.heightRatio) - paddingHeight;
						}

						// The ancestor limit can only shrink the space, never enlarge it. A
						// non-positive scaled size is ignored.
						if ((scaledWidth > 0) && (specifiedWidth > scaledWidth)) {
							specifiedWidth = scaledWidth;
						}
						if ((scaledHeight > 0) && (specifiedHeight > scaledHeight)) {
							specifiedHeight = scaledHeight;
						}
					}

					// Only the nearest ancestor with the ID is used, even when it has no layout
					// params.
					break;
				}
				// The window's root has a parent that is not a View, which ends the search.
				parent = (parent.getParent() instanceof View) ? (View) parent.getParent() : null;
			}
		}

		final Drawable drawable = getDrawable();
		if (drawable != null) {
			if (this.adjustWidth && this.adjustHeight) {
				final double intrinsicWidth = drawable.getIntrinsicWidth();
				final double intrinsicHeight = drawable.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1 and fall back to the default
				// measure.
				if ((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
					// The smaller factor makes the drawable fit both ways. For example, a 300x200
					// space and a 100x100 drawable give factors 3 and 2, so the content is
					// 200x200.
					// An UNSPECIFIED side, as in a scroll container, sets no limit, so only the
					// other side's factor is used.
					double scaleFactor = Math.abs(specifiedWidth / intrinsicWidth);
					if (widthMeasureMode == MeasureSpec.UNSPECIFIED) {
						scaleFactor = Math.abs(specifiedHeight / intrinsicHeight);
					} else if (heightMeasureMode != MeasureSpec.UNSPECIFIED) {
						scaleFactor = Math.min(scaleFactor, Math.abs(specifiedHeight / intrinsicHeight));
					}
					// Adding 0.5 before the int cast rounds positive values to the nearest pixel.
					final int width = (int) ((intrinsicWidth * scaleFactor) + 0.5) + paddingWidth;
					final int height = (int) ((intrinsicHeight * scaleFactor) + 0.5) + paddingHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (this.adjustWidth) {
				final double intrinsicWidth = drawable.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					final double intrinsicHeight = drawable.getIntrinsicHeight();
					// The width keeps the incoming spec, and the height follows the drawable's
					// aspect. For example, 200 wide with a 400x300 drawable gives 150 plus
					// padding.
					final int height = (int) ((specifiedWidth * intrinsicHeight / intrinsicWidth) + 0.5)
							+ paddingHeight;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height,
							MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (this.adjustHeight) {
				final double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					final double intrinsicWidth = drawable.getIntrinsicWidth();
					// This mirrors the width case. For example, 150 high with a 400x300 drawable
					// gives 200 plus padding.
					final int width = (int) ((specifiedHeight * intrinsicWidth / intrinsicHeight) + 0.5)
							+ paddingWidth;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				// Leave it unchanged
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// Drawable is null
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
