/*
 * Drives the animation buttons end to end on a freshly reset phone. Each test clicks a button,
 * waits for the toast, then checks the files and the framework apk that the app's scripts changed.
 * dialogEnter and pack compare one entry, res/anim/dialog_enter.xml, of the live framework apk
 * with the same file in a pack. /data/phone/mounts shows whether /system went back to read-only.
 * SettingsTest reuses FRAMEWORK, dialogEnter and pack.
 */
package com.valdaza.animation.changer;

import static com.valdaza.animation.changer.Phone.FILES;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.ZipFile;

/** Apply an animation, and reboot. */
@RunWith(RobolectricTestRunner.class)
public class AnimationTest {
	static final String FRAMEWORK = "/system/framework/framework-res.apk";

	MainActivity activity;

	@Before
	public void startOnAFreshPhone() throws Exception {
		Phone.fresh();
		activity = Phone.start();
	}

	static byte[] dialogEnter(String zip) throws Exception {
		// Throws if the zip cannot be opened or has no such entry, which fails the calling test.
		try (ZipFile apk = new ZipFile(zip); InputStream in = apk.getInputStream(apk.getEntry("res/anim/dialog_enter.xml"))) {
			return in.readAllBytes();
		}
	}

	static byte[] pack(String name) throws Exception {
		return Files.readAllBytes(Paths.get("stubs/packs/" + name + "/res/anim/dialog_enter.xml"));
	}

	String clickAndWaitForToast(int button) throws Exception {
		// Resetting first keeps a toast from an earlier click from ending the wait at once.
		ShadowToast.reset();
		activity.findViewById(button).performClick();
		Phone.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void flipIsDownloadedAppliedAndThePhoneRebooted() throws Exception {
		assertEquals("Set flip animations!", clickAndWaitForToast(R.id.flip));
		assertTrue(new File(FILES + "flip/res/anim/dialog_enter.xml").isFile());
		assertTrue(new File(FILES + "framework-res.bak").isFile());
		// The framework's dialog_enter.xml must now equal the pack's byte for byte.
		assertArrayEquals(pack("flip"), dialogEnter(FRAMEWORK));
		// /system has to be back to read-only after applying.
		assertEquals("/system ro\n", new String(Files.readAllBytes(Paths.get("/data/phone/mounts"))));
		// The reboot prompt comes after the toast, so the test waits for a dialog with that title.
		Phone.waitUntil(() -> Phone.dialog() != null && "需要重启".equals(Phone.text(Phone.dialog(), R.id.title)));

		Phone.dialog().findViewById(R.id.positiveButton).performClick();
		assertTrue(new File("/data/phone/reboots").isFile());
		// zipalign -c checks the 4-byte alignment; Phone.run fails the test if it exits non-zero.
		Phone.run("/usr/bin/zipalign", "-c", "4", FRAMEWORK);
		assertEquals("/system ro\n", new String(Files.readAllBytes(Paths.get("/data/phone/mounts"))));

		// A second click uses the pack already there: the zip is not downloaded again.
		new File(FILES + "flip.zip").setLastModified(1000);
		assertEquals("Set flip animations!", clickAndWaitForToast(R.id.flip));
		// The unchanged timestamp shows the file was not rewritten.
		assertEquals(1000, new File(FILES + "flip.zip").lastModified());
	}

	@Test
	public void aCorruptPackIsNotAppliedAndIsDownloadedAgain() throws Exception {
		byte[] zip = Files.readAllBytes(Paths.get("target/server/goodies/animations/drop_in.zip"));
		// Cut short inside the deflated dialog_enter.xml.
		int cut = new String(zip, "ISO-8859-1").indexOf("res/anim/dialog_enter.xml") + 100;
		// Keeps only the first cut bytes, so the archive ends partway through that entry's data.
		Files.write(Paths.get(FILES + "drop_in.zip"), Arrays.copyOf(zip, cut));
		new File(FILES + "drop_in/res/anim").mkdirs();
		assertEquals("Failed to change animations!", clickAndWaitForToast(R.id.drop_in));
		// After the failure the framework must not hold the pack's file.
		assertFalse(Arrays.equals(pack("drop_in"), dialogEnter(FRAMEWORK)));
		// Even on failure /system must be remounted read-only.
		assertEquals("/system ro\n", new String(Files.readAllBytes(Paths.get("/data/phone/mounts"))));
		// The second click succeeds, so the broken zip left by the first attempt is not reused
		// as-is.
		assertEquals("Set drop in animations!", clickAndWaitForToast(R.id.drop_in));
		assertArrayEquals(pack("drop_in"), dialogEnter(FRAMEWORK));
	}

	@Test
	public void aFailingAnimShSaysSoAndPromptsNoReboot() throws Exception {
		// Deleting the zip tool that the start copied into FILES makes the apply step fail.
		new File(FILES + "zip").delete();
		assertEquals("Failed to change animations!", clickAndWaitForToast(R.id.fold));
		assertFalse(Arrays.equals(pack("fold"), dialogEnter(FRAMEWORK)));
		// Gives a late dialog a second of looper time to appear before checking that none is the
		// reboot prompt.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertNotEquals("需要重启", Phone.text(dialog, R.id.title));
		}
	}
}
