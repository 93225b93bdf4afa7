/*
 * Shows the help page bundled in the app's assets inside a transparent WebView, themed like the
 * main screen.
 */
package com.valdaza.animation.changer;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so it takes effect before any view is
		// inflated.
		MainActivity.applyTheme(this);		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.link);
		
		WebView mWebView = (WebView) findViewById(R.id.WebView);
		mWebView.setBackgroundColor(Color.TRANSPARENT);	
		mWebView.loadUrl("file:///android_asset/html/help.html");
	}	
}
