package io.xlink.wifi.sdk.util;

import android.os.Handler;
import android.os.Looper;

/** Runs SDK callbacks on the app's main thread. */
public class Executor {
	private static Handler handler;

	public static synchronized void execute(Runnable runnable) {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		handler.post(runnable);
	}
}
