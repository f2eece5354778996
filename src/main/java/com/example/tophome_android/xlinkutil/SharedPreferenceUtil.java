/*
 * Stores and reads string settings in the application's shared preferences; a missing key yields
 * the given default.
 */
package com.example.tophome_android.xlinkutil;

import com.example.tophome_android.base.myApplication;

public class SharedPreferenceUtil {

	public static void keepShared(String key, String value) {
		// commit writes before returning.
		myApplication.sharedPreferences.edit().putString(key, value).commit();
	}

	public static String queryValue(String key) {
		return queryValue(key, "");
	}

	public static String queryValue(String key, String defValue) {
		return myApplication.sharedPreferences.getString(key, defValue);
	}
}
