/*
 * A test-runner entry that starts the local hub and cloud from StandIns, prints their ports and
 * launches the app's launcher activity. It then follows up to four screen changes. On each screen
 * it runs the main looper for up to 12 seconds or until a new activity is started. It prints that
 * screen's visible texts and last toast, then builds the started activity as the next screen.
 */
package com.example.tophome_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.example.tophome_android.base.myApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The README's start command (not part of the test run): the hub and cloud stand-ins with the
 * sample state, then the app from its launcher, printing what each screen it reaches shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() throws Exception {
		StandIns.start();
		System.out.println("hub " + StandIns.hub.mac + " (search udp " + StandIns.hub.searchPort() + ", module tcp "
				+ StandIns.hub.modulePort() + ", xlink udp " + StandIns.hub.xlinkPort() + "); cloud http "
				+ StandIns.cloud.httpPort() + ", tcp " + StandIns.cloud.tcpPort());
		Intent launch = myApplication.getIns().getPackageManager()
				.getLaunchIntentForPackage(myApplication.getIns().getPackageName());
		Activity screen = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// The walk ends early when a screen starts nothing within its wait.
		for (int step = 0; step < 4 && screen != null; step++) {
			Activity current = screen;
			long until = System.currentTimeMillis() + 12000;
			// Idling in 50 ms steps with short sleeps lets replies from other threads be posted
			// and run.
			while (System.currentTimeMillis() < until && shadowOf(current).peekNextStartedActivity() == null) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				Thread.sleep(20);
			}
			show(current);
			// Reading the intent consumes it, so each screen's start is taken only once.
			Intent next = shadowOf(current).getNextStartedActivity();
			screen = next == null ? null : Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		StandIns.stop();
	}

	private static void show(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName());
		StringBuilder texts = new StringBuilder();
		collect(screen.getWindow().getDecorView(), texts, "  ");
		System.out.print(texts);
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("  last toast: " + ShadowToast.getTextOfLatestToast());
		}
		// The toast record is reset so that each screen prints only a toast shown while it was
		// current.
		ShadowToast.reset();
	}

	private static void collect(View view, StringBuilder out, String indent) {
		// A hidden view hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof AbsListView) {
			// Populating turns the adapter's items into child views, so their texts are collected.
			shadowOf((android.widget.ListView) view).populateItems();
			out.append(indent).append("list:\n");
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(indent).append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Items of a list are indented one step deeper than the list itself.
				collect(((ViewGroup) view).getChildAt(i), out, view instanceof AbsListView ? indent + "  " : indent);
			}
		}
	}
}
