/*
 * Drives a rooted device's window-animation swap from a single screen: onCreate shows a loading
 * layout, then a background thread checks root and busybox, picks a busybox path and copies helper
 * scripts from assets into DATA before posting MSG_LOADAPP. initApp runs a second background pass
 * and posts MSG_DONELOADING, after which the UI thread shows the eight animation buttons. A click
 * either installs an already-extracted pack or downloads its zip with DownloadFileAsync, whose
 * completion message continues into changeTransitionAnimations. Background threads never touch
 * views; they set shared fields such as toastMsg, EXIT_APP and showRebootDialog and then send a
 * message to handler, which runs on the UI thread. Static fields hold the preference flags and the
 * pending download's target and follow-up command.
 */
package com.valdaza.animation.changer;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.valdaza.animation.changer.preferences.Preferences;
import com.valdaza.animation.changer.views.PopupDialog;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MainActivity extends Activity implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

	// Log prefix
	private static final String TAG = "Main - ";
	
	// Handy variables
	static Context aContext;
	public static Activity context;

	// Used for temp/zip/wherever download
	public static String outputFile;
	/**
	 * Resource entry name of the clicked button, e.g. fly_in_and_flip; it names the zip, the
	 * extraction directory under DATA and, with underscores turned to spaces, the progress and
	 * toast text.
	 */
	public static String ANIM;
	public static String downloadProgressMsg;
	/**
	 * Set just before each download and read by MSG_DOWNLOADCOMPLETE: "setAnimation" continues
	 * into changeTransitionAnimations, "installBusybox" installs the file and closes the activity.
	 */
	public static String CMD_AFTER_DOWNLOAD;

	// Boolean & String var for other classes
	public static String mBusybox = "busybox";
	/**
	 * copystuffover writes with openFileOutput, so this path must be the app's own files directory
	 * for the later DATA-based paths to find those files.
	 */
	public static String DATA = "/data/data/com.valdaza.animation.changer/files/";
	public static String BUTTON_FONT = "fonts/eight_one.ttf";
	public static String TITLE_FONT = "fonts/eight_one.ttf";
	/**
	 * Loaded in the startup thread and refreshed by onSharedPreferenceChanged; they stay null
	 * until that thread has run, so code that unboxes them must run after startup.
	 */
	public static Boolean failSafe;
	public static Boolean customFonts;
	public static Boolean promptReboot;
	public static Boolean keepReadWriteMount;
	public static Boolean zipalignFramework;
	public static Boolean backupFramework;
	public static Boolean randomAnimations;
	/**
	 * Set false when an install starts and true only when anim.sh succeeds; InfoDialog reads it to
	 * decide whether to mention a reboot.
	 */
	public static Boolean showRebootDialog;

	// Shared preferences
	public static SharedPreferences preferences;
	public static SharedPreferences settings;

	// Dialog ids
	private int ABOUT = 0;
	/**
	 * Ids passed to showDialog and matched in onCreateDialog; SPECIAL is 4, which is why
	 * onCreateDialog tests the literal 4 for it.
	 */
	private int BUSYBOX = 1;
	private int PROMPT_REBOOT = 2;
	private int ANIM_PREVIEWS = 3;
	private int SPECIAL = 4;
	private int NOROOT = 5;
	private int DOWNLOAD_PROGRESS = 6;
	private int NEWVERSION = 7;
	private int COVERMYASS = 8;

	// Variables
	static String theme;
	/**
	 * Written by the initApp thread and read by MSG_DONELOADING to choose between the SPECIAL
	 * dialog and the update check.
	 */
	static boolean EXIT_APP;
	/**
	 * Set at the end of initApp; the startup thread skips copying assets when it is already true.
	 */
	protected boolean doneLoading;
	/**
	 * Set by the install thread before it signals; MSG_INSTALLED_ANIM and MSG_FAILED toast it if
	 * non-null.
	 */
	protected String toastMsg;
	protected boolean hasVending;

	// Threads
	private Thread initAppThread;

	// Handlers & Runnables
	Handler mHandler = new Handler();
	/**
	 * Message codes sent from the background threads; each case below is the UI-thread
	 * continuation of one of them.
	 */
	private static final int MSG_LOADAPP = 0x01;
	private static final int MSG_DONELOADING = 0x02;
	private static final int MSG_NOROOT = 0x03;
	private static final int MSG_NOBUSYBOX = 0x04;
	private static final int MSG_INSTALLED_ANIM = 0x05;
	private static final int MSG_FAILED = 0x06;
	private static final int MSG_DOWNLOADCOMPLETE = 0x07;

	/**
	 * Shared by the download dialog, created in onCreateDialog, and the install dialog, created in
	 * changeTransitionAnimations; the message handlers dismiss whichever was assigned last.
	 */
	private ProgressDialog pbarDialog;

	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there and
	 * may touch views and dialogs.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOADAPP:
				initApp();
				break;

			case MSG_DONELOADING:
				// Swaps the loading layout for the menu; views can be looked up only after this
				// call.
				setContentView(R.layout.main_menu);
				if (customFonts) {
					Typeface tf = Typeface.createFromAsset(getAssets(), TITLE_FONT);
					TextView tv = (TextView) findViewById(R.id.titleText);
					tv.setTypeface(tf);
				}
				((TextView) findViewById(R.id.titleText)).setText("Main Menu");
				OnClickListen();

				if (EXIT_APP) {
					showDialog(SPECIAL);
				} else {
				// The stored "ver" is written only here, after the startup and initApp threads
				// have already used newUpdate to decide on copying scripts and initAnimMod;
				// writing it earlier would make them skip that work after an upgrade.
				if (newUpdate()){
					SharedPreferences.Editor editor = settings.edit();
					String version = getString(R.string.ver);
					editor.putString("ver", version);
					editor.commit();
					showDialog(NEWVERSION);
				}
				}
				break;

			case MSG_NOROOT:
				showDialog(NOROOT);
				break;

			case MSG_NOBUSYBOX:
				showDialog(BUSYBOX);
				break;
				
			// The reboot prompt is delayed 500 ms after the progress dialog is dismissed; removing
			// any pending InfoDialog first keeps two quick installs from queuing two prompts.
			case MSG_INSTALLED_ANIM:
				if (toastMsg != null) {
					Helpers.msgShort(getApplicationContext(), toastMsg);
				}
				pbarDialog.dismiss();
				mHandler.removeCallbacks(InfoDialog);
				mHandler.postDelayed(InfoDialog, 500);
				break;
				
			case MSG_FAILED:
				if (toastMsg != null) {
					Helpers.msgShort(getApplicationContext(), toastMsg);
				}
				pbarDialog.dismiss();
				break;
				
			// With "installBusybox" the activity is closed after the attempt, so the new busybox
			// is picked up by a fresh start through onCreate.
			case MSG_DOWNLOADCOMPLETE:
				if (CMD_AFTER_DOWNLOAD.equals("setAnimation")) {
					changeTransitionAnimations();
				} else if (CMD_AFTER_DOWNLOAD.equals("installBusybox")) {
					if (Helpers.installBusyBox()) {
						Helpers.sendMsg(getApplicationContext(), "Installed busybox. Please restart the app.");
					} else {
						Helpers.sendMsg(getApplicationContext(), "Failed to install busybox. Try \"Busybox Installer\" from the market.");
					}
					finish();
				}
				break;

			}
		}
	};
	
	/**
	 * Runs on mHandler after an install; if anim.sh failed, showRebootDialog is false and nothing
	 * is shown beyond the earlier toast.
	 */
	public Runnable InfoDialog = new Runnable() {
		public void run() {
			if (showRebootDialog) {
				if (promptReboot) {
					showDialog(PROMPT_REBOOT);
				} else {
					Helpers.sendMsg(getApplicationContext(), "Reboot device for changes to take effect.");
				}
			}
			mHandler.removeCallbacks(InfoDialog);
		}
	};

	/**
	 * Order matters: preferences must be loaded before applyTheme reads them, and the theme must
	 * be set before super.onCreate and before Loading builds the window.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		settings = getSharedPreferences("CurrentValues", MODE_PRIVATE);

		applyTheme(this);

		super.onCreate(savedInstanceState);

		theme = preferences.getString("theme", "default");

		// Registers this activity so changes made on the Preferences screen update the static
		// flags and run the matching scripts.
		preferences.registerOnSharedPreferenceChangeListener(this);
		Log.i(TAG + "start loading");
		Loading();
		Log.i(TAG + "start thread");
		// Root and busybox checks run shell commands that can block, so they run off the UI
		// thread; results come back only as handler messages.
		Thread thread = new Thread() {
			public void run() {

				// Call this looper load the looper to the thread
				Looper.prepare();

				// Load all needed preferences
				customFonts = preferences.getBoolean("custom_fonts", true);
				promptReboot= preferences.getBoolean("prompt_reboot", true);
				keepReadWriteMount = preferences.getBoolean("keep_mount_rw", false);
				zipalignFramework = preferences.getBoolean("zipalign_framework", true);
				backupFramework = preferences.getBoolean("backup_framework", true);
				failSafe = preferences.getBoolean("fail_safe", false);
				
				// Locate busybox
				File xbinBusybox = new File("/system/xbin/busybox");
				File binBusybox = new File("/system/bin/busybox");
				File dataBusybox = new File(DATA + "busybox");
				
				// Check BusyBox install
				ShellCommand cmd = new ShellCommand();
				// The result is used below: a failing busybox call shows the busybox dialog even
				// if one of the three files exists, because the || binds after the three &&
				// checks.
				ShellCommand.CommandResult result = cmd.su.runWaitFor("busybox");
				
				// Check busybox
				if (!Helpers.checkSu()) {
					// The root check comes first, so a device without root sees the root dialog,
					// never the busybox one.
					handler.sendEmptyMessage(MSG_NOROOT);
				} else if ((!xbinBusybox.exists()) && (!binBusybox.exists()) && (!dataBusybox.exists()) || (!result.success())) {
					handler.sendEmptyMessage(MSG_NOBUSYBOX);
				} else {

					// Runs only when root and busybox were both found, so mBusybox is a full path
					// for the shell commands used later.
					detectBusybox();

					// Permissions
					Helpers.givePermissions();

					// Loading scripts
					if (!doneLoading) {
						// Assets are copied again only after a version change; otherwise the
						// copies from an earlier run are reused.
						if (newUpdate()) {
							Log.i(TAG + "Loading all data");
							copystuffover("zip", "zip");
							copystuffover("zipalign", "zipalign");
							copystuffover("anim.sh", "anim.sh");
							copystuffover("reboot", "reboot");
						} else {
							Log.i(TAG + "Already loaded Main, Skipping");
						}
					}

					// Send msg that it is ok to load app
					handler.sendEmptyMessage(MSG_LOADAPP);
				}
			}
		};
		thread.start();
	}

	/**
	 * Replaces the file at filePath with fileContents; a write failure is only logged, so the
	 * caller cannot tell it happened.
	 */
	public void writeNewFile(String filePath, String fileContents) {
		File f = new File(filePath);
		if (f.exists()) {
			f.delete();
		}
		try {
			FileWriter fstream = new FileWriter(f);
			BufferedWriter out = new BufferedWriter(fstream);
			out.write(fileContents);
			out.close();
		} catch (Exception e) {
			Log.i(TAG + "Failed to create " + filePath + " File contents: " + fileContents);
		}
	}

	/**
	 * Static so other activities can apply the same theme; it reads the static preferences, which
	 * onCreate must have set first. Any value other than "trans" gives the default style.
	 */
	public static void applyTheme(Activity act) {
		theme = preferences.getString("theme", "default");

		int themeID;

		if (theme.equals("default")) {
			themeID = R.style.Default;
		} else if (theme.equals("trans")) {
			themeID = R.style.Trans;
		} else {
			themeID = R.style.Default;
		}
		act.setTheme(themeID);
	}

	/**
	 * Picks the first existing binary in the order xbin, bin, DATA; with none found it falls back
	 * to the bare name, which relies on the shell's search path.
	 */
	public void detectBusybox() {
		// Locate busybox
		File xbinBusybox = new File("/system/xbin/busybox");
		File binBusybox = new File("/system/bin/busybox");
		File dataBusybox = new File(DATA + "busybox");

		if (xbinBusybox.exists()) {
			mBusybox = xbinBusybox.getAbsolutePath();
		} else if (binBusybox.exists()) {
			mBusybox = binBusybox.getAbsolutePath();
		} else if (dataBusybox.exists()) {
			mBusybox = dataBusybox.getAbsolutePath();
		} else {
			mBusybox = "busybox";
		}
	}

	/**
	 * Compares the stored "ver" with the string resource; no stored value counts as "0", so a
	 * first install always reports true.
	 */
	public boolean newUpdate() {
		String savedVersion = getSharedPreferences("CurrentValues", MODE_PRIVATE).getString("ver", null);

		if (savedVersion == null) {
			savedVersion = "0";
		}

		String currentVersion = getString(R.string.ver);

		if (!savedVersion.equals(currentVersion)) {
			return true;
		}
		return false;
	}

	/**
	 * loc 1 and 2 select the two vending database folders and 3 selects DATA; any other loc leaves
	 * the prefix empty, so f is resolved against the working directory.
	 */
	public static boolean fileExists(int loc, String f) {
		String location = "";

		if (loc == 1)
			location = "/data/data/com.android.vending/databases/";
		else if (loc == 2)
			location = "/dbdata/databases/com.android.vending/";
		else if (loc == 3)
			location = MainActivity.DATA;

		return new File(location + f).exists();
	}

	/**
	 * Second background pass; it ends by setting doneLoading and posting MSG_DONELOADING whatever
	 * happened inside, since every failure is caught.
	 */
	private void initApp() {
		initAppThread = new Thread() {

			@Override
			public void run() {
				Looper.prepare();

				// Same version test as onCreate; the stored version is not yet updated at this
				// point, so both run together after an upgrade.
				if (newUpdate()){
					Helpers.initAnimMod(getApplicationContext());
				}
				String vendingLocation = "";
				hasVending = false;

				Log.i(TAG + "Init Settings");
				try {
					// The fixed locations are tried before the slower root-wide find.
					if (fileExists(1, "assets.db")) {
						hasVending = true;
						vendingLocation = "/data/data/com.android.vending/databases/assets.db";
					} else if (fileExists(2, "assets.db")) {
						hasVending = true;
						vendingLocation = "/dbdata/databases/com.android.vending/assets.db";
					} else if (fileExists(1, "assets14.db")) {
						hasVending = true;
						vendingLocation = "/data/data/com.android.vending/databases/assets14.db";
					} else {
						
						// Writes a one-line find script, runs it and deletes it; the script's
						// stdout becomes vendingLocation, and an empty or single-space result
						// leaves hasVending false.
						ShellCommand cmd = new ShellCommand();
						cmd.su.runWaitFor(mBusybox + " echo '" + mBusybox + " find /data/data/ -name assets.db | " + mBusybox
								+ " grep vending' > /data/local/find.sh");
						ShellCommand.CommandResult result = cmd.su.runWaitFor(mBusybox + " sh /data/local/find.sh");
						cmd.su.runWaitFor(mBusybox + " rm -f /data/local/find.sh");
						if (result.success()) {
							vendingLocation = result.stdout;
							if (!vendingLocation.equals("") && !vendingLocation.equals(null) && !vendingLocation.equals(" ")) {
								hasVending = true;
							}
						}
					}

					Log.i(TAG + "Processing Settings");
					if (hasVending) {
						ShellCommand cmd = new ShellCommand();
						// The database is copied to /data/local and made world-readable so the
						// app's own process can read the copy with a plain FileInputStream.
						cmd.su.runWaitFor(mBusybox + " cp -f " + vendingLocation + " /data/local/assets.db");
						cmd.su.runWaitFor(mBusybox + " chmod 666 /data/local/assets.db");

						File file = new File("/data/local/assets.db");
						try {
							FileInputStream in = new FileInputStream(file);
							byte[] buffer = new byte[1024];
							// Scans the copy in 1024-byte chunks for the package name; each branch
							// sets EXIT_APP false.
							for (;;) {
								int len = in.read(buffer);
								if (-1 == len) {
									break;
								} else {
									if (new String(buffer, 0, len).contains(getString(R.string.package_name))) {
										EXIT_APP = false;
										break;
									} else {
										EXIT_APP = false;
									}
								}
							}
						} catch (FileNotFoundException e) {
							EXIT_APP = false;
						}
						// The copy is removed whether or not the scan found anything.
						cmd.su.runWaitFor(mBusybox + " rm -f /data/local/assets.db");
					} else {
						EXIT_APP = false;
					}

					Log.i(TAG + "Init Settings finished");
				} catch (Throwable t) {
					Log.e(TAG + "Error with Settings");
					EXIT_APP = false;
				}
				
				// EXIT_APP is false on every path here, so MSG_DONELOADING always goes on to the
				// update check rather than the SPECIAL dialog.
				EXIT_APP = false;

				doneLoading = true;
				handler.sendEmptyMessage(MSG_DONELOADING);
			}
		};
		initAppThread.start();
	}

	/**
	 * Must run after setContentView(R.layout.main_menu); before that the lookups return null. All
	 * eight buttons share onClick, which tells them apart by id name.
	 */
	public void OnClickListen() {
		// Menu Buttons
		Button main1button = (Button) findViewById(R.id.flip);
		Button main2button = (Button) findViewById(R.id.fly_in_and_flip);
		Button main3button = (Button) findViewById(R.id.fly_in);
		Button main4button = (Button) findViewById(R.id.fold);
		Button main5button = (Button) findViewById(R.id.android_stock);
		Button main6button = (Button) findViewById(R.id.blur);
		Button main7button = (Button) findViewById(R.id.bounce);
		Button main8button = (Button) findViewById(R.id.drop_in);

		if (customFonts) {
			Typeface tf = Typeface.createFromAsset(getAssets(), BUTTON_FONT);
			main1button.setTypeface(tf);
			main2button.setTypeface(tf);
			main3button.setTypeface(tf);
			main4button.setTypeface(tf);
			main5button.setTypeface(tf);
			main6button.setTypeface(tf);
			main7button.setTypeface(tf);
			main8button.setTypeface(tf);
		}

		// Make Buttons work
		main1button.setOnClickListener(this);
		main2button.setOnClickListener(this);
		main3button.setOnClickListener(this);
		main4button.setOnClickListener(this);
		main5button.setOnClickListener(this);
		main6button.setOnClickListener(this);
		main7button.setOnClickListener(this);
		main8button.setOnClickListener(this);

	}

	public void Loading() {
		// requestWindowFeature has to come before the first setContentView, which is why onCreate
		// calls this before anything sets a layout.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.load);
		((TextView) findViewById(R.id.titleText)).setText("载入中");
		setProgressBarVisibility(true);

	}

	/* Creates the menu items */
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item ids 0 to 5 given here are the cases matched in onOptionsItemSelected.
		menu.add(0, 0, 0, "信息").setIcon(R.drawable.ic_menu_info);
		menu.add(0, 1, 0, "动画特效预览").setIcon(R.drawable.ic_menu_previews);
		menu.add(0, 2, 0, "寻找程序").setIcon(R.drawable.ic_menu_market);
		menu.add(0, 3, 0, "重启").setIcon(R.drawable.ic_menu_reboot);
		menu.add(0, 4, 0, "退出").setIcon(R.drawable.ic_menu_exit);
		menu.add(0, 5, 0, "设置").setIcon(R.drawable.ic_menu_settings);
		return true;
	}

	/* Handles item selections */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			showDialog(ABOUT);
			return true;
		case 1:
			showDialog(ANIM_PREVIEWS);
			return true;
		case 2:
			// Opens a store search through a view intent; no fallback is given if no app handles
			// it.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:AnimModDev")));
			return true;
		case 3:
			Helpers.getReboot();
			return true;
		case 4:
			finish();
			return true;
		case 5:
			startActivity(new Intent(this, Preferences.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected Dialog onCreateDialog(int id) {
		// showDialog caches what this returns per id, so every button calls removeDialog to make
		// the next showDialog build a fresh dialog.
		Dialog dialog = null;
		if (id == ABOUT) {
			// About Dialog
			dialog = new PopupDialog.Builder(this).setCancelable(true).setIcon(R.drawable.ic_dialog_info).setTitle("程序信息")
					.setMessage(getString(R.string.app_name) + ": V" + getString(R.string.ver) + "\n\n" + getString(R.string.appinfo) + "\n\n")
					.setPositiveButton("更多帮助", true, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setClassName(getApplicationContext(), About.class.getName());
							startActivity(intent);
							removeDialog(ABOUT);
						}
					}).setNegativeButton("确定", false, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(ABOUT);
						}
					}).create();
		} else if (id == BUSYBOX) {
			dialog = new PopupDialog.Builder(this).setIcon(R.drawable.ic_dialog_info).setTitle("Busybox 没找到！").setCancelable(true)
					.setMessage("发现你的手机上没有 Busybox ，程序不能正常工作。\n\n请点击\"安装\", busybox v. 1.16.1 会安装到你的手机。有些手机依然无法工作，\n\n如果失败了请到市场上下载使用\"Busybox Installer\"。")
					.setPositiveButton("安装", false, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(BUSYBOX);
							// Fills in the shared download fields before starting the task,
							// because onPreExecute and MSG_DOWNLOADCOMPLETE read them.
							downloadProgressMsg = "Downloading busybox v 1.16.1 ...";
							outputFile = DATA + "busybox";
							CMD_AFTER_DOWNLOAD = "installBusybox";
							String url = "http://downloads.example/misc/busybox.v.1.16.1";
							new DownloadFileAsync().execute(url);
						}
					}).setNegativeButton("退出", true, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(BUSYBOX);
							finish();
						}
					}).create();
		} else if (id == PROMPT_REBOOT) {
			dialog = new PopupDialog.Builder(this).setCancelable(true).setIcon(R.drawable.ic_menu_reboot).setTitle("需要重启")
					.setMessage("你选择的动画特效已经完全安装，需要重启手机。\n\n现在就要重启吗？")
					.setPositiveButton("是，重启", true, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(PROMPT_REBOOT);
							Helpers.getReboot();
						}
					}).setNegativeButton("稍后重启", false, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(PROMPT_REBOOT);
						}
					}).create();
		} else if (id == ANIM_PREVIEWS) {
			final String[] items = { "翻转", "弹跳", "折叠", "飞入", "取消" };
			dialog = new PopupDialog.Builder(this).setCancelable(true).setIcon(R.drawable.ic_menu_previews).setTitle("动画特效预览")
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								Uri uri = Uri.parse("http://www.youtube.com/watch?v=kPws_bpMjUc");
								startActivity(new Intent(Intent.ACTION_VIEW, uri));
							} else if (which == 1) {
								Uri uri = Uri.parse("http://www.youtube.com/watch?v=j6A9M8mOkJg");
								startActivity(new Intent(Intent.ACTION_VIEW, uri));
							} else if (which == 2) {
								Uri uri = Uri.parse("http://www.youtube.com/watch?v=2bu9c2gbxGI");
								startActivity(new Intent(Intent.ACTION_VIEW, uri));
							} else if (which == 3) {
								Uri uri = Uri.parse("http://www.youtube.com/watch?v=275gRSvqaZw");
								startActivity(new Intent(Intent.ACTION_VIEW, uri));
							}
							removeDialog(ANIM_PREVIEWS);
						}
					}).create();
		} else if (id == 4) {
			// The SPECIAL dialog; it cannot be cancelled and its only button closes the activity.
			dialog = new PopupDialog.Builder(this).setCancelable(false).setIcon(R.drawable.ic_dialog_help).setTitle("错误！")
					.setMessage("程序需要重市场安装才能工作。如果你已从市场购买了发Email给我，会为你修复。\n\n程序现在退出。")
					.setNeutralButton("退出", false, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(SPECIAL);
							finish();
						}
					}).create();
		} else if (id == NOROOT) {
			final String[] items = { "什么是ROOT？", "更多关于ROOT的信息", "为什么需要ROOT？", "使用z4Root", "退出" };
			dialog = new PopupDialog.Builder(this).setCancelable(false).setIcon(R.drawable.ic_dialog_help).setTitle("需要ROOT权限！")
					.setMessage("读到这个消息说明程序获取ROOT权限失败。\n\nAnim Mod 需要ROOT权限以保证功能正常。如果你不知道什么是ROOT权限，请看下面链接。\n\nAnim Mod 的开发者无法帮助ROOT你的手机，不过论坛上的用户应该乐意帮助你。一旦你ROOT成功，程序会正常工作。\n\n如果你收到这条错误，你需要确定你已经ROOT并进入授权管理，点击\"Anim Mod\"选择\"忘记\"，然后重新打开程序。如果这也不管用，请联系我们。")
					.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								Uri uri = Uri.parse("http://www.google.com/search?btnG=1&pws=0&q=What+is+root+access%3F");
								startActivity(new Intent(Intent.ACTION_VIEW, uri));
							} else if (which == 1) {
								Uri uri = Uri.parse("http://android-dls.com/wiki/index.php?title=Why_Root");
								startActivity(new Intent(Intent.ACTION_VIEW, uri));
							} else if (which == 2) {
								Uri uri = Uri.parse("http://forum.xda-developers.com/showthread.php?t=833953");
								startActivity(new Intent(Intent.ACTION_VIEW, uri));
							} else if (which == 3) {
								Uri uri = Uri.parse("http://www.droidforums.net/forum/droid-hacks/632-what-root-means-stop-asking.html");
								startActivity(new Intent(Intent.ACTION_VIEW, uri));
							} else if (which == 4) {
								finish();
							}
							// Every item, including the ones that open a link, ends by closing the
							// activity.
							removeDialog(NOROOT);
							finish();
						}
					}).create();
		} else if (id == DOWNLOAD_PROGRESS) {
			// The dialog is kept in pbarDialog so onProgressUpdate can set its percentage.
			pbarDialog = new ProgressDialog(this);
			pbarDialog.setMessage(downloadProgressMsg);
			pbarDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pbarDialog.setCancelable(false);
			pbarDialog.show();
			dialog = pbarDialog;
		} else if (id == NEWVERSION) {
			dialog = new PopupDialog.Builder(this)
			  .setIcon(R.drawable.ic_dialog_info)
			  .setTitle("更新了什么！")
			  .setCancelable(true)
			  .setMessage(
			    getString(R.string.newversion))
			  .setNegativeButton("确定", false,
			    new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int which) {
			    removeDialog(NEWVERSION);
			    File f = new File(DATA
			      + ".disclaimer");
			    // The disclaimer follows the update notes only until the agree button has written
			    // the .disclaimer marker file.
			    if (f.exists() == false) {
			     showDialog(COVERMYASS);
			    }
			   }
			  }).create();
		} else if (id == COVERMYASS) {
			dialog = new PopupDialog.Builder(this)
			  .setIcon(R.drawable.ic_dialog_info)
			  .setTitle("免责声明！")
			  .setCancelable(false)
			  .setMessage(
			    getString(R.string.disclaimer))
			  .setPositiveButton("同意", false,
			    new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int which) {
			    File f;
			    f = new File(DATA
			      + ".disclaimer");
			    // Agreeing writes the marker under DATA; declining closes the activity without
			    // writing it, so it is asked again next time.
			    writeNewFile(f.toString(),
			      "user agreed");
			    removeDialog(COVERMYASS);
			   }
			  }).setNegativeButton("退出", false,
			    new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int which) {
			    removeDialog(COVERMYASS);
			    finish();
			   }
			  }).create();
		}
		return dialog;
	}

	/**
	 * Copies one asset into the private files directory, deleting any old copy first; an
	 * IOException is only logged.
	 */
	void copystuffover(String filename, String tofilename) {
		Log.i(TAG + "Started copying: " + filename);
		File f = new File(DATA + tofilename);
		if (f.exists()) {
			Log.i(TAG + "Deleting old : " + tofilename);
			f.delete();
		}

		try {
			AssetManager assets = getResources().getAssets();
			InputStream input = assets.open(filename);
			FileOutputStream output = openFileOutput(tofilename, Context.MODE_PRIVATE);
			byte[] data = new byte[1024];
			// Copies 1024 bytes at a time and writes only the count actually read, so the last
			// partial chunk is not padded.
			for (int count = input.read(data); count != -1; count = input.read(data)) {
				output.write(data, 0, count);
			}
			input.close();
			output.close();
			Log.i(TAG + "Transfered: " + filename);
		} catch (IOException e) {
			Log.e(TAG + "Error writing: " + filename);
		}
	}

	/**
	 * Downloads aurl[0] to outputFile; the progress dialog is shown and removed on the UI thread
	 * around a background download.
	 */
	class DownloadFileAsync extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DOWNLOAD_PROGRESS);
		}

		@Override
		protected String doInBackground(String... aurl) {
			int count;
			try {
				// When the plain mkdirs fails, a root mkdir -p is tried, remounting first if the
				// target is under /system.
				File f = new File(new File(outputFile).getParent());
				if (!f.isDirectory() && !f.mkdirs()) {
					if ((f.toString().startsWith("/system/"))) {
						Helpers.getReadWriteMount();
					}
					ShellCommand cmd = new ShellCommand();
					cmd.su.runWaitFor(mBusybox + " mkdir -p " + f.toString());
				}

				URL url = new URL(aurl[0]);
				URLConnection conexion = url.openConnection();
				conexion.connect();

				int lenghtOfFile = conexion.getContentLength();

				InputStream input = new BufferedInputStream(url.openStream());
				OutputStream output = new FileOutputStream(outputFile);

				byte data[] = new byte[1024];

				// total is a long so total * 100 cannot overflow; e.g. 51200 of 204800 bytes gives
				// 25 percent.
				long total = 0;

				while ((count = input.read(data)) != -1) {
					total += count;
					publishProgress("" + (int) ((total * 100) / lenghtOfFile));
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();
			} catch (Exception e) {
				// No file is left from a failed download, so the step after it fails too.
				new File(outputFile).delete();
			}
			return null;
		}

		protected void onProgressUpdate(String... progress) {
			pbarDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String unused) {
			// Removing, not just dismissing, makes the next download build a new dialog with its
			// own message.
			removeDialog(DOWNLOAD_PROGRESS);
			// Sent whether or not the download succeeded; the follow-up step finds out from the
			// presence of the file.
			handler.sendEmptyMessage(MSG_DOWNLOADCOMPLETE);
		}
	}

	/**
	 * Extracts a zip into _location, which must end with a separator because entry names are
	 * appended to it directly.
	 */
	public class Decompress {
		private String _zipFile;
		private String _location;

		public Decompress(String zipFile, String location) {
			_zipFile = zipFile;
			_location = location;

			// Creates the target directory at once so top-level file entries can be written.
			_dirChecker("");
		}

		public boolean unzip() {
			try {
				FileInputStream fin = new FileInputStream(_zipFile);
				ZipInputStream zin = new ZipInputStream(fin);
				ZipEntry ze = null;
				// A file entry needs its parent directory to exist already, from the constructor
				// or an earlier directory entry; otherwise opening the output throws and unzip
				// returns false.
				while ((ze = zin.getNextEntry()) != null) {
					Log.v("Decompress");

					// Entries whose path resolves outside _location are skipped rather than
					// written.
					if (!_isInsideLocation(ze.getName())) {
						zin.closeEntry();
						continue;
					}

					if (ze.isDirectory()) {
						_dirChecker(ze.getName());
					} else {
						FileOutputStream fout = new FileOutputStream(_location + ze.getName());
						// Copies one byte per read call, which is simple but slow for large
						// entries.
						for (int c = zin.read(); c != -1; c = zin.read()) {
							fout.write(c);
						}

						zin.closeEntry();
						fout.close();
					}

				}
				zin.close();
				return true;
			} catch (Exception e) {
				Log.e("Decompress", e);
			}
			return false;

		}

		/**
		 * Resolves both paths canonically so ".." segments are removed before comparing; e.g. with
		 * _location /files/flip/ the name ../x becomes /files/x, which lacks the /files/flip/
		 * prefix and is rejected.
		 */
		private boolean _isInsideLocation(String name) throws IOException {
			String base = new File(_location).getCanonicalPath();
			String target = new File(_location + name).getCanonicalPath();
			// The separator is appended before startsWith so a sibling such as /files/flip2 does
			// not pass as being inside /files/flip.
			return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}

		private void _dirChecker(String dir) {
			File f = new File(_location + dir);

			if (!f.isDirectory()) {
				f.mkdirs();
			}
		}
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG + "onDestory()");
		Helpers.cleanUp();
		super.onDestroy();
	}

	
	
	/**
	 * Must be called on the UI thread with ANIM set; the pack's zip is expected at DATA + ANIM +
	 * ".zip".
	 */
	public void changeTransitionAnimations() {
		// Cleared so a stale message from an earlier run is not toasted if this run sends none.
		toastMsg = null;
		pbarDialog = new ProgressDialog(this);
		pbarDialog.setMessage("正在安装 " + ANIM.replace("_", " ") + " 动画特效...");
		// Locks orientation while the dialog and thread run, since a rotation would recreate the
		// activity during the install.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		pbarDialog.show();
		showRebootDialog = false;
		Thread cmdThread = new Thread() {
			public void run() {

				// Call this looper load the looper to the thread
				Looper.prepare();

				try {
					// A permission failure is only logged; the install still goes on.
					if (!Helpers.givePermissions()) {
						Log.e(TAG + " Permission problem!");
					}

					if (Helpers.getSuperuser()) {
						if (Helpers.getReadWriteMount()) {

							ShellCommand cmd = new ShellCommand();
							
							File animDir = new File(DATA + ANIM);
							// A pack counts as already extracted only when this file exists;
							// otherwise the zip is unpacked again over the directory.
							File animMarker = new File(DATA + ANIM + "/res/anim/dialog_enter.xml");
							if (!animDir.isDirectory() || !animMarker.exists()) {

								// Extract the animation zip into its directory
								String zipFile = animDir.getAbsolutePath() + ".zip";
								String unzipLocation = animDir.getAbsolutePath() + "/";
								Decompress d = new Decompress(zipFile, unzipLocation);
								// On a failed unzip the partial directory is removed, the mount is
								// set back to read-only and MSG_FAILED is sent.
								if (!d.unzip()) {
									// Removes what was unpacked, so the next try downloads the pack again.
									cmd.su.runWaitFor(mBusybox + " rm -rf " + animDir);
									Helpers.getReadOnlyMount();
									toastMsg = "Failed to change animations!";
									handler.sendEmptyMessage(MSG_FAILED);
									return;
								}
							}


							if (backupFramework) {
								// Backs up the current framework resources into DATA before
								// anim.sh changes it, when backups are enabled.
								cmd.su.runWaitFor("busybox cp -f /system/framework/framework-res.apk " + DATA + "framework-res.bak");
							}
							ShellCommand.CommandResult result = cmd.su.runWaitFor("sh " + DATA + "anim.sh " + animDir.toString());
							// A failing script still leads to MSG_INSTALLED_ANIM, but with
							// showRebootDialog false so only the failure toast appears.
							if (!result.success()) {
								Log.e(TAG + " Failed to change animations!");
								toastMsg = "Failed to change animations!";
							} else {
								showRebootDialog = true;
								toastMsg = "Set " + ANIM.replace("_", " ") + " animations!";
							}
							// Read-only is restored after both the success and the failure branch
							// of anim.sh.
							Helpers.getReadOnlyMount();
						} else {
							toastMsg = "Unable to remount file system read/write.";
							handler.sendEmptyMessage(MSG_FAILED);
							return;
						}
					} else {
						toastMsg = "Unable to gain root access!";
						handler.sendEmptyMessage(MSG_FAILED);
						return;
					}

				} catch (Throwable t) {
					Log.e(TAG + "Big problem exec scripts" + t);
					toastMsg = "Error: " + t.getMessage();
					handler.sendEmptyMessage(MSG_FAILED);
					return;
				}
				Log.e(TAG + "Set " + ANIM + " animation");
				handler.sendEmptyMessage(MSG_INSTALLED_ANIM);
			}
		};
		cmdThread.start();
	}

	@Override
	public void onClick(View view) {
		// Strips the package prefix from the full resource name, so R.id.drop_in yields "drop_in".
		ANIM = view.getResources().getResourceName(view.getId()).replace("com.valdaza.animation.changer:id/", "");
		File f1 = new File(DATA + ANIM + "/res/anim");
		File f2 = new File(DATA + ANIM + ".zip");
		// The stored pack is used only when both the extracted res/anim directory and the zip
		// exist; otherwise the zip is fetched again.
		if (f1.isDirectory() && f2.exists()) {
			changeTransitionAnimations();
		} else {
			// Download text uses the name with spaces, e.g. "drop in"; the URL and file use the
			// raw name.
			downloadProgressMsg = "正在下载 " + ANIM.replace("_", " ") + " 动画特效...";
			outputFile = DATA + ANIM + ".zip";
			CMD_AFTER_DOWNLOAD = "setAnimation";
			String url = "http://downloads.example/goodies/animations/" + ANIM + ".zip";
			new DownloadFileAsync().execute(url);
			
		}
	}

	/**
	 * Runs for every changed key; each block checks its own key, refreshes the matching static
	 * flag and runs any script tied to it.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		ShellCommand cmd = new ShellCommand();
		File f = new File(DATA + "fail_safe.sh");
		// The font flag is read in MSG_DONELOADING and OnClickListen, so a change shows the next
		// time the menu is built.
		if (key.equals("custom_fonts")) {
			customFonts = preferences.getBoolean("custom_fonts", true);
		}

		if (key.equals("prompt_reboot")) {
			promptReboot= preferences.getBoolean("prompt_reboot", true);
		}
		
		if (key.equals("keep_mount_rw")) {
			keepReadWriteMount = preferences.getBoolean("keep_mount_rw", false);
		}
		
		if (key.equals("zipalign_framework")) {
			zipalignFramework = preferences.getBoolean("zipalign_framework", true);
		}
		
		if (key.equals("random_anim")) {
			randomAnimations = preferences.getBoolean("random_anim", false);
			// Turning random animations on copies the script and its config from assets and runs
			// it at once; turning it off only deletes both files.
			if (randomAnimations) {
				copystuffover("random_anim.sh", "random_anim.sh");
				copystuffover("random.conf", "random.conf");
				cmd.su.runWaitFor("chmod 755 " + DATA + "random_anim.sh");
				cmd.su.runWaitFor("sh " + DATA + "random_anim.sh");
			} else {
				cmd.su.runWaitFor(mBusybox + " rm -f " + DATA + "random_anim.sh");
				cmd.su.runWaitFor(mBusybox + " rm -f " + DATA + "random.conf");
			}
		}
		
		if (key.equals("backup_framework")) {
			backupFramework = preferences.getBoolean("backup_framework", true);
			if (!backupFramework) {
				File bak = new File(DATA + "framework-res.bak");
				// The root rm runs only when the Java delete returned true.
				if (bak.delete()) {
					cmd.su.runWaitFor("busybox rm -f " + bak);
				}
			}
		}
		
		if (key.equals("fail_safe")) {
			failSafe = preferences.getBoolean("fail_safe", false);
			if (failSafe) {
				// The script is copied and made executable only when missing, but it is run with
				// -setupFailSafe each time the option is turned on.
				if (!f.exists()) {
					copystuffover("fail_safe.sh", "fail_safe.sh");
					cmd.su.runWaitFor("chmod 755 " + f);
				}
				cmd.su.runWaitFor("sh " + f + " -setupFailSafe");
			} else {
				if (f.delete()) {
					cmd.su.runWaitFor("busybox rm -f " + f);
				}
			}
		}

	}
}
