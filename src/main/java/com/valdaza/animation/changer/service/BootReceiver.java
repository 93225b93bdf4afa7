/*
 * When a broadcast arrives and the "random_anim" preference is true (false when unset), schedules
 * MainService to start with ACTION_BOOT one minute later, using an elapsed-time alarm that wakes
 * the device.
 */
package com.valdaza.animation.changer.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;

public class BootReceiver extends BroadcastReceiver {

	static final String ACTION_BOOT = "com.valdaza.animation.changer.intent.action.BOOT";

	@Override
	public void onReceive(Context context, Intent intent) {
		Boolean toStart = PreferenceManager.getDefaultSharedPreferences(
				context).getBoolean("random_anim", false);
		if (toStart) {
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			Intent i = new Intent(context, MainService.class);
			i.setAction(ACTION_BOOT);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a repeat
			// broadcast replaces the pending alarm instead of adding another.
			PendingIntent pi = PendingIntent.getService(context, 0, i,
					PendingIntent.FLAG_UPDATE_CURRENT);
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + 60000, pi);
		}
	}
}
