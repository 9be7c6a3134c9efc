/*
 * A LinearLayout that takes an animation duration from its layout attributes, loads a fade
 * animation from resources, and keeps a listener that hides the view once an animation ends;
 * SavedState parcels one extra int alongside the base view state.
 */
package com.melridex.terbaru;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	private int duration = 300;
	private boolean animating = false;
	private Animation fadeAnimation = null;

	static class SavedState extends View.BaseSavedState {
		int value;

		private SavedState(Parcel in) {
			super(in);
			this.value = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			// The int goes after the superclass state, and the Parcel constructor reads it back in
			// that same order.
			super.writeToParcel(out, flags);
			out.writeInt(this.value);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	public SlidingPanel(Context context, AttributeSet attributes) {
		super(context, attributes);

		TypedArray a = context.obtainStyledAttributes(attributes, R.styleable.SlidingPanel, 0, 0);
		// Keeps the default of 300 when the layout does not set the duration.
		duration = a.getInt(R.styleable.SlidingPanel_duration, duration);
		// Recycling must follow the last read from the TypedArray.
		a.recycle();

		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		public final void onAnimationStart(Animation animation) {
		}

		public final void onAnimationRepeat(Animation animation) {
		}

		public final void onAnimationEnd(Animation animation) {
			// Hiding only at the end lets the animation play out first; GONE also gives up the
			// panel's layout space.
			setVisibility(GONE);
		}
	};
}
