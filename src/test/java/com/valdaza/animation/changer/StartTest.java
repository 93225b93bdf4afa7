/*
 * Covers the first start and its failure cases on a phone reset before each test. A first start
 * must reach the main menu, copy the tools into FILES and show two dialogs in turn; a second start
 * shows neither. Removing su stops loading at a list dialog whose last row exits. Removing busybox
 * offers a download from the server, which either installs it and finishes or reports failure.
 */
package com.valdaza.animation.changer;

import static com.valdaza.animation.changer.Phone.FILES;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The start on a fresh phone, with no root, and with no busybox. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void freshPhone() throws Exception {
		Phone.fresh();
	}

	@Test
	public void startReachesTheMenuWithTheNewVersionDialogsOnce() throws Exception {
		MainActivity activity = Phone.start();
		assertEquals("Main Menu", ((TextView) activity.findViewById(R.id.titleText)).getText().toString());
		// These tools must have been copied into FILES while loading.
		for (String tool : new String[] { "zip", "zipalign", "anim.sh", "reboot" }) {
			assertTrue(tool, new File(FILES + tool).isFile());
		}
		Dialog dialog = Phone.dialog();
		assertEquals("更新了什么！", Phone.text(dialog, R.id.title));
		// Dismissing the first dialog with the negative button brings up the second.
		dialog.findViewById(R.id.negativeButton).performClick();
		dialog = Phone.dialog();
		assertEquals("免责声明！", Phone.text(dialog, R.id.title));
		dialog.findViewById(R.id.positiveButton).performClick();
		// Accepting writes the .disclaimer marker into FILES.
		assertTrue(new File(FILES + ".disclaimer").isFile());
		int shown = ShadowDialog.getShownDialogs().size();

		activity = Phone.start();
		assertTrue(activity.findViewById(R.id.flip) != null);
		// No dialog is added on the second start.
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void noRootShowsItsDialogAndExits() throws Exception {
		// Without su, ShellCommand cannot start its shell, so the check for root fails.
		new File("/system/bin/su").delete();
		MainActivity activity = Phone.start();
		// The title keeps its loading text, since loading stops at the dialog.
		assertEquals("载入中", ((TextView) activity.findViewById(R.id.titleText)).getText().toString());
		Dialog dialog = Phone.dialog();
		assertEquals("需要ROOT权限！", Phone.text(dialog, R.id.title));
		// Row 4 is the exit row of this list.
		Phone.clickItem(dialog, 4);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noBusyboxInstallsItFromTheServer() throws Exception {
		new File("/system/xbin/busybox").delete();
		MainActivity activity = Phone.start();
		Dialog dialog = Phone.dialog();
		assertEquals("Busybox 没找到！", Phone.text(dialog, R.id.title));
		dialog.findViewById(R.id.positiveButton).performClick();
		Phone.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Installed busybox. Please restart the app.", ShadowToast.getTextOfLatestToast());
		// The installed file must match the server's copy byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/phone/busybox")),
				Files.readAllBytes(Paths.get("/system/xbin/busybox")));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void busyboxDownloadFailingSaysSo() throws Exception {
		new File("/system/xbin/busybox").delete();
		// Without this file the server answers 404, so the download fails.
		new File("target/server/misc/busybox.v.1.16.1").delete();
		Phone.start();
		Phone.dialog().findViewById(R.id.positiveButton).performClick();
		Phone.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Failed to install busybox. Try \"Busybox Installer\" from the market.",
				ShadowToast.getTextOfLatestToast());
		// A failed download must not leave a partial busybox behind.
		assertFalse(new File("/system/xbin/busybox").exists());
	}
}
