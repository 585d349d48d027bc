/*
 * Sizes an ImageView so its drawable keeps its intrinsic proportions, optionally within a fraction
 * of a chosen ancestor's size. onMeasure starts from the spec sizes minus padding as limits. When
 * a ratio ancestor is set, it walks up the parents to the view with that id and shrinks the limits
 * to the ancestor's size times the ratio, minus padding. It then builds EXACTLY specs from the
 * drawable's intrinsic size according to the mode bits read in the constructor. With no drawable,
 * no mode bit or no usable intrinsic size, it measures as a plain ImageView.
 */
package com.om.kaltoum2019;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	final private boolean widthFromHeight;
	final private boolean heightFromWidth;
	/**
	 * Id of the ancestor whose size caps this view; getResourceId yields -1 when the attribute is
	 * absent, which disables the cap.
	 */
	final private int ratioParentId;
	/**
	 * Fractions of the ancestor's width and height used as caps; both default to 1.0, and when
	 * both are 1.0 no ancestor lookup happens at all.
	 */
	final private double widthRatio;
	final private double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Load attributes; bit 1 of the first one derives the height from the width, bit 2 the width from the height
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
		widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
		ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();

		// Available width and height without padding
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		// Example: widthRatio 0.5 under an ancestor 800 px wide, with 20 px of horizontal padding
		// here, caps the content width at 800 * 0.5 - 20 = 380.
		if(ratioParentId != -1 && (widthRatio !=1.0d || heightRatio != 1.0d)) {
			ViewParent n = this.getParent();
			// The walk ends at the window's root, whose parent is not a View.
			while (n instanceof View) {
				View p = (View) n;
				if (p != null) {
					if (p.getId() == ratioParentId) {
						ViewGroup.LayoutParams pl = p.getLayoutParams();
						if (pl != null) {
							double pw = 0, ph = 0;
							// A fixed layout width is used as is; MATCH_PARENT, WRAP_CONTENT (both
							// negative) and 0 fall back to the ancestor's measured width from its
							// last measure pass.
							if (pl.width > 0) {
								pw = pl.width;
							} else {
								pw = p.getMeasuredWidth();
							}
							double capWidth = pw * widthRatio - paddingWidth;
							if (pl.height > 0) {
								ph = pl.height;
							} else {
								ph = p.getMeasuredHeight();
							}
							double capHeight = ph * heightRatio - paddingHeight;
							// Caps only ever shrink the limits; a non-positive cap, as from an
							// ancestor not yet measured or padding larger than the cap, is
							// ignored.
							if (capWidth > 0 && maxWidth > capWidth) {
								maxWidth = capWidth;
							}
							if (capHeight > 0 && maxHeight > capHeight) {
								maxHeight = capHeight;
							}
						}
						// Stops at the first ancestor with the matching id, even when it has no
						// layout params.
						break;
					}
				}
				n = p.getParent();
			}
		}

		Drawable drawable = this.getDrawable();
		if(drawable != null) {
			// Both bits set: scale uniformly to fit inside both limits. A 200x100 drawable with
			// 300x300 limits gives r = min(1.5, 3) = 1.5, so the content is 300x150 plus padding.
			if(heightFromWidth && widthFromHeight) {

				double w = drawable.getIntrinsicWidth();
				double h = drawable.getIntrinsicHeight();

				// Drawables with no intrinsic size report -1, so they skip the scaling.
				if( w > 0 && h > 0) {
					double r = Math.min(Math.abs(maxWidth / w), Math.abs(maxHeight / h));
					w *= r;
					h *= r;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (w + 0.5) + paddingWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (h + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			else if(heightFromWidth) {

				double w = drawable.getIntrinsicWidth();
				if( w > 0) {
					// maxWidth now holds the derived content height: width times intrinsic height
					// over intrinsic width, e.g. 300 * 100 / 200 = 150; the width spec passes
					// through unchanged.
					maxWidth = maxWidth * drawable.getIntrinsicHeight() / w;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (maxWidth + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			else if(widthFromHeight) {

				double h = drawable.getIntrinsicHeight();
				if( h > 0) {
					// Mirror case: maxHeight becomes the content width, e.g. a height of 150 with
					// a 200x100 drawable gives 150 * 200 / 100 = 300; the height spec is
					// untouched.
					maxHeight = maxHeight * drawable.getIntrinsicWidth() / h;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (maxHeight + 0.5) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
		}
		// Reached when there is no drawable or neither mode bit is set.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
