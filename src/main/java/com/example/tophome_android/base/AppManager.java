/*
 * Keeps a process-wide stack of live activities. Screens push themselves with addActivity in
 * onCreate and call finishActivity from onDestroy, and AppExit finishes everything still on the
 * stack.
 */
package com.example.tophome_android.base;

import android.app.Activity;
import android.content.Context;

import java.util.Stack;

/** Activity栈 */
public class AppManager {
	private static AppManager instance;
	private final Stack<Activity> activityStack = new Stack<Activity>();

	/**
	 * Lazily created singleton; synchronized so that concurrent first calls can't create two
	 * instances.
	 */
	public static synchronized AppManager getInstance() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	public void finishActivity(Activity activity) {
		if (activity != null) {
			activityStack.remove(activity);
			// Skips finish when the activity is already finishing, as when this is called from its
			// own onDestroy.
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/** 结束所有Activity，退出应用 */
	public void AppExit(Context context) {
		while (!activityStack.isEmpty()) {
			Activity activity = activityStack.pop();
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
