/*
 * Small helpers: a test for a non-empty string, and a short toast posted to the main thread so
 * that callers on any thread can show tips.
 */
package com.example.tophome_android.xlinkutil;

import android.widget.Toast;

import com.example.tophome_android.base.myApplication;

public class XLinkUtils {

	public static boolean isNotNull(String str) {
		return str != null && str.length() > 0;
	}

	/** 在主线程显示短提示 */
	public static void shortTips(final String tip) {
		myApplication.postToMainThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(myApplication.getIns(), tip, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
