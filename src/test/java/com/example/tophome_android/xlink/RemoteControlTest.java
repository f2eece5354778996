/*
 * Exercises the XLink path end to end: account sign-up and login from StartXlinkSDKActivity,
 * scanning the hub into DeviceManage, connecting to it from XLinkDevicesListActivity with its
 * password, and pipe data both ways. The XlinkAgent and DeviceManage singletons carry the scan
 * result from helper to screen, so scanHub runs before a test opens the device list or connects.
 * setUp starts the helpers with StandIns.start and tearDown stops them. Results of asynchronous
 * calls are collected in lists and awaited with idleUntil.
 */
package com.example.tophome_android.xlink;

import static com.example.tophome_android.StandIns.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.tophome_android.R;
import com.example.tophome_android.StandIns;
import com.example.tophome_android.activity.MainActivity;
import com.example.tophome_android.activity.StartXlinkSDKActivity;
import com.example.tophome_android.activity.XLinkDevicesListActivity;
import com.example.tophome_android.base.myApplication;
import com.example.tophome_android.bean.OneOrder;
import com.example.tophome_android.util.BaseUtil;
import com.example.tophome_android.util.DataUtil;
import com.example.tophome_android.xlink.bean.Device;
import com.example.tophome_android.xlink.manager.DeviceManage;
import com.example.tophome_android.xlinkutil.XLinkConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import io.xlink.wifi.sdk.XlinkAgent;

/** Sign-in, choosing and connecting a device, and the pipe both ways. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {

	@Before
	public void setUp() throws Exception {
		StandIns.start();
	}

	@After
	public void tearDown() {
		StandIns.stop();
	}

	private static void fill(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	@Test
	public void registerThenLogInOpensTheDeviceListAndAWrongPasswordIsRefused() {
		Activity screen = Robolectric.buildActivity(StartXlinkSDKActivity.class).setup().get();
		// The register dialog becomes the latest dialog, and its fields are filled through it
		// rather than through the activity.
		screen.findViewById(R.id.register_txt).performClick();
		Dialog register = ShadowDialog.getLatestDialog();
		fill(register, R.id.username_ed, "alice");
		fill(register, R.id.userpwd_ed, "secret1");
		register.findViewById(R.id.sureregister_btn).performClick();
		// Registration answers asynchronously with a toast, which is awaited before logging in.
		idleUntil(() -> "注册成功,请登录".equals(ShadowToast.getTextOfLatestToast()));

		screen.findViewById(R.id.login_txt).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		// The login dialog opens with the registered uid already filled in, so only the password
		// is entered.
		assertEquals("alice", ((EditText) login.findViewById(R.id.uid_ed)).getText().toString());
		fill(login, R.id.userpwd_ed, "wrong");
		login.findViewById(R.id.surerlogin_btn).performClick();
		// A wrong password keeps the screen open and shows the refusal toast.
		idleUntil(() -> "没有相关的权限".equals(ShadowToast.getTextOfLatestToast()));

		// The login dialog is opened again for the second attempt and read afresh as the latest
		// dialog.
		screen.findViewById(R.id.login_txt).performClick();
		login = ShadowDialog.getLatestDialog();
		fill(login, R.id.userpwd_ed, "secret1");
		login.findViewById(R.id.surerlogin_btn).performClick();
		idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertEquals(XLinkDevicesListActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// A successful login both launches the device list and leaves the agent reporting an
		// outer-net connection.
		assertTrue(XlinkAgent.getInstance().isConnectedOuterNet());
	}

	/** Starts XLink and scans as StartActivity does, until the hub is listed. */
	private static Device scanHub() {
		// start must return 0 before scanning.
		assertEquals(0, XlinkAgent.getInstance().start());
		// Each device found goes into DeviceManage, where the device list screen reads it.
		XlinkAgent.getInstance().scanDeviceByProductId(XLinkConstants.PRODUCTID,
				device -> DeviceManage.getInstance().addDevice(device));
		// The scan answers asynchronously, so the helper waits until the hub's MAC is known.
		idleUntil(() -> DeviceManage.getInstance().getDevice(StandIns.hub.mac) != null);
		Device device = DeviceManage.getInstance().getDevice(StandIns.hub.mac);
		// The saved password is cleared so that choosing the device makes the list screen ask for
		// one.
		device.setPassword(null);
		return device;
	}

	private static void tapFirstRow(Activity screen) {
		ListView list = screen.findViewById(R.id.id_devices_list);
		// populateItems builds the row views so that getChildAt(0) is not null.
		shadowOf(list).populateItems();
		// The first row must be the hub, shown by its MAC, before it is tapped.
		assertEquals(StandIns.hub.mac, ((TextView) list.getChildAt(0).findViewById(R.id.id_device_name)).getText());
		shadowOf(list).performItemClick(0);
	}

	@Test
	public void connectingWithTheRightPasswordOpensTheDeviceAndAWrongOneAsksAgain() {
		scanHub();
		Activity screen = Robolectric.buildActivity(XLinkDevicesListActivity.class).setup().get();
		tapFirstRow(screen);
		Dialog ask = ShadowDialog.getLatestDialog();
		fill(ask, R.id.pwd_ed, "nope");
		ask.findViewById(R.id.sureinputpwd_btn).performClick();
		// A wrong password is refused with the authentication failure toast.
		idleUntil(() -> "设备认证失败".equals(ShadowToast.getTextOfLatestToast()));
		Dialog again = ShadowDialog.getLatestDialog();
		// The screen then shows a fresh password dialog instead of reusing the first one.
		assertTrue(again != ask && again.isShowing());

		fill(again, R.id.pwd_ed, "123456");
		again.findViewById(R.id.sureinputpwd_btn).performClick();
		idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent main = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// conntype 0 and the Device extra hand the connected hub to MainActivity.
		assertEquals(0, main.getIntExtra("conntype", 1));
		assertEquals(StandIns.hub.mac, ((Device) main.getSerializableExtra("device")).getMacAddress());
	}

	@Test
	public void pipeDataReachesTheHubAndItsReplyComesBackAsABroadcast() throws Exception {
		Device device = scanHub();
		List<Integer> results = new ArrayList<Integer>();
		// Connects directly through the agent; the callback's code, 0 on success, is collected in
		// results.
		XlinkAgent.getInstance().connectDevice(device.getXDevice(), "123456", (x, code) -> results.add(code));
		idleUntil(() -> !results.isEmpty());
		assertEquals(Integer.valueOf(0), results.get(0));

		List<byte[]> replies = new ArrayList<byte[]>();
		// Hub replies arrive as recv-pipe broadcasts whose data extra holds the frame bytes.
		myApplication.getIns().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				replies.add(intent.getByteArrayExtra("data"));
			}
		}, new IntentFilter("recv-pipe"));
		// Command 04 goes to the all-FF target, and the hub answers it with a 05 frame.
		byte[] frame = DataUtil.SendHexData(new OneOrder("FFFFFFFFFFFF", "020000000000", "04", "").getFullOrder());
		List<Integer> acks = new ArrayList<Integer>();
		XlinkAgent.getInstance().sendPipeData(device.getXDevice(), frame, (x, code) -> acks.add(code));
		// The send acknowledgement and the reply broadcast both arrive asynchronously and in
		// either order, so the test waits for both.
		idleUntil(() -> !replies.isEmpty() && !acks.isEmpty());
		assertEquals(Integer.valueOf(0), acks.get(0));
		String reply = BaseUtil.byte2HexStr(replies.get(0)).replace(" ", "");
		// In the space-stripped hex, characters 32 to 34 are the command: 4 for FF55, 4 for the
		// length, then two 12-digit addresses.
		assertEquals("05", reply.substring(32, 34));
		assertTrue(reply.contains(BaseUtil.str2HexStr("客厅灯")));

		StandIns.hub.stop();
		acks.clear();
		// With the hub stopped, sendPipeData still returns a non-negative value; the failure comes
		// only through the callback, with code -100.
		assertTrue(XlinkAgent.getInstance().sendPipeData(device.getXDevice(), frame, (x, code) -> acks.add(code)) >= 0);
		idleUntil(() -> !acks.isEmpty());
		assertEquals(Integer.valueOf(-100), acks.get(0));
	}
}
