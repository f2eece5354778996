/*
 * Drives the local-mode screens under Robolectric against the hub object from StandIns:
 * StartActivity's launch routing, MainActivity's tabs and double-back exit, the device list's
 * rows, toggles, deletion and row taps, and recovery after the hub drops its links. setUp starts
 * StandIns and marks Wi-Fi connected, and tearDown stops StandIns, around every test. The app
 * answers asynchronously, so the helpers and tests wait on hub or adapter conditions with
 * idleUntil before they assert.
 */
package com.example.tophome_android.activity;

import static com.example.tophome_android.StandIns.hub;
import static com.example.tophome_android.StandIns.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.example.tophome_android.R;
import com.example.tophome_android.StandIns;
import com.example.tophome_android.base.myApplication;
import com.example.tophome_android.bean.DeviceBean;
import com.example.tophome_android.util.Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Start-up, tabs, the device tab, the host-disconnect watch, in local mode. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTabTest {

	@Before
	public void setUp() throws Exception {
		StandIns.start();
		// Wi-Fi is reported both as the TYPE_WIFI network and as the active network, so app code
		// that asks either way sees a connected Wi-Fi link.
		ConnectivityManager cm = (ConnectivityManager) myApplication.getIns().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
	}

	@After
	public void tearDown() {
		StandIns.stop();
	}

	/**
	 * Waits until the screen has launched something, then peeks rather than takes the intent, so a
	 * caller can still read the same intent with getNextStartedActivity, as the first test does
	 * for its conntype extra.
	 */
	private static String started(android.app.Activity screen) {
		idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
		return shadowOf(screen).peekNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void launchFindsAndAddsTheHubModuleThenOpensTheDeviceScreen() {
		StartActivity screen = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(), started(screen));
		// getNextStartedActivity now takes the intent that started() only peeked at; conntype 1 is
		// also the extra main() passes when it builds MainActivity directly.
		assertEquals(1, shadowOf(screen).getNextStartedActivity().getIntExtra("conntype", -1));
		// numberlist fills asynchronously, so the test waits for an entry before reading index 0.
		idleUntil(() -> !StartActivity.numberlist.isEmpty());
		assertTrue(StartActivity.wifiModuleManager.GetWifiModule(StartActivity.numberlist.get(0)).ConnectOrNot());
	}

	@Test
	public void launchWithNoHubOpensWifiConfiguration() {
		// With the hub stopped before launch, the launch routes to WifiConfigureActivity and
		// numberlist stays empty.
		hub.stop();
		StartActivity screen = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertEquals(WifiConfigureActivity.class.getName(), started(screen));
		assertTrue(StartActivity.numberlist.isEmpty());
	}

	@Test
	public void backingOutOfTheLaunchScreenOpensNoScreenLater() {
		ActivityController<StartActivity> screen = Robolectric.buildActivity(StartActivity.class).setup();
		screen.pause().stop().destroy();
		// Advances the main looper nine seconds after destroy, so anything the screen posted with
		// up to that delay runs; no launch may appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertNull(shadowOf(screen.get()).getNextStartedActivity());
	}

	private static ActivityController<MainActivity> main() {
		// Links a module through StandIns before the screen is built, then starts MainActivity
		// with conntype 1, the extra the launch test reads from StartActivity's intent.
		StandIns.linkModule();
		Intent intent = new Intent(myApplication.getIns(), MainActivity.class).putExtra("conntype", 1);
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	private static ListView deviceList(MainActivity screen) {
		ListView list = screen.findViewById(R.id.devicelist);
		// Waits for more than 1 + 5 adapter entries, that is the refresh header at position 0 plus
		// at least six devices, then has Robolectric lay out the rows so getChildAt can reach
		// them.
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1 + 5);
		shadowOf(list).populateItems();
		return list;
	}

	/** The row (after the refresh header) showing this device's name. */
	private static View row(ListView list, String name) {
		// Starts at child 1 to skip the header; a name with no row fails the test with an
		// AssertionError that names it.
		for (int i = 1; i < list.getChildCount(); i++) {
			if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.list_device_name)).getText().toString())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + name);
	}

	@Test
	public void tabsSwitchAndBackTwiceLeaves() {
		MainActivity screen = main().get();
		((RadioButton) screen.findViewById(R.id.radio_button1)).setChecked(true);
		assertEquals(1, screen.tabHost.getCurrentTab());
		((RadioButton) screen.findViewById(R.id.radio_button2)).setChecked(true);
		assertEquals(2, screen.tabHost.getCurrentTab());
		// The first back press only shows the press-again toast and leaves the screen open; a
		// second press straight after finishes it.
		screen.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次返回键退出", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		screen.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void deviceListShowsTheHubsDevicesAndTheClockIsSet() {
		MainActivity screen = main().get();
		ListView list = deviceList(screen);
		View lamp = row(list, "客厅灯");
		// The lamp row shows one toggle and hides the second, and its icon background is built
		// from Constant.icons[1].
		assertEquals(View.VISIBLE, lamp.findViewById(R.id.list_device_switch).getVisibility());
		assertEquals(View.GONE, lamp.findViewById(R.id.list_device_switch2).getVisibility());
		assertEquals(Constant.icons[1], shadowOf(lamp.findViewById(R.id.list_device_icon).getBackground()).getCreatedFromResId());
		View panel = row(list, "卧室开关");
		assertEquals(View.VISIBLE, panel.findViewById(R.id.list_device_switch3).getVisibility());
		// The 情景面板 row keeps its toggle disabled.
		assertFalse(row(list, "情景面板").findViewById(R.id.list_device_switch).isEnabled());
		// The app sets the hub clock while the list loads; the test waits for it and checks only
		// that it is 14 characters long.
		idleUntil(() -> hub.clock != null);
		assertEquals(14, hub.clock.length());
	}

	@Test
	public void deletingARowRemovesTheDeviceFromTheHub() {
		MainActivity screen = main().get();
		ListView list = deviceList(screen);
		row(list, "排插").findViewById(R.id.devicelist_del).performClick();
		// 5CCF7F0A0B05 is the MAC behind the 排插 row; once the hub no longer has it, the loop from
		// position 1 skips the header and checks no adapter item keeps that name.
		idleUntil(() -> hub.device("5CCF7F0A0B05") == null);
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			assertFalse("排插".equals(((com.example.tophome_android.bean.DeviceBean) list.getAdapter().getItem(i)).getName()));
		}
	}

	@Test
	public void aToggleSwitchesTheHubsChannel() {
		MainActivity screen = main().get();
		ListView list = deviceList(screen);
		((ToggleButton) row(list, "客厅灯").findViewById(R.id.list_device_switch)).setChecked(true);
		// The lamp's toggle drives hub channel 0 to E4; the panel's third toggle sets channel 2
		// and leaves channel 0 at 00, so each toggle reaches only its own channel.
		idleUntil(() -> "E4".equals(hub.device("5CCF7F0A0B02").states[0]));
		((ToggleButton) row(list, "卧室开关").findViewById(R.id.list_device_switch3)).setChecked(true);
		idleUntil(() -> "E4".equals(hub.device("5CCF7F0A0B03").states[2]));
		assertEquals("00", hub.device("5CCF7F0A0B03").states[0]);
	}

	@Test
	public void tappingARowOpensItsScreenWithItsDetails() {
		MainActivity screen = main().get();
		ListView list = deviceList(screen);
		((ViewGroup) row(list, "卧室开关")).getChildAt(1).performClick();
		// Child 1 of a row is the tap target; the panel opens DeviceDetailActivity with MAC, type,
		// port count and picture extras, while the 情景面板 row opens EditDeviceInfoActivity. Each
		// getNextStartedActivity consumes its intent, so the second read sees only the second
		// launch.
		Intent detail = shadowOf(screen).getNextStartedActivity();
		assertEquals(DeviceDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("5CCF7F0A0B03", detail.getStringExtra("device_mac"));
		assertEquals("03", detail.getStringExtra("device_type"));
		assertEquals(3, detail.getIntExtra("device_portcount", 0));
		assertEquals(2, detail.getIntExtra("device_picture", -1));
		((ViewGroup) row(list, "情景面板")).getChildAt(1).performClick();
		Intent edit = shadowOf(screen).getNextStartedActivity();
		assertEquals(EditDeviceInfoActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("情景面板", edit.getStringExtra("device_name"));
	}

	@Test
	public void aDroppedLinkShowsItsTipAndTheSameModuleIsConnectedAgain() {
		// Launches through StartActivity and keeps its MainActivity intent, so the same extras can
		// build MainActivity after the links drop.
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		started(start);
		Intent intent = shadowOf(start).getNextStartedActivity();
		assertEquals(1, hub.linkCount());
		// Drops every hub link and waits until the module at numberlist index 0 reports it is
		// disconnected, before MainActivity exists.
		hub.dropLinks();
		idleUntil(() -> !StartActivity.wifiModuleManager.GetWifiModule(StartActivity.numberlist.get(0)).ConnectOrNot());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
		// The newly built MainActivity shows the disconnect tip, after which the same module in
		// numberlist becomes connected again.
		assertEquals("已于主机断开连接，请重新连接", ShadowToast.getTextOfLatestToast());
		idleUntil(() -> StartActivity.wifiModuleManager.GetWifiModule(StartActivity.numberlist.get(0)).ConnectOrNot());
		// Pausing and resuming reloads the list; row() throws if the lamp row did not come back.
		main.pause().resume();
		row(deviceList(main.get()), "客厅灯");
		// the hub answered the refresh, so the tab's 30 s timer is cancelled and searches for no module
		long refreshed = System.currentTimeMillis();
		// Waits five seconds past the refresh, records the hub's search count, then waits past 32
		// seconds with 40000 passed as idleUntil's second argument; the count and the single link
		// must be unchanged.
		idleUntil(() -> System.currentTimeMillis() > refreshed + 5000);
		int searches = hub.searches;
		idleUntil(() -> System.currentTimeMillis() > refreshed + 32000, 40000);
		assertEquals(searches, hub.searches);
		assertEquals(1, hub.linkCount());
		// A rename made on the hub must reach the adapter after another resume, checked from
		// position 1 to skip the header.
		hub.device("5CCF7F0A0B02").name = "餐厅灯";
		main.pause().resume();
		ListView list = main.get().findViewById(R.id.devicelist);
		idleUntil(() -> {
			for (int i = 1; i < list.getAdapter().getCount(); i++) {
				if ("餐厅灯".equals(((DeviceBean) list.getAdapter().getItem(i)).getName())) {
					return true;
				}
			}
			return false;
		});
	}
}
