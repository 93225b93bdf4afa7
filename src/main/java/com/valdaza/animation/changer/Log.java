/*
 * Wraps android.util.Log with one fixed tag, so callers pass only the message text, optionally
 * with an exception for errors.
 */
package com.valdaza.animation.changer;

/**
 * This class provides a log wrapper.
 *
 * @category logging
 */
final class Log {

	/**
	 * Every level method logs under this tag. Helpers prepends its own "Helpers " text to the
	 * message instead.
	 */
	public static final String LOGTAG = "roottools ";

	static final void v(String logMe) {
		android.util.Log.v(LOGTAG, logMe);
	}

	static final void e(String logMe) {
		android.util.Log.e(LOGTAG, logMe);
	}
	
	static final void e(String logMe, Exception ex) {
		android.util.Log.e(LOGTAG, logMe, ex);
	}
	
	static final void w(String logMe) {
		android.util.Log.w(LOGTAG, logMe);
	}

	static final void i(String logMe) {
		android.util.Log.i(LOGTAG, logMe);
	}
	static final boolean DEBUG = true;
}
