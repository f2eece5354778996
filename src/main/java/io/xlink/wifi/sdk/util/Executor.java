package io.xlink.wifi.sdk.util;

import android.os.Handler;
import android.os.Looper;

/** Runs SDK callbacks on the app's main thread. */
public class Executor {

	public static void execute(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
