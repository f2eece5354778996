/*
 * Walks the Wi-Fi provisioning flow against the StandIns hub: WifiConfigureActivity fills in the
 * phone's SSID and saved password, WifiConfiguringActivity leads to a success or fail screen
 * depending on whether the hub accepts the password, and the result screens' buttons route onward.
 * It also covers AP-mode setup through SocketConnActivity and the remote-control button, whose
 * target depends on a saved account. follow() and next() each consume one launched intent, so a
 * test reads launches in the order the screens make them.
 */
package com.example.tophome_android.activity;

import static com.example.tophome_android.StandIns.hub;
import static com.example.tophome_android.StandIns.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import com.example.tophome_android.R;
import com.example.tophome_android.StandIns;
import com.example.tophome_android.base.myApplication;
import com.example.tophome_android.xlink.http.HttpAgent;
import com.example.tophome_android.xlink.http.PacketListener;
import com.example.tophome_android.xlinkutil.SharedPreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;

import io.xlink.wifi.sdk.XlinkAgent;

/** Giving the hub a Wi-Fi network, the AP-mode connection, remote control. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {

	@Before
	public void setUp() throws Exception {
		StandIns.start();
		Context app = myApplication.getIns();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
		// The phone's Wi-Fi connection is given the SSID Office, which WifiConfigureActivity shows
		// in its SSID field.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Office");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	@After
	public void tearDown() {
		StandIns.stop();
	}

	/**
	 * Waits for a launch from the given screen, takes its intent, checks that it targets the
	 * expected class and builds that screen from the same intent so its extras carry over.
	 */
	private static <T extends Activity> T follow(Activity from, Class<T> screen) {
		idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/**
	 * Same wait and take as follow(), but returns the intent without building its screen.
	 */
	private static Intent next(Activity from) {
		idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity();
	}

	/** WifiConfigureActivity with the phone's network filled in and the given password. */
	private static WifiConfigureActivity configure(String password) {
		// Checks the SSID was filled from the phone's connection before typing the password and
		// pressing start.
		WifiConfigureActivity screen = Robolectric.buildActivity(WifiConfigureActivity.class).setup().get();
		assertEquals("Office", ((EditText) screen.findViewById(R.id.wifi_ssid)).getText().toString());
		((EditText) screen.findViewById(R.id.wifi_password)).setText(password);
		screen.findViewById(R.id.btn_start_wificonfig).performClick();
		return screen;
	}

	@Test
	public void theSsidAndSavedPasswordFillInAndStartCarriesThem() {
		// WIFINAMEPASS stores one password per SSID; the saved value is filled in, and the edited
		// one travels as the PASSWORD extra and replaces the stored value under the same SSID.
		myApplication.getIns().getSharedPreferences("WIFINAMEPASS", 0).edit().putString("Office", "office99").commit();
		WifiConfigureActivity screen = Robolectric.buildActivity(WifiConfigureActivity.class).setup().get();
		assertEquals("office99", ((EditText) screen.findViewById(R.id.wifi_password)).getText().toString());
		((EditText) screen.findViewById(R.id.wifi_password)).setText("newpass1");
		screen.findViewById(R.id.btn_start_wificonfig).performClick();
		Intent configuring = shadowOf(screen).getNextStartedActivity();
		assertEquals(WifiConfiguringActivity.class.getName(), configuring.getComponent().getClassName());
		assertEquals("Office", configuring.getStringExtra("SSID"));
		assertEquals("newpass1", configuring.getStringExtra("PASSWORD"));
		assertEquals("newpass1", myApplication.getIns().getSharedPreferences("WIFINAMEPASS", 0).getString("Office", ""));
	}

	@Test
	public void aHubThatJoinsIsAddedAndTheDeviceScreenOpens() {
		XlinkAgent.getInstance().start();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The hub accepts office99, so configuring reaches the success screen and the hub's wifi
		// becomes Office.
		WifiConfiguringActivity configuring = follow(configure("office99"), WifiConfiguringActivity.class);
		WifiConfigureSuccessActivity success = follow(configuring, WifiConfigureSuccessActivity.class);
		assertEquals("Office", hub.wifi);
		// The success screen opens MainActivity by itself, with conntype 1, and the module at
		// numberlist index 0 is connected.
		Intent main = next(success);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(1, main.getIntExtra("conntype", -1));
		assertTrue(StartActivity.wifiModuleManager.GetWifiModule(StartActivity.numberlist.get(0)).ConnectOrNot());
		// the searches run out and the finish button stays usable
		long joined = System.currentTimeMillis();
		// Three seconds after joining, the finish button must still be enabled.
		idleUntil(() -> System.currentTimeMillis() > joined + 3000);
		assertTrue(success.findViewById(R.id.rl_btn_sure).isEnabled());
	}

	@Test
	public void aRefusedPasswordFailsAndRetryUsesTheSameCredentials() {
		// The hub refuses this password, so the fail screen appears and the hub keeps its HomeNet
		// network.
		WifiConfiguringActivity configuring = follow(configure("wrong"), WifiConfiguringActivity.class);
		WifiConfigureFailActivity fail = follow(configuring, WifiConfigureFailActivity.class);
		assertEquals("HomeNet", hub.wifi);
		// Retry sends the same SSID and PASSWORD extras straight back to WifiConfiguringActivity,
		// without reopening the form.
		fail.findViewById(R.id.fail_chongxinpeizhi).performClick();
		Intent retry = next(fail);
		assertEquals(WifiConfiguringActivity.class.getName(), retry.getComponent().getClassName());
		assertEquals("Office", retry.getStringExtra("SSID"));
		assertEquals("wrong", retry.getStringExtra("PASSWORD"));
	}

	@Test
	public void apModeFindsAndConnectsTheHubsModule() {
		SocketConnActivity screen = Robolectric.buildActivity(SocketConnActivity.class).setup().get();
		// Pressing start in AP mode must reach APConfigureSuccessActivity with exactly one module
		// in numberlist, connected at index 0.
		screen.findViewById(R.id.btn_startconf).performClick();
		follow(screen, APConfigureSuccessActivity.class);
		assertEquals(1, StartActivity.numberlist.size());
		assertTrue(StartActivity.wifiModuleManager.GetWifiModule(0).ConnectOrNot());
	}

	@Test
	public void apResultScreensRouteAsTheirButtonsSay() {
		APConfigureSuccessActivity success = Robolectric.buildActivity(APConfigureSuccessActivity.class).setup().get();
		success.findViewById(R.id.rl_btn_sure2).performClick();
		// The success button opens MainActivity with conntype 1, the same extra the normal launch
		// uses.
		Intent main = next(success);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(1, main.getIntExtra("conntype", -1));
		APConfigureFailActivity fail = Robolectric.buildActivity(APConfigureFailActivity.class).setup().get();
		// next() consumes one launch per click, so each assert sees only the intent from the
		// button just pressed.
		fail.findViewById(R.id.fail_fangqi2).performClick();
		assertEquals(MainActivity.class.getName(), next(fail).getComponent().getClassName());
		fail.findViewById(R.id.fail_help2).performClick();
		assertEquals(MoreHelpActivity.class.getName(), next(fail).getComponent().getClassName());
		fail.findViewById(R.id.fail_chongxinpeizhi2).performClick();
		assertEquals(SocketConnActivity.class.getName(), next(fail).getComponent().getClassName());
	}

	@Test
	public void remoteControlWithASavedAccountOpensTheDeviceListAndWithoutOneAsksToSignIn() {
		WifiConfigureActivity screen = Robolectric.buildActivity(WifiConfigureActivity.class).setup().get();
		// With no account saved, the remote button opens StartXlinkSDKActivity.
		screen.findViewById(R.id.id_toremoteconn).performClick();
		assertEquals(StartXlinkSDKActivity.class.getName(), next(screen).getComponent().getClassName());

		List<String> registered = new ArrayList<String>();
		// Registers an account through HttpAgent; the listener records the response body or fail
		// plus the code, so the wait ends either way and the assert shows which happened.
		HttpAgent.getInstance().onRegister("bob", "bob", "secret2", new PacketListener() {
			@Override
			public void onSucceed(String result) {
				registered.add(result);
			}

			@Override
			public void onFail(int code) {
				registered.add("fail " + code);
			}
		});
		idleUntil(() -> !registered.isEmpty());
		assertEquals("{\"status\":200}", registered.get(0));
		// With uid and userpwd saved, the same button opens XLinkDevicesListActivity and
		// XlinkAgent reports an outer-net connection.
		SharedPreferenceUtil.keepShared("uid", "bob");
		SharedPreferenceUtil.keepShared("userpwd", "secret2");
		screen.findViewById(R.id.id_toremoteconn).performClick();
		assertEquals(XLinkDevicesListActivity.class.getName(), next(screen).getComponent().getClassName());
		assertTrue(XlinkAgent.getInstance().isConnectedOuterNet());
	}
}
