/*
 * Drives the More menu and the settings screens under Robolectric, and checks both what they show
 * and what StandIns.hub holds afterwards. setUp starts the helpers before each test and tearDown
 * stops them after it. open builds a fully set-up activity, and started reads the next launch that
 * activity queued. idleUntil waits for conditions that do not hold right after a tap. join,
 * confirmApMode and change wrap the tap-and-answer steps that the tests repeat.
 */
package com.example.tophome_android.activity;

import static com.example.tophome_android.StandIns.hub;
import static com.example.tophome_android.StandIns.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.example.tophome_android.R;
import com.example.tophome_android.StandIns;
import com.example.tophome_android.base.myApplication;
import com.example.tophome_android.fragment.TabDeviceFragment;
import com.example.tophome_android.util.BaseUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.time.Duration;

/** The More menu, router Wi-Fi, AP mode, versions and firmware, reset, password. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() throws Exception {
		StandIns.startLocal();
	}

	@After
	public void tearDown() {
		// @After runs even when the test fails, so whatever setUp started is stopped before the
		// next test's setUp.
		StandIns.stop();
	}

	private static <T extends Activity> T open(Class<T> screen) {
		// setup() takes the activity through create, start and resume and makes it visible, so its
		// views are laid out and findViewById works on the returned screen.
		return Robolectric.buildActivity(screen).setup().get();
	}

	private static String started(Activity from) {
		// getNextStartedActivity removes the intent it returns, so consecutive calls read
		// consecutive launches. When the tap launched nothing it gives null and getComponent
		// throws, failing the test at that point.
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void eachMoreRowOpensItsScreen() {
		// Passes conntype 1, whereas the device list in RemoteControlTest launches MainActivity
		// with 0.
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(myApplication.getIns(), MainActivity.class).putExtra("conntype", 1)).setup().get();
		// rl05 branches on TabDeviceFragment.scenePanelData: with entries it opens
		// MoreScenePanelActivity, and when empty it shows a toast. The list must therefore be
		// filled before the first tap, and it is cleared before the second.
		idleUntil(() -> !TabDeviceFragment.scenePanelData.isEmpty());
		((RadioButton) main.findViewById(R.id.radio_button2)).setChecked(true);
		// Running the queued main-looper work after the tab change lets it take effect before the
		// rows below are clicked.
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.rl01).performClick();
		assertEquals(MoreQuestionActivity.class.getName(), started(main));
		main.findViewById(R.id.rl02).performClick();
		assertEquals(MoreHelpActivity.class.getName(), started(main));
		main.findViewById(R.id.rl03).performClick();
		assertEquals(MoreConnectActivity.class.getName(), started(main));
		main.findViewById(R.id.rl04).performClick();
		// rl04 launches nothing and shows an alert dialog instead, so its message is checked
		// rather than a started intent.
		assertEquals("此功能正在完善，请耐心等待", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		main.findViewById(R.id.rl05).performClick();
		assertEquals(MoreScenePanelActivity.class.getName(), started(main));
		// Clearing the shared list here switches rl05 to its empty branch for the next tap.
		TabDeviceFragment.scenePanelData.clear();
		main.findViewById(R.id.rl05).performClick();
		assertEquals("您还没有添加情景面板", ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.rl06).performClick();
		assertEquals(MoreSettingActivity.class.getName(), started(main));
		// The help screen is opened on its own and only checked for non-empty text.
		assertTrue(((TextView) open(MoreHelpActivity.class).findViewById(R.id.tv_morehelp)).getText().length() > 0);
	}

	/** Taps a network of the list and, for a secured one, answers the password dialog. */
	private static void join(CurConnectWifiActivity screen, String ssid, String password) {
		ListView list = screen.findViewById(R.id.wifi_others);
		// Under Robolectric a ListView has no child views until populateItems builds them, so
		// getChildAt below would give null without it.
		shadowOf(list).populateItems();
		// Every row whose name equals ssid is clicked. If none matches, nothing is clicked, and
		// the dialog read below is whatever alert was shown last.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (ssid.equals(((TextView) list.getChildAt(i).findViewById(R.id.tv_wifiitemname)).getText().toString())) {
				shadowOf(list).performItemClick(i);
			}
		}
		// A secured network answers the click with the password dialog, which becomes the latest
		// alert dialog.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ask.findViewById(R.id.pass_input)).setText(password);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main-looper work the positive button queued; the hub's answer may still come
		// later, and callers wait for it with idleUntil.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void routerWifiShowsTheHubsNetworksAndJoinsOneWithItsPassword() {
		CurConnectWifiActivity screen = open(CurConnectWifiActivity.class);
		ListView list = screen.findViewById(R.id.wifi_others);
		// The list is filled only after the hub answers, so the test waits until the adapter
		// exists and holds three rows.
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertEquals("HomeNet", ((TextView) screen.findViewById(R.id.tv_wifiname)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.img_wifilock).getVisibility());

		join(screen, "Office", "wrong");
		// A wrong password ends in the refusal toast, and hub.wifi keeps its earlier network.
		idleUntil(() -> "连接不成功，请核对密码是否正确".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("HomeNet", hub.wifi);
		join(screen, "Office", "office99");
		// The same network with its right password moves hub.wifi to it. Waiting on hub state
		// rather than on a toast shows the request reached the hub.
		idleUntil(() -> "Office".equals(hub.wifi));
	}

	/**
	 * Taps the AP config row and confirms without waiting, so callers wait for the result: either
	 * a launched screen or a toast.
	 */
	private static void confirmApMode(MoreSettingActivity screen) {
		screen.findViewById(R.id.rl_ap_config).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定恢复AP配置？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void apModeRestartsTheHubAndASecondRequestSaysItIsAlreadyThere() {
		ActivityController<MoreSettingActivity> settings = Robolectric.buildActivity(MoreSettingActivity.class).setup();
		MoreSettingActivity screen = settings.get();
		screen.findViewById(R.id.rl_wifi).performClick();
		// The settings screen is paused while the Wi-Fi screen it launched is set up and paused,
		// then resumed. The AP request below therefore comes after a visit to that screen and
		// back.
		settings.pause();
		Robolectric.buildActivity(CurConnectWifiActivity.class, shadowOf(screen).getNextStartedActivity()).setup().pause();
		settings.resume();
		confirmApMode(screen);
		// The confirmation is answered asynchronously, so the test waits until a launch is queued
		// before reading it.
		idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertEquals(RestoringAPModeActivity.class.getName(), started(screen));
		assertTrue(hub.apMode);
		// Once hub.apMode is true, a second request starts no screen and ends in a toast instead.
		confirmApMode(screen);
		idleUntil(() -> "当前模式为AP模式,无需配置".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void hardwareVersionShowsAndTheUpgradeStreamsTheFirmwareWhole() throws Exception {
		// The address is stored with its leading slash under IP_STR in the IP preferences. commit
		// writes it synchronously, so it is in place before the screen is created.
		myApplication.getIns().getSharedPreferences("IP", Context.MODE_PRIVATE).edit().putString("IP_STR", "/127.0.0.1").commit();
		CheckVersionActivity screen = open(CheckVersionActivity.class);
		assertEquals("当前软件版本(1.0)", ((TextView) screen.findViewById(R.id.id_tv_soft_version)).getText().toString());
		screen.findViewById(R.id.hard_check).performClick();
		// The upgrade confirmation appears only some time after the tap, hence the wait.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定硬件升级？", shadowOf(upgrade).getMessage().toString());
		upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waiting first for a ProgressDialog and then for it to close covers the whole upload;
		// checking isShowing alone could pass before the dialog existed.
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		// The header line the hub received must match exactly: file name, a hex field and the byte
		// count.
		assertEquals("AT+FILEINFO=wifiapp.tar.gz,9707F269C8227227D654CCE9340AE5C6,358400", hub.firmwareInfo);
		try (InputStream asset = screen.getAssets().open("abc.cb")) {
			// The bytes the hub collected must equal the abc.cb asset in full, so the upload sends
			// the file whole.
			assertArrayEquals(asset.readAllBytes(), hub.firmware.toByteArray());
		}
		// nothing listens for the upload at this address of this machine
		myApplication.getIns().getSharedPreferences("IP", Context.MODE_PRIVATE).edit().putString("IP_STR", "/127.0.0.2").commit();
		CheckVersionActivity refused = open(CheckVersionActivity.class);
		// ProgressDialog is an AlertDialog, so this is the last dialog left from the first upload.
		// Waiting for a different latest dialog then catches the new confirmation.
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		refused.findViewById(R.id.hard_check).performClick();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);
		// Confirms the upgrade; with nothing listening at the stored address, the upload fails and
		// the failure toast follows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> "升级失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void factoryResetRestoresTheHubAndTheCountdownEndsTheApp() {
		hub.password = "changed";
		// Changing the password and removing a device give the reset something visible to restore.
		hub.devices.remove(hub.device("5CCF7F0A0B05"));
		RestoringFactoryModeActivity screen = open(RestoringFactoryModeActivity.class);
		// The reset returns the hub to its loaded state, so the password comes back and the
		// removed device is listed again.
		idleUntil(() -> "123456".equals(hub.password));
		assertTrue(hub.device("5CCF7F0A0B05") != null);
		assertFalse(screen.isFinishing());
		// idleFor advances the main looper's clock by 31 seconds and runs every task due in that
		// span. That includes the countdown's end: the final toast and the screen finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals("重启", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}

	private static void change(EditDevicePassActivity screen, String old, String next) {
		((EditText) screen.findViewById(R.id.oldpass_ed)).setText(old);
		((EditText) screen.findViewById(R.id.newpass_ed)).setText(next);
		screen.findViewById(R.id.surepass_btn).performClick();
	}

	@Test
	public void aNewPasswordReachesTheHubAndAWrongOldOneFails() {
		EditDevicePassActivity screen = open(EditDevicePassActivity.class);
		// An 11-character new password is turned down by the screen itself, so idle() is enough
		// and no hub wait is needed.
		change(screen, "123456", "12345678901");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("密码长度过长，请重试", ShadowToast.getTextOfLatestToast());
		// A wrong old password fails and leaves hub.password as it was.
		change(screen, "000000", "654321");
		idleUntil(() -> "密码设置失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("123456", hub.password);
		change(screen, "123456", "654321");
		// Success finishes the screen, so waiting for isFinishing covers the hub round trip.
		idleUntil(screen::isFinishing);
		assertEquals("654321", hub.password);
		assertEquals("密码设置成功，重启设备后，可进行网络控制", ShadowToast.getTextOfLatestToast());
		// No frame the hub received holds the hex of the rejected password, which shows the length
		// check stopped it before sending.
		for (String frame : hub.received) {
			assertFalse(frame.contains(BaseUtil.str2HexStr("12345678901")));
		}
	}
}
