/*
 * onReceive is empty, and no code in this class assigns the activity field, so it stays null
 * unless set elsewhere in the package.
 */
package com.ixritia.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for audio cache service broadcasts; it currently ignores them.
 */
public class Radio120874_AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio120874 activity;

	/**
	 * Broadcasts reach this receiver without changing any activity state.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
