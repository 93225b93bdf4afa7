/*
 * Shows on standard output what a user would see once the app has loaded on a fresh phone. It
 * prints the screen title and the label of each of the eight animation buttons that exists. If a
 * dialog is showing, it also prints that dialog's title and body.
 */
package com.valdaza.animation.changer;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): MainActivity in Robolectric on a fresh stand-in phone; prints what the
 * screen shows once loading is done.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * In the order the main menu lists them.
	 */
	private static final int[] BUTTONS = { R.id.android_stock, R.id.bounce, R.id.blur, R.id.drop_in, R.id.flip,
			R.id.fly_in_and_flip, R.id.fly_in, R.id.fold };

	@Test
	public void start() throws Exception {
		Phone.fresh();
		Activity activity = Phone.start();
		System.out.println("== " + ((TextView) activity.findViewById(R.id.titleText)).getText());
		for (int id : BUTTONS) {
			TextView button = (TextView) activity.findViewById(id);
			// A button is null when loading stopped at a dialog instead of the main menu.
			if (button != null) {
				System.out.println("[ " + button.getText() + " ]");
			}
		}
		Dialog dialog = Phone.dialog();
		if (dialog != null) {
			System.out.println("-- " + Phone.text(dialog, R.id.title) + " --");
			// Button dialogs hold their body in R.id.message and list dialogs in R.id.listText, so
			// text returns null for the other one.
			System.out.println(Phone.text(dialog, R.id.message) != null ? Phone.text(dialog, R.id.message) : Phone.text(dialog, R.id.listText));
		}
	}
}
