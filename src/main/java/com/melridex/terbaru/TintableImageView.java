/*
 * An ImageView that tints its image with a color filter, picking the color from a ColorStateList
 * for the current drawable state. The list comes from the tint attribute during construction or
 * later from setTint, and drawableStateChanged reapplies the filter so a stateful list follows
 * states such as pressed.
 */
package com.melridex.terbaru;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    private void applyTint() {
        if (this.tintList != null) {
            // 0 is the fallback color when no entry in the list matches the current state.
            setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        try {
            if (context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                int tintResId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                // A resource id is resolved through AppCompatResources; otherwise the attribute is
                // read directly and the list may stay null.
                if (tintResId != 0) {
                    this.tintList = AppCompatResources.getColorStateList(context, tintResId);
                } else {
                    this.tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
                }

                a.recycle();
                applyTint();
            }
        } catch (Resources.NotFoundException e) {
        }
    }

    /**
     * A null tint clears the filter; the given mode is stored either way.
     */
    public final void setTint(ColorStateList tint, PorterDuff.Mode mode) {
        this.tintList = tint;
        this.tintMode = mode;
        if (this.tintList != null) {
            super.setColorFilter(this.tintList.getColorForState(getDrawableState(), 0), this.tintMode);
            invalidate();
            return;
        }
        super.clearColorFilter();
    }

    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A list that is not stateful gives one color for every state, so reapplying it is
        // skipped.
        if (this.tintList != null && this.tintList.isStateful()) {
            applyTint();
        }
    }
}
