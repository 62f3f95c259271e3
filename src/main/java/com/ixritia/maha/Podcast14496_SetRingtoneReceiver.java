/*
 * The activity reference is stored but never read, and actions other than the two named ones also
 * fall through with no effect.
 */
package com.ixritia.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the results of SetRingtoneService. Both the success and error broadcasts are accepted
 * and lead to no action.
 */
public class Podcast14496_SetRingtoneReceiver extends BroadcastReceiver {
	final Podcast14496 activity;

	public Podcast14496_SetRingtoneReceiver(Podcast14496 context) {
		this.activity = context;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.ixritia.maha.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// nothing to do
		} else if ("com.ixritia.maha.SetRingtoneService.ERROR".equals(action)) {
			// nothing to do
		}
	}
}
