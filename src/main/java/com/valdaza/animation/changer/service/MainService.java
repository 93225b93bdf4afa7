/*
 * Runs the random_anim.sh script from DATA as root when the service is started with BootReceiver's
 * ACTION_BOOT action. onStart checks the action, and setBoot runs the script on a new thread and
 * logs whether it succeeded. The service asks to stop right after starting that thread, while any
 * other start leaves it running.
 */
package com.valdaza.animation.changer.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valdaza.animation.changer.ShellCommand;

public class MainService extends Service {

	static final String TAG = "Animation Changer Service - ";
	public static String DATA = "/data/data/com.valdaza.animation.changer/files/";
	public static SharedPreferences preferences;
	private Thread bootThread;
	Handler mHandler = new Handler();
	private MainService service = this;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		preferences = PreferenceManager.getDefaultSharedPreferences(service);
		super.onCreate();
	}

	private void setBoot() {
		Log.i(TAG, "Starting set-on-boot");
		bootThread = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				final ShellCommand cmd = new ShellCommand();
				ShellCommand.CommandResult r = cmd.su.runWaitFor("sh " + DATA
						+ "random_anim.sh");
				if (!r.success())
					Log.i(TAG, "Failed to set random logo");
				else
					Log.i(TAG, "Set random logo");
			}
		};
		bootThread.start();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		String action = null;
		// A null intent leaves action null, so such a start does nothing here except the
		// superclass call.
		if (intent != null) {
			action = intent.getAction();
		}
		if (action != null
				&& BootReceiver.ACTION_BOOT.equals(action)) {
			Log.i(TAG, "Received Boot Completed");
			setBoot();
			// stopSelf does not wait for bootThread, which keeps running the script after the stop
			// request.
			stopSelf();
		}
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
	}
}
