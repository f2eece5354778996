/*
 * Thin wrappers over Log.i, using the fixed tag "tophome" unless a tag is given.
 */
package com.example.tophome_android.util;

import android.util.Log;

public class LogHelper {
	private static final String TAG = "tophome";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
