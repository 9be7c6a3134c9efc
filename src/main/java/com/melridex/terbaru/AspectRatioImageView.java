/*
 * An ImageView that, while being measured, sizes itself to keep its drawable's intrinsic aspect
 * ratio inside the space the measure specs allow. Flags read from XML choose whether the height,
 * the width or both are derived from the drawable. It can also walk up its ancestors to the one
 * with a given id and cap the available space at a fraction of that ancestor's size. The
 * constructor reads all settings once into final fields, and onMeasure uses them on every pass.
 */
package com.melridex.terbaru;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean adjustHeight;
	private final boolean adjustWidth;
	/**
	 * Resource id of the ancestor whose size caps the available space during measurement.
	 */
	private final int parentId;
	/**
	 * Multipliers applied to that ancestor's width and height; both default to 1.0 when the
	 * attribute is absent.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 of flags enables height adjustment and bit 2 enables width adjustment, so a
		// value of 3 enables both.
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_flags, 0) & 1) == 1;
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_flags, 0) & 2) == 2;
		// View.NO_ID means no ancestor cap, and onMeasure tests for that value.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		// The TypedArray is returned to the pool only after every attribute has been copied into
		// the final fields.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// the available size excludes the view's own padding; an unspecified axis (e.g. inside a
		// scroll container) sets no limit
		int paddingWidth = super.getPaddingLeft() + super.getPaddingRight();
		int paddingHeight = super.getPaddingTop() + super.getPaddingBottom();
		double maxWidth = (widthMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : widthSize - paddingWidth;
		double maxHeight = (heightMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : heightSize - paddingHeight;

		// The ancestor cap is used only when at least one ratio differs from 1.0, so a parentId
		// with both ratios left at their default has no effect.
		if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {

			ViewParent p = this.getParent();
			// Climbs the parent chain until it finds the matching id or runs out of parents; the
			// break below stops at the nearest match.
			while (p != null) {
				View parent = (View) p;
				if (parent.getId() == parentId) {

					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null) {

						// A fixed layout size is used when set, for example width 400, widthRatio
						// 0.5 and padding 20 give 180; MATCH_PARENT and WRAP_CONTENT are negative,
						// so the ancestor's last measured size is used instead.
						double parentMaxWidth = (params.width > 0) ?
								((params.width * widthRatio) - paddingWidth) :
								((parent.getMeasuredWidth() * widthRatio) - paddingWidth);
						double parentMaxHeight = (params.height > 0) ?
								((params.height * heightRatio) - paddingHeight) :
								((parent.getMeasuredHeight() * heightRatio) - paddingHeight);

						// The cap can only shrink the limit, and a cap of zero or less is ignored.
						if (parentMaxHeight > 0 && maxHeight > parentMaxHeight) {
							maxHeight = parentMaxHeight;
						}
						if (parentMaxWidth > 0 && maxWidth > parentMaxWidth) {
							maxWidth = parentMaxWidth;
						}
					}

					break;
				}
				p = parent.getParent();
			}

		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (adjustHeight && adjustWidth) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				// With no limit on either axis the drawable keeps its own size (super.onMeasure).
				if (intrinsicWidth > 0 && intrinsicHeight > 0 && Math.min(maxWidth, maxHeight) < Double.POSITIVE_INFINITY) {
					// Takes the smaller scale so both axes fit; for a 200x100 drawable in a
					// 300x300 space the scales are 1.5 and 3, so 1.5 gives 300x150. An infinite
					// axis never wins the min.
					double ratio = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					int w = (int) (intrinsicWidth * ratio + 0.5);
					int h = (int) (intrinsicHeight * ratio + 0.5);
					w += paddingWidth;
					h += paddingHeight;
					// Padding is added back and EXACTLY forces ImageView to take the computed
					// size.
					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				if (intrinsicWidth > 0 && maxWidth < Double.POSITIVE_INFINITY) {
					double intrinsicHeight = drawable.getIntrinsicHeight();
					// The height follows from the available width; with maxWidth 300 and a 200x100
					// drawable, h = 300 * 100 / 200 = 150. The width spec is passed through
					// unchanged.
					int h = (int) (maxWidth * intrinsicHeight / intrinsicWidth + 0.5);
					h += paddingHeight;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicHeight > 0 && maxHeight < Double.POSITIVE_INFINITY) {
					double intrinsicWidth = drawable.getIntrinsicWidth();
					// Mirror of the case above: the width comes from the available height, and the
					// height spec is passed through unchanged.
					int w = (int) (intrinsicWidth * maxHeight / intrinsicHeight + 0.5);
					w += paddingWidth;
					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
