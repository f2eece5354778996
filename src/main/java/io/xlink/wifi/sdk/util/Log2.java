/*
 * Sends SDK log lines to the Android log at debug level under the given tag.
 */
package io.xlink.wifi.sdk.util;

import android.util.Log;

public class Log2 {
	public static void log(String tag, String msg) {
		Log.d(tag, msg);
	}
}
