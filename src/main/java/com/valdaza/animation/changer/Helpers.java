/*
 * Runs privileged shell commands that prepare and change the system partition: it checks su
 * access, installs bundled tools from the app's files directory, switches /system between
 * read-write and read-only, and reboots. Most methods create a new ShellCommand on each call and
 * send every step through its su runner. They report a boolean and log a NullPointerException
 * instead of throwing it. Separately, getSuperuser keeps one long-lived su process in static
 * fields, whose streams the getters hand out until cleanUp closes them. Several steps read
 * MainActivity's static settings: the busybox path, the zipalign flag and the keep-read-write
 * flag.
 */
package com.valdaza.animation.changer;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * entry point Class for root access
 * @category core
 */
public class Helpers {
	private static final String TAG = "Helpers ";
	/**
	 * Shared static state: getSuperuser sets this process and its two streams, and cleanUp tears
	 * them down.
	 */
	private static Process mSuperUser;
	private static DataOutputStream mStdOut;
	private static DataInputStream mStdIn;
	/**
	 * Every path is built by appending a bare file name, so the trailing slash is required.
	 */
	public static String DATA = "/data/data/com.valdaza.animation.changer/files/";
	
	/**
	 * Checks if the user has permissions granted
	 * @return returns a boolean value indicating the result of test
	 */
	public static boolean checkSu() {
		File f1 = new File("/system/bin/su");
		File f2 = new File("/system/xbin/su");
		boolean access = false;
		
		// A command is tried only if a su binary sits at one of these two paths.
		if (f1.exists() || f2.exists()) {
			try {
				// Listing /data/app-private through su tests whether access is actually granted,
				// so presence of the binary alone does not make this return true.
				ShellCommand.CommandResult cmdFlash = new ShellCommand().su.runWaitFor("ls /data/app-private");
				if (cmdFlash.success()) {
					access = true;
					Log.i(TAG + " SU exists and we have permission");
				} else {
					access = false;
					Log.i(TAG + " SU exists but we dont have permission");
				}
			} catch (NullPointerException n) {
				access = false;
				Log.e(TAG + n);
			}
		} else {
			access= false;
			Log.e(TAG + "su does not exist!!!");
		}
		return access;
	}
	
	/**
	 * Installs bundled BusyBox
	 * @return True / False;
	 */
	public static boolean installBusyBox() {
		try {
			ShellCommand mCommands = new ShellCommand();
			ShellCommand.CommandResult cmdChmod = mCommands.su.runWaitFor("chmod 755 " + DATA
					+ "busybox");
			// If chmod fails, the bundled busybox cannot run the remount below, so the method
			// stops here.
			if (!cmdChmod.success()) {
				Log.e(TAG + " Failed to give permissions to busybox. ");
				return false;
			}
			
			// The remount, copy and chmod results are not checked here. Success is decided at the
			// end: the installed file must exist and the command "busybox" must run.
			mCommands.su.runWaitFor(DATA
					+ "busybox mount -o remount,rw /system");
			
			mCommands.su.runWaitFor("cat " + DATA
					+ "busybox > /system/xbin/busybox");
			
			mCommands.su.runWaitFor("chmod 755 /system/xbin/busybox");
			getReadOnlyMount();
			File bb = new File("/system/xbin/busybox");
			ShellCommand.CommandResult cmdBB = mCommands.su.runWaitFor("busybox");
			if (bb.exists() && cmdBB.success()) {
				return true;
			} else {
				return false;
			}
		} catch (NullPointerException n) {
			Log.e(TAG + n);
		}
		return false;
	}	
	
	/**
	 * Restarts the device
	 * @return True / False
	 */
	public static boolean getReboot() {
		try {
			ShellCommand mCommands = new ShellCommand();
			// When zipalignFramework is set, framework-res.apk is aligned to 4 bytes into a
			// temporary file under /data/local. That file is copied back over the original while
			// /system is writable and then deleted, all before the reboot.
			if (MainActivity.zipalignFramework) {
				getReadWriteMount();
				mCommands.su.runWaitFor(DATA + 
						"zipalign -f 4 /system/framework/framework-res.apk /data/local/tmp.apk");
				mCommands.su.runWaitFor(MainActivity.mBusybox + " cp -f /data/local/tmp.apk /system/framework/framework-res.apk");
				mCommands.su.runWaitFor(MainActivity.mBusybox + " rm -f /data/local/tmp.apk");
				getReadOnlyMount();
				Log.e(TAG + " zipaligned framework");
			}
			// The system reboot is tried first, then the bundled one in DATA. The method returns
			// false only when both fail.
			ShellCommand.CommandResult rebootCMD = mCommands.su.runWaitFor("reboot");
			if(!rebootCMD.success()) {
				rebootCMD = mCommands.su.runWaitFor(DATA + "reboot");
				if(!rebootCMD.success()) {
					Log.e(TAG + " Failed to getReboot! ");
					return false;
				}
			}
			return true;
		} catch (NullPointerException n) {
			Log.e(TAG + n);
		}
		return false;
	}

	/**
	 * Gives permissions to the neccessary files
	 * @return True / False
	 */
	public static boolean givePermissions() {
		try {
			ShellCommand mCommands = new ShellCommand();
			Log.i(TAG + "Giving permissions to files ...");
			// The chmod results are ignored, so this returns true unless a NullPointerException
			// occurs.
			mCommands.su.runWaitFor("chmod 755 " + DATA + "zip");
			mCommands.su.runWaitFor("chmod 755 " + DATA + "zipalign");
			mCommands.su.runWaitFor("chmod 755 " + DATA + "anim.sh");
			mCommands.su.runWaitFor("chmod 755 " + DATA + "reboot");
			return true;
		} catch (NullPointerException n) {
			Log.e(TAG + n);
		}
		return false;
	}

	/**
	 * Starts one long-lived su process; getOutputStream and getInputStream expose its streams, and
	 * cleanUp closes them.
	 */
	public static boolean getSuperuser() {		
		try {
			// exec throws IOException if su cannot be started. The streams are wrapped so callers
			// can write commands and read output.
			mSuperUser = Runtime.getRuntime().exec("su");
			if (mSuperUser == null) {
				return false;
			}
			mStdOut = new DataOutputStream(mSuperUser.getOutputStream());
			mStdIn = new DataInputStream(mSuperUser.getInputStream());
			
		} catch (IOException e) {
			Log.e(TAG + " getSuperuser() ", e);
			return false;
		}
		Log.i(TAG + "getSuperuser we gained root..");
		return true;
	}
	
	/**
	 * Tries the remount strategies in order and returns true at the first success. It tries
	 * busybox remount first, then remount of the device named in the " /system " line of
	 * /proc/mounts (first field, via cut), then device-specific block devices.
	 */
	public static boolean getReadWriteMount() {
		try {
			ShellCommand mCommands = new ShellCommand();  
			ShellCommand.CommandResult cmdMount = mCommands.su.runWaitFor(MainActivity.mBusybox + " mount -o remount,rw /system");
			if(cmdMount.success())
				return true;
			
			cmdMount = mCommands.su.runWaitFor("mount -o remount,rw " +
					"`" + MainActivity.mBusybox + " grep \" /system \" \"/proc/mounts\" | " + 
					MainActivity.mBusybox + " cut -d ' ' -f1` /system");		
			if(cmdMount.success())  
				return true;
			
			// These models stop with false before the block-device fallbacks. Because && binds
			// tighter than ||, supersonic means (evo and htc) or supersonic. The droid prefix
			// already covers droidx and droid2; for example, "DROIDX" lowercases to "droidx" and
			// returns false.
			String phone = Build.MODEL.toLowerCase();
			boolean droid = phone.startsWith("droidx");
			boolean droid2 = phone.startsWith("droid2");
			boolean droid1 = phone.startsWith("droid");
			boolean droid3 = phone.startsWith("a854");
			boolean supersonic = phone.contains("evo") && phone.contains("htc")
					|| phone.contains("supersonic");
			boolean evo3d = phone.contains("adr6400l");
			if (droid || droid2 || droid1 || droid3 || supersonic || evo3d){
				return false;
			}
			cmdMount = mCommands.su.runWaitFor("mount");
			if(cmdMount.success()) {
				// Only the first device string found in the mount output picks the command, so
				// branch order matters. If no listed device appears, the result is false.
				String mounts = cmdMount.stdout;
				if (mounts.contains("/dev/block/mtdblock3"))
					cmdMount = mCommands.su.runWaitFor("mount -o remount,rw -t yaffs2 /dev/block/mtdblock3 /system");
				else if (mounts.contains("/dev/block/mmcblk1p21"))
					cmdMount = mCommands.su.runWaitFor("mount -o remount,rw -t ext3 /dev/block/mmcblk1p21 /system");
				else if(mounts.contains("/dev/block/stl9"))
					cmdMount = mCommands.su.runWaitFor("mount -o rw,remount /dev/block/stl9 /system");
				else if(mounts.contains("/dev/block/mtdblock4"))
					cmdMount = mCommands.su.runWaitFor("mount -o remount,rw /dev/block/mtdblock4 /system");
				else if(mounts.contains("/dev/stl5"))
					cmdMount = mCommands.su.runWaitFor("mount /system filesystem rw ; mount -o remount,rw -t rfs /dev/stl5 /system");
				else if(mounts.contains("/dev/stl5"))
					cmdMount = mCommands.su.runWaitFor("mount /system filesystem rw ; mount -o remount,rw -t rfs /dev/stl5 /system");
				else  
					return false;
				if(cmdMount.success()) {
					return true;      
				}
			}
		} catch (NullPointerException n) {
			Log.e(TAG + n);
		}
		return false;
	}
	
	public static boolean getReadOnlyMount() {
		try {
			// With keepReadWriteMount set, /system stays writable and the method still reports
			// true.
			if (!MainActivity.keepReadWriteMount) {
				ShellCommand mCommands = new ShellCommand();          	
				ShellCommand.CommandResult cmdRemount = mCommands.su.runWaitFor(MainActivity.mBusybox + " mount -o remount,ro /system");
				if (cmdRemount.success()) {
					return true;
				}
				Log.e(TAG + " Failed to remount read-only.");
				return false;
			} else {
				Log.e(TAG + " skipped read-only mount.");
			}
			return true;         
		} catch (NullPointerException n){
			Log.e(TAG + n);        	
		}      
		return false;
	}

	/**
	 * Remounts read-only first, then tells the su shell to exit. The flush before close makes sure
	 * "exit" is actually sent. If getSuperuser never succeeded, the null fields raise
	 * NullPointerException, which is caught and ignored like IOException, skipping the remaining
	 * steps.
	 */
	public static void cleanUp() {
		try {
			Log.i(TAG + "cleanUp()");

			getReadOnlyMount();
			mStdOut.writeBytes("exit\n");
			mStdOut.flush();
			mStdOut.close();
			mStdIn.close();
			mSuperUser.destroy();
		} catch (IOException e) {

		} catch (NullPointerException n) {
			
		}
	}

	/**
	 * Returns null until getSuperuser has succeeded.
	 */
	public static DataOutputStream getOutputStream() {
		return mStdOut;
	}
	public static DataInputStream getInputStream() {
		return mStdIn;
	}
	
	/**
	 * The su process must be obtained before permissions are set. Each failure shows a long toast
	 * on c and returns false.
	 */
	public static final boolean initAnimMod(Context c) {
		if (!getSuperuser()) {
			sendMsg(c, "Error: Unable to acquire Superuser.");
			return false;
		}
		if (!givePermissions()) {
			sendMsg(c, " Unable to set permissions!");
			return false;
		}
		Log.i(TAG + "Init successful..");
		return true;
	}

	/**
	 * Long Toast log with string input.
	 * @param c context
	 * @param msg string message
	 */
	public static void sendMsg(Context c, String msg) {
		// Delegates to msgLong. A null context or message shows nothing.
		if(c != null && msg != null) {
			msgLong(c, msg);			
		}
	}

	/**
	 * Short Toast log with string input.
	 * @param c context
	 * @param msg string message
	 */
	public static void msgShort(Context c, String msg) {
		if(c != null && msg != null) {
			// Trimming removes surrounding whitespace, so " Unable to set permissions!" displays
			// without its leading space.
			Toast.makeText(c, msg.trim(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Long Toast log with string input.
	 * @param c context
	 * @param msg string message
	 */
	public static void msgLong(Context c, String msg) {
		if(c != null && msg != null) {
			Toast.makeText(c, msg.trim(), Toast.LENGTH_LONG).show();
		}
	}
}
