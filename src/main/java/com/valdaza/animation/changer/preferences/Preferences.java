/*
 * Shows a settings screen whose "select_anim" entry opens a multi-choice dialog of eight
 * animations, and saves the choices into random.conf under MainActivity.DATA. A click calls
 * showDialog, which reaches onCreateDialog. That method reads the file through getFile, sets each
 * starting check, and on confirm runs one root sed command per animation to set its line to 1 or
 * 0. Both buttons drop the cached dialog, so the next click reads the file again.
 */
package com.valdaza.animation.changer.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.valdaza.animation.changer.MainActivity;
import com.valdaza.animation.changer.R;
import com.valdaza.animation.changer.ShellCommand;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class Preferences extends PreferenceActivity implements
		Preference.OnPreferenceClickListener {

	private static final String TAG = "Anim Mod Prefs - ";
	/**
	 * Text of random.conf as last read by onCreateDialog; empty when the file is missing or
	 * unreadable, and null when reading failed.
	 */
	static String confFile;
	/**
	 * Scratch name reused for each animation in turn while the first checks are built, so
	 * afterwards it holds the last name tested.
	 */
	static String ANIMATION;
	/**
	 * Dialog id passed to showDialog and removeDialog; onCreateDialog returns null for any other
	 * id.
	 */
	private int LIST_ANIMS = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.settings);

		Preference selectAnim = getPreferenceScreen()
				.findPreference("select_anim");
		selectAnim.setOnPreferenceClickListener(this);

	}

	/**
	 * Builds the animation picker. An entry starts checked only when MainActivity.fileExists(3,
	 * name) is true and the config text holds "name=1"; otherwise it starts unchecked.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder;
		if (id == LIST_ANIMS) {
			final File thisConfFile = new File(MainActivity.DATA + "random.conf");
			final ShellCommand cmd = new ShellCommand();
			confFile = getFile(thisConfFile.toString());
			Boolean androidStock = false;
			Boolean bounce = false;
			Boolean blur = false;
			Boolean dropIn = false;
			Boolean flip = false;
			Boolean flyInAndFlip = false;
			Boolean flyIn = false;
			Boolean fold = false;

			ANIMATION = "android_stock";
			if (MainActivity.fileExists(3, ANIMATION)) {
				if (confFile.contains(ANIMATION + "=1"))
					androidStock = true;
			}

			ANIMATION = "bounce";
			if (MainActivity.fileExists(3, ANIMATION)) {
				if (confFile.contains(ANIMATION + "=1"))
					bounce = true;
			}

			ANIMATION = "blur";
			if (MainActivity.fileExists(3, ANIMATION)) {
				if (confFile.contains(ANIMATION + "=1"))
					blur = true;
			}

			ANIMATION = "drop_in";
			if (MainActivity.fileExists(3, ANIMATION)) {
				if (confFile.contains(ANIMATION + "=1"))
					dropIn = true;
			}

			ANIMATION = "flip";
			if (MainActivity.fileExists(3, ANIMATION)) {
				// Matched as a whole line, as "fly_in_and_flip=1" holds "flip=1" too.
				if (("\n" + confFile).contains("\n" + ANIMATION + "=1"))
					flip = true;
			}

			ANIMATION = "fly_in_and_flip";
			if (MainActivity.fileExists(3, ANIMATION)) {
				if (confFile.contains(ANIMATION + "=1"))
					flyInAndFlip = true;
			}

			ANIMATION = "fly_in";
			if (MainActivity.fileExists(3, ANIMATION)) {
				if (confFile.contains(ANIMATION + "=1"))
					flyIn = true;
			}

			ANIMATION = "fold";
			if (MainActivity.fileExists(3, ANIMATION)) {
				if (confFile.contains(ANIMATION + "=1"))
					fold = true;
			}

			// Index i is the check state of list item i, so this order must follow the entries of
			// R.array.select_anims and the index tests in the confirm handler. The array is final
			// so that both listeners can share and change it.
			final boolean selected[] = { androidStock, bounce, blur, dropIn,
					flip, flyInAndFlip, flyIn, fold };

			builder = new AlertDialog.Builder(this);
			builder.setTitle("选择动画特效");
			builder.setMultiChoiceItems(R.array.select_anims, selected,
					new DialogInterface.OnMultiChoiceClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton, boolean isChecked) {
							selected[whichButton] = isChecked;
						}
					});
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Each sed call rewrites from "name=" to the end of a matching line:
							// "bounce=0" becomes "bounce=1" when index 1 is checked. A name with
							// no line in the file gets no line added.
							if (selected[0] == true)
								cmd.su.runWaitFor(MainActivity.mBusybox
										+ " sed -i 's|android_stock=.*|android_stock=1|g' " + thisConfFile);
							else
								cmd.su.runWaitFor(MainActivity.mBusybox
										+ " sed -i 's|android_stock=.*|android_stock=0|g' " + thisConfFile);
							if (selected[1] == true)
								cmd.su.runWaitFor(MainActivity.mBusybox
										+ " sed -i 's|bounce=.*|bounce=1|g' " + thisConfFile);
							else
								cmd.su.runWaitFor(MainActivity.mBusybox
										+ " sed -i 's|bounce=.*|bounce=0|g' " + thisConfFile);
							if (selected[2] == true)
								cmd.su.runWaitFor(MainActivity.mBusybox
										+ " sed -i 's|blur=.*|blur=1|g' " + thisConfFile);
							else
								cmd.su.runWaitFor(MainActivity.mBusybox
										+ " sed -i 's|blur=.*|blur=0|g' " + thisConfFile);
							if (selected[3] == true)
								cmd.su.runWaitFor(MainActivity.mBusybox
										+ " sed -i 's|drop_in=.*|drop_in=1|g' " + thisConfFile);
							else
								cmd.su.runWaitFor(MainActivity.mBusybox
										+ " sed -i 's|drop_in=.*|drop_in=0|g' " + thisConfFile);
							// The "flip=" pattern also matches inside the fly_in_and_flip line and
							// rewrites it. The fly_in_and_flip command runs next and sets that
							// line to its own choice, so index 5 must stay after index 4.
							if (selected[4] == true)
								cmd.su.runWaitFor(MainActivity.mBusybox
										+ " sed -i 's|flip=.*|flip=1|g' " + thisConfFile);
							else
								cmd.su.runWaitFor(MainActivity.mBusybox
										+ " sed -i 's|flip=.*|flip=0|g' " + thisConfFile);
							if (selected[5] == true)
								cmd.su.runWaitFor(MainActivity.mBusybox
										+ " sed -i 's|fly_in_and_flip=.*|fly_in_and_flip=1|g' " + thisConfFile);
							else
								cmd.su.runWaitFor(MainActivity.mBusybox
										+ " sed -i 's|fly_in_and_flip=.*|fly_in_and_flip=0|g' " + thisConfFile);
							if (selected[6] == true)
								cmd.su.runWaitFor(MainActivity.mBusybox
										+ " sed -i 's|fly_in=.*|fly_in=1|g' " + thisConfFile);
							else
								cmd.su.runWaitFor(MainActivity.mBusybox
										+ " sed -i 's|fly_in=.*|fly_in=0|g' " + thisConfFile);
							if (selected[7] == true)
								cmd.su.runWaitFor(MainActivity.mBusybox
										+ " sed -i 's|fold=.*|fold=1|g' " + thisConfFile);
							else
								cmd.su.runWaitFor(MainActivity.mBusybox
										+ " sed -i 's|fold=.*|fold=0|g' " + thisConfFile);
							// Dropping the cached dialog makes the next showDialog call
							// onCreateDialog again, so the checks are rebuilt from the updated
							// file.
							removeDialog(LIST_ANIMS);
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Cancel drops the dialog as well, so unsaved checks are not kept for
							// the next opening.
							removeDialog(LIST_ANIMS);
						}
					});
			dialog = builder.create();
		}
		return dialog;
	}

	/**
	 * Reads a whole text file into one string with a newline after every line, so a file "a\nb"
	 * with no final newline comes back as "a\nb\n". A missing or unreadable file yields an empty
	 * string, and an exception while reading yields null.
	 */
	static String getFile(String fileName) {
		String contents = "";
		File aFile = new File(fileName);
		if (aFile.exists() && aFile.canRead()) {
			try {
				BufferedReader in = new BufferedReader(new FileReader(aFile),
						256);
				String line = null;
				while ((line = in.readLine()) != null)
					contents += line + "\n";

				in.close();
			} catch (Exception e) {
				Log.e(TAG, "Error reading file: " + fileName, e);
				contents = null;
			}
		}
		return contents;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean toRet = false;
		// Returns true only for the "select_anim" key, which marks the click as handled; other
		// keys return false.
		if (preference.getKey().equals("select_anim")) {
			showDialog(LIST_ANIMS);
			toRet = true;
		}
		return toRet;
	}
}
