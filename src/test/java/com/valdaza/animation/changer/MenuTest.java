/*
 * Checks the options menu by position: 0 shows the info dialog, 1 the preview list, 2 the market
 * search, 4 finishing. Each test reads the dialog the click showed through Phone, or the Intent
 * that ShadowActivity recorded, so no real activity or browser starts.
 */
package com.valdaza.animation.changer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The options menu and the About screen. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	MainActivity activity;
	ShadowActivity shadow;

	@Before
	public void startOnAFreshPhone() throws Exception {
		Phone.fresh();
		activity = Phone.start();
		shadow = shadowOf(activity);
	}

	@Test
	public void infoShowsTheAppAndOpensTheHelpPage() throws Exception {
		shadow.clickMenuItem(0);
		Dialog dialog = Phone.dialog();
		assertEquals("程序信息", Phone.text(dialog, R.id.title));
		// The message is the app name and version, then the appinfo string, each part followed by
		// a blank line.
		assertEquals("Animation Changer: V1.0\n\n" + activity.getString(R.string.appinfo) + "\n\n",
				Phone.text(dialog, R.id.message));
		dialog.findViewById(R.id.positiveButton).performClick();
		Intent intent = shadow.getNextStartedActivity();
		assertEquals(About.class.getName(), intent.getComponent().getClassName());

		// Builds About from the recorded Intent, as the system would when that Intent is started.
		About about = Robolectric.buildActivity(About.class, intent).setup().get();
		WebView webView = (WebView) about.findViewById(R.id.WebView);
		assertEquals("file:///android_asset/html/help.html", shadowOf(webView).getLastLoadedUrl());
		// open throws if the asset is missing, so this proves help.html ships with the app.
		about.getAssets().open("html/help.html").close();
	}

	@Test
	public void previewsOpenTheirLinks() {
		shadow.clickMenuItem(1);
		Dialog dialog = Phone.dialog();
		assertEquals("动画特效预览", Phone.text(dialog, R.id.title));
		ListView items = (ListView) dialog.findViewById(R.id.ListItems);
		// Five rows, the last being the cancel entry.
		assertEquals(5, items.getAdapter().getCount());
		assertEquals("取消", items.getAdapter().getItem(4));
		// Row 2 has to start a VIEW Intent for its preview link.
		Phone.clickItem(dialog, 2);
		Intent intent = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.youtube.com/watch?v=2bu9c2gbxGI", intent.getDataString());
	}

	@Test
	public void findAppsSearchesTheMarketAndExitFinishes() {
		shadow.clickMenuItem(2);
		assertEquals("market://search?q=pub:AnimModDev", shadow.getNextStartedActivity().getDataString());
		// Index 4 finishes the activity; index 3 is not covered here.
		shadow.clickMenuItem(4);
		assertTrue(activity.isFinishing());
	}
}
