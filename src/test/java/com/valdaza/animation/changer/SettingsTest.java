/*
 * Opens the Preferences screen from menu item 5 on a fresh phone, then flips preferences and
 * checks their effects. unpack puts a pack straight into FILES from the server's folder, so a pack
 * counts as present without a download. Random animation, the boot service and the fail-safe are
 * checked through the files they leave in FILES, the framework apk and /data/phone/mounts. The
 * tests reuse AnimationTest's FRAMEWORK, dialogEnter and pack.
 */
package com.valdaza.animation.changer;

import static com.valdaza.animation.changer.AnimationTest.FRAMEWORK;
import static com.valdaza.animation.changer.AnimationTest.dialogEnter;
import static com.valdaza.animation.changer.AnimationTest.pack;
import static com.valdaza.animation.changer.Phone.FILES;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.util.TypedValue;
import android.widget.ListView;

import com.valdaza.animation.changer.preferences.Preferences;
import com.valdaza.animation.changer.service.MainService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/** Settings, the random animation, the boot service and the fail-safe. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	MainActivity activity;
	Preferences preferences;

	@Before
	public void openSettingsOnAFreshPhone() throws Exception {
		Phone.fresh();
		activity = Phone.start();
		shadowOf(activity).clickMenuItem(5);
		// Builds Preferences from the Intent the menu click recorded.
		preferences = Robolectric.buildActivity(Preferences.class, shadowOf(activity).getNextStartedActivity()).setup().get();
	}

	CheckBoxPreference check(String key) {
		return (CheckBoxPreference) preferences.findPreference(key);
	}

	static void unpack(String name) throws Exception {
		Phone.run("/usr/bin/unzip", "-q", "target/server/goodies/animations/" + name + ".zip", "-d", FILES + name);
	}

	static String read(String file) throws Exception {
		return new String(Files.readAllBytes(Paths.get(file)));
	}

	@Test
	public void aChangeTakesEffectAtOnceAndTheThemeOnTheNextScreen() throws Exception {
		check("prompt_reboot").setChecked(false);
		// The static flag must change as soon as the checkbox does, with no activity restart.
		assertFalse(MainActivity.promptReboot);
		((ListPreference) preferences.findPreference("theme")).setValue("trans");
		TypedValue background = new TypedValue();
		// A new start is needed, because the theme is only read when an activity is created.
		Phone.start().getTheme().resolveAttribute(android.R.attr.windowBackground, background, true);
		assertEquals(R.drawable.trans, background.resourceId);
	}

	@Test
	public void randomAnimationOnAppliesAnEnabledPackAndOffRemovesItsFiles() throws Exception {
		unpack("flip");
		check("random_anim").setChecked(true);
		// Checked right after setChecked with no wait, so the pack has been applied before it
		// returns.
		assertArrayEquals(pack("flip"), dialogEnter(FRAMEWORK));
		assertEquals("/system ro\n", read("/data/phone/mounts"));
		check("random_anim").setChecked(false);
		assertFalse(new File(FILES + "random_anim.sh").exists());
		assertFalse(new File(FILES + "random.conf").exists());
	}

	@Test
	public void selectAnimChecksPresentEnabledPacksAndWritesEveryLine() throws Exception {
		unpack("flip");
		unpack("fold");
		Files.write(Paths.get(FILES + "random.conf"),
				"android_stock=1\nbounce=1\nblur=0\ndrop_in=0\nflip=0\nfly_in_and_flip=1\nfly_in=0\nfold=1\n".getBytes());
		preferences.onPreferenceClick(preferences.findPreference("select_anim"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		// Idling lets any work the dialog posted to the main looper run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 8; i++) {
			// So of the eight rows only fold, index 7, is checked.
			assertEquals("item " + i, i == 7, list.isItemChecked(i));
		}
		// Row 4 is flip, which turns on.
		shadowOf(dialog).clickOnItem(4);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Every line is rewritten: flip and fold end at 1, and the enabled but absent packs at 0.
		assertEquals("android_stock=0\nbounce=0\nblur=0\ndrop_in=0\nflip=1\nfly_in_and_flip=0\nfly_in=0\nfold=1\n",
				read(FILES + "random.conf"));
	}

	@Test
	public void bootSchedulesTheServiceThatAppliesARandomAnimation() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		unpack("flip");
		check("random_anim").setChecked(true);
		// Restores a stock framework over the flip that setChecked just applied, so a flip seen
		// later must come from the service.
		Phone.run("/bin/cp", "/usr/share/android-framework-res/framework-res.apk", FRAMEWORK);

		long now = SystemClock.elapsedRealtime();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		// The alarm fires 60000 ms, one minute, after the broadcast.
		assertEquals(now + 60000, alarm.getTriggerAtMs());
		// Firing the PendingIntent records the service start instead of running it.
		alarm.operation.send();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals("com.valdaza.animation.changer.intent.action.BOOT", service.getAction());
		// The service is built from that Intent and started with flags 0 and start id 1.
		Robolectric.buildService(MainService.class, service).create().startCommand(0, 1);
		Phone.waitUntil(() -> {
			try {
				return Arrays.equals(pack("flip"), dialogEnter(FRAMEWORK));
			} catch (Exception e) {
				return false;
			}
		});

		check("random_anim").setChecked(false);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// With random animation off, a boot schedules nothing.
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void failSafeInstallsABootScriptThatPutsTheBackupBack() throws Exception {
		check("fail_safe").setChecked(true);
		assertTrue(new File(FILES + "fail_safe.sh").isFile());
		// The backup is taken from the current, working framework.
		Phone.run("/bin/cp", FRAMEWORK, FILES + "framework-res.bak");
		Files.write(Paths.get(FRAMEWORK), "broken".getBytes());
		// Runs the installed init.d script as su, as the phone would at boot.
		Phone.run("/system/bin/su", "/system/etc/init.d/99fail_safe");
		// Files.mismatch returns -1 only when both files are identical.
		assertEquals(-1, Files.mismatch(Paths.get(FILES + "framework-res.bak"), Paths.get(FRAMEWORK)));
		check("backup_framework").setChecked(false);
		// Turning backup off deletes the backup but leaves the fail-safe script in place.
		assertFalse(new File(FILES + "framework-res.bak").exists());
		assertTrue(new File(FILES + "fail_safe.sh").isFile());

		check("fail_safe").setChecked(false);
		assertFalse(new File(FILES + "fail_safe.sh").exists());
	}
}
