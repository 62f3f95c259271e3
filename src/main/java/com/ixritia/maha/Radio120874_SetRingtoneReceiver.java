/*
 * Receives SetRingtoneService's outcome broadcasts for the radio screen, but neither action
 * changes the screen, and the RINGTONE_TYPE and ERROR_MESSAGE extras they carry are not read. The
 * stored activity reference is not used by onReceive.
 */
package com.ixritia.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handle broadcasts from SetRingtoneService.
 */
public class Radio120874_SetRingtoneReceiver extends BroadcastReceiver {
	final Radio120874 activity;
	
	public Radio120874_SetRingtoneReceiver(Radio120874 radio) {
		activity = radio;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Only these two actions are distinguished. Both are accepted with no effect, and other
		// actions are ignored.
		if("com.ixritia.maha.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// Currently, this doesn't do anything.
		} else if("com.ixritia.maha.SetRingtoneService.ERROR".equals(action)) {
			// Currently, this doesn't do anything.
		}
	}
}
