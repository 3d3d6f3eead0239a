/*
 * A LinearLayout that reads a duration from its XML attributes and loads a fade animation when it
 * is built. It holds a listener that hides the panel once an animation it is attached to ends. A
 * nested saved state carries a visibility value through a Parcel after the base view state.
 */
package com.mivorio.dev702818.app766183;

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
	/**
	 * Uses GONE rather than INVISIBLE, so the panel stops taking layout space once the animation
	 * finishes; start and repeat need no action.
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public final void onAnimationEnd(Animation animation) {
			setVisibility(View.GONE);
		}

		@Override
		public final void onAnimationRepeat(Animation animation) {
		}

		@Override
		public final void onAnimationStart(Animation animation) {
		}
	};

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without the attribute the 300 ms default is kept.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		duration = a.getInt(R.styleable.SlidingPanel_android_duration, 300);
		// The styled array is recycled right after its single read, as a TypedArray must be
		// released once it is no longer used.
		a.recycle();
		this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	static class SavedState extends BaseSavedState {
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public final SavedState createFromParcel(Parcel source) {
				return new SlidingPanel.SavedState(source);
			}

			@Override
			public final SavedState[] newArray(int size) {
				return new SlidingPanel.SavedState[size];
			}
		};

		int visibility;

		/**
		 * Reads the base state first and the visibility last, the same order writeToParcel writes
		 * them; changing one order without the other misreads the parcel.
		 */
		private SavedState(Parcel src) {
			super(src);
			visibility = src.readInt();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(visibility);
		}
	}
}
