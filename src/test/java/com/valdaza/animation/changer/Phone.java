/*
 * Every test class calls fresh() first and then start(), so each test begins from the same phone
 * and the same download server. waitUntil is the only way the tests wait on the app's background
 * threads: it alternates looper idling with real sleeps until a condition holds or about 30
 * seconds pass. dialog, text and clickItem read and drive whichever PopupDialog is on screen.
 */
package com.valdaza.animation.changer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.DownloadServer;

/**
 * The host's part of a start, which Start and the tests share: a fresh stand-in phone
 * (stubs/phone.sh), the download server stand-in up, and Robolectric's files folder linked to the
 * phone's files folder, MainActivity.DATA, as on a phone they are one folder.
 */
public final class Phone {
	/**
	 * MainActivity.DATA, the path the app's scripts use on the phone.
	 */
	public static final String FILES = MainActivity.DATA;

	public static void fresh() throws Exception {
		run("/bin/bash", "stubs/phone.sh");
		// The server starts only once per JVM; later calls return at once.
		DownloadServer.start(new File("target/server"));
		Path filesDir = RuntimeEnvironment.getApplication().getFilesDir().toPath();
		// The files folder must be deleted before the link can take its place, since
		// createSymbolicLink fails if the path exists.
		Files.delete(filesDir);
		Files.createSymbolicLink(filesDir, Paths.get(FILES));
	}

	/** Runs a command on this machine, as the tests' setup does to the phone. */
	public static void run(String... command) throws Exception {
		// A non-zero exit fails the test, with the joined command line as the message.
		assertTrue(String.join(" ", command), new ProcessBuilder(command).inheritIO().start().waitFor() == 0);
	}

	/** Idles the main looper, to which the app's background threads post, until done holds. */
	public static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// Up to 600 rounds of 50 ms looper time plus 50 ms real sleep, about 30 seconds of wall
		// time, stopping as soon as done holds.
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Starts MainActivity and waits until loading is done: the main menu or a dialog shows. */
	public static MainActivity start() throws InterruptedException {
		// Counted first, so a dialog shown by an earlier start does not end the wait.
		final int shown = ShadowDialog.getShownDialogs().size();
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil(() -> ShadowDialog.getShownDialogs().size() > shown || activity.findViewById(R.id.flip) != null);
		return activity;
	}

	public static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A latest dialog that has been dismissed counts as none.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	public static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// Null when the dialog has no such view, as with R.id.message in a list dialog.
		return view == null ? null : view.getText().toString();
	}

	public static void clickItem(Dialog dialog, int position) {
		((ListView) dialog.findViewById(R.id.ListItems)).performItemClick(null, position, position);
	}
}
