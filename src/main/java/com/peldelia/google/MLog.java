/*
 * Wraps android.util.Log so that debug, info and error messages are written only while the static
 * LOG switch is true; setLOG or a direct assignment flips it.
 */
package com.peldelia.google;

import android.util.Log;

public class MLog {

	public static boolean LOG = true;

	public static void setLOG(boolean isLog) {

		MLog.LOG = isLog;
	}
	
	public static int d(String tag, String msg) {
		// When logging is off, Log is never called and -1 is returned in place of its result.
		return LOG ? Log.d(tag, msg) : -1;
	}

	public static int i(String tag, String msg) {
		return LOG ? Log.i(tag, msg) : -1;
	}

	public static int e(String tag, String msg) {
		return LOG ? Log.e(tag, msg) : -1;
	}

	public static int e(String tag, String msg, Throwable t) {
		return LOG ? Log.e(tag, msg, t) : -1;
	}

}
