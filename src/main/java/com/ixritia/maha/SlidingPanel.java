/*
 * A LinearLayout that reads its animation duration from a layout attribute, using 300 ms if none
 * is set, and loads a fade animation when it is constructed. It keeps an open flag, an animation
 * listener bound to this panel, and a saved-state type that carries one int through a Parcel.
 */
package com.ixritia.maha;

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

	private int mAnimationDuration = 300;
	private boolean open = false;
	private Animation slideIn = null;
	
	/**
	 * The listener gets a reference to this panel so animation callbacks can act on it.
	 */
	Animation.AnimationListener animationListener = new PanelAnimationListener(this);
	

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);

		// The duration is 300 ms when the attribute is absent.
		mAnimationDuration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
		
		// The TypedArray must be recycled after use, and every value is read before this call.
		a.recycle();
		
		slideIn = AnimationUtils.loadAnimation(context,
                R.anim.fade);
	}

	/**
	 * Adds one int to the base view state. writeToParcel writes the value after the base state, in
	 * the same order the Parcel constructor reads it back.
	 */
	static class SavedState extends View.BaseSavedState {

		@SuppressWarnings("rawtypes")
		public static final Parcelable.Creator CREATOR = new SavedStateCreator();
	
		int value;
	
		SavedState(Parcel p) {
			super(p);
			value = p.readInt();
		}
	
		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(value);
		}
	
	}
}
