package com.ixritia.maha;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

class SlidingPanel$SavedState extends View.BaseSavedState {

	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator CREATOR = new SavedStateCreator();
	
	int value;
	
	private SlidingPanel$SavedState(Parcel p) {
		super(p);
		value = p.readInt();
	}
	
	SlidingPanel$SavedState(Parcel p, byte marker) {
		this(p);
	}
	
	/**
	 * The write order must match the Parcel constructor: superclass state first, then value.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeInt(value);
	}
	
}
