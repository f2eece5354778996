/*
 * Screen for a four-button scene panel that shows which scene is bound to each button and lets the
 * user rebind one. initData reads the panel's details from the launching intent, then sends order
 * "3b" either to every local Wi-Fi module in StartActivity.numberlist or through the XLink pipe,
 * depending on MainActivity.conntype. Replies come back through the module callback or the
 * "recv-pipe" broadcast as uppercase hex and pass through parsedData to showSceneName, which fills
 * the four scene-number and name fields and posts message 0 to the handler to update the labels. A
 * tapped button opens SceneSettingActivity, and the name it returns replaces that button's label.
 */
package com.example.tophome_android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tophome_android.R;
import com.example.tophome_android.base.AppManager;
import com.example.tophome_android.base.ControlType;
import com.example.tophome_android.base.myApplication;
import com.example.tophome_android.bean.OneOrder;
import com.example.tophome_android.util.BaseUtil;
import com.example.tophome_android.util.Constant;
import com.example.tophome_android.util.DataUtil;
import com.example.tophome_android.util.LogHelper;
import com.example.tophome_android.xlink.bean.Device;
import com.example.tophome_android.xlink.manager.UserManage;
import com.example.tophome_android.xlinkutil.XLinkUtils;
import com.velrivik.wificontrol.ModuleCallback;
import com.velrivik.wificontrol.WifiModule;
import com.velrivik.wificontrol.WifiModuleManager;

import io.xlink.wifi.sdk.XDevice;
import io.xlink.wifi.sdk.XlinkAgent;
import io.xlink.wifi.sdk.listener.SendPipeListener;

import java.util.Locale;

public class BindScenePanelActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Log tag used only by the pipe send listener for unexpected result codes.
	 */
	private String Tag = "BindScenePanelActivity";

	private ImageButton btn_left;
	private ImageView icon_scenepanel;
	private TextView name_scenepanel;

	private ImageButton btn_num1;
	private TextView num1_name;

	private ImageButton btn_num2;
	private TextView num2_name;

	private ImageButton btn_num3;
	private TextView num3_name;

	private ImageButton btn_num4;
	private TextView num4_name;
	/**
	 * Two-hex-digit scene numbers for buttons 1 to 4, set by showSceneName; the handler shows "10"
	 * as all-on and "11" as all-off instead of a name.
	 */
	private String num1scenenum;
	private String num2scenenum;
	private String num3scenenum;
	private String num4scenenum;
	/**
	 * Hex-encoded scene names for buttons 1 to 4, decoded with BaseUtil.hexStr2Str when shown.
	 */
	private String num1name;
	private String num2name;
	private String num3name;
	private String num4name;
	/**
	 * Shared with MainActivity.device; used for the XLink pipe send and to filter broadcasts by
	 * MAC.
	 */
	Device device;
	private String name = "";
	/**
	 * Panel MAC from the intent; used as the query destination and handed to SceneSettingActivity.
	 */
	private String mac = "";
	private String type = "";
	private int portcount = 0;
	/**
	 * Decimal index into Constant.sceneicons; parsed in initData, so it must be a numeric string.
	 */
	private String picture;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_bindscenepanel);
		// initView must run before initData, which writes into name_scenepanel and icon_scenepanel
		// and may already receive replies.
		AppManager.getInstance().addActivity(this);
		initView();
		initData();
		initListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read in case MainActivity.device changed while another screen was on top.
		device = MainActivity.device;
		myApplication.getIns().setCurrentActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in initView.
		unregisterReceiver(mBroadcastReceiver);
		AppManager.getInstance().finishActivity(this);
	}

	private void initView() {
		// Registered before the query is sent in initData so that a pipe reply arriving at once is
		// not missed.
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("recv-pipe");
		myIntentFilter.addAction("offline");
		registerReceiver(mBroadcastReceiver, myIntentFilter);
		// Set here as well as in onResume because the remote branch of initData calls
		// controlDevice, which needs device, before onResume runs.
		device = MainActivity.device;
		btn_left = (ImageButton) findViewById(R.id.left);
		btn_left.setOnClickListener(this);

		icon_scenepanel = (ImageView) findViewById(R.id.list_scenepanel_icon);
		name_scenepanel = (TextView) this
				.findViewById(R.id.list_scenepanel_name);

		btn_num1 = (ImageButton) findViewById(R.id.btn_num1);
		btn_num1.setOnClickListener(this);
		num1_name = (TextView) this.findViewById(R.id.btn_num1_name);

		btn_num2 = (ImageButton) findViewById(R.id.btn_num2);
		btn_num2.setOnClickListener(this);
		num2_name = (TextView) this.findViewById(R.id.btn_num2_name);

		btn_num3 = (ImageButton) findViewById(R.id.btn_num3);
		btn_num3.setOnClickListener(this);
		num3_name = (TextView) this.findViewById(R.id.btn_num3_name);

		btn_num4 = (ImageButton) findViewById(R.id.btn_num4);
		btn_num4.setOnClickListener(this);
		num4_name = (TextView) this.findViewById(R.id.btn_num4_name);

	}

	private void initData() {
		Intent intent = this.getIntent();
		name = intent.getStringExtra("device_name");
		mac = intent.getStringExtra("device_mac");
		type = intent.getStringExtra("device_type");
		portcount = intent.getIntExtra("device_portcount", 0);
		picture = intent.getStringExtra("device_picture");
		// Local connection: hook every module's callback, then broadcast the query; remote: send
		// the same query over the XLink pipe.
		if (MainActivity.conntype == ControlType.NOTREMOTECONN) {
			for (int i = 0; i < StartActivity.numberlist.size(); i++) {

				WifiModuleManager.getinstance().GetWifiModule(StartActivity.numberlist.get(i))
						.SetModuleCallback(new ModuleCallback() {
							@Override
							public void RcvDataNotify(WifiModule receiver,
									byte[] bytes) {
								System.out.println("receiver=================>"
										+ receiver);
								// Bytes become an uppercase hex string without spaces, the form
								// parsedData expects for both transports.
								String data = BaseUtil.byte2HexStr(bytes)
										.replace(" ", "").toUpperCase();
								LogHelper.i("data==========================" + data);
								parsedData(data);
							}
						});
			}
			// Query order "3b" with empty content: destination is the panel MAC, source is the MAC
			// from BaseUtil.getMac with colons removed.
			seachNumSceneinfo(mac, BaseUtil.getMac(this).replace(":", ""), "3b",
					"");
		} else if (MainActivity.conntype == ControlType.REMOTECONN) {
			seachXlinkNumSceneinfo(mac, BaseUtil.getMac(this).replace(":", ""),
					"3b", "");
		}
		name_scenepanel.setText(name);
		// Indexes 0 to 8 select their own icon; 9 or more fall back to icon 0.
		if (Integer.parseInt(picture) < 9) {
			icon_scenepanel
					.setBackgroundResource(Constant.sceneicons[Integer
							.parseInt(picture)]);
		} else {
			icon_scenepanel.setBackgroundResource(Constant.sceneicons[0]);
		}
	}

	private void parsedData(String data) {
		// 36 hex chars is the smallest frame: head 4, length 4, source MAC 12, target MAC 12,
		// order 2, checksum 2, with empty content.
		if (BaseUtil.isNull(data) || data.length() < 36) {
			return;
		}
		if (data.startsWith("error")) {
			LogHelper.i("test", "socket  parse data===========>error");
		} else {
			String head = data.substring(0, 4);
			String length = data.substring(4, 8);
			String sourceMac = data.substring(8, 20);
			String taggetMac = data.substring(20, 32);
			String order = data.substring(32, 34);
			// Content is everything between the order byte and the two-char checksum; for a
			// 40-char frame it is chars 34 to 38.
			String content = data.substring(34, data.length() - 2);
			String chend = data.substring(data.length() - 2, data.length());
			// The length is recomputed from the parsed parts, and the frame is accepted only when
			// the received length field matches element 0 of the result, case-insensitively.
			String[] chend_length = BaseUtil.getLengthAndChenc(taggetMac,
					sourceMac, order, content, true);
			if (length.toUpperCase(Locale.getDefault()).equals(
					chend_length[0].toUpperCase(Locale.getDefault()))) {
				receiveData(content, order);
			}
		}
	}

	public void receiveData(String data, String order) {
		LogHelper.i("test", "data==" + data);
		// Only order "3C", the reply to the "3b" query, is handled; other orders are logged and
		// dropped.
		if ("3C".equals(order)) {
			LogHelper.i("test", "ORDER_DEVICESTATUS_RES==" + order);
			showSceneName(data);
		}
	}

	private void showSceneName(String data) {
		LogHelper.i("test", "data===============>" + data);
		if (data.length() < 2) {
			return;
		}
		// Content starting with "01" carries scene info; any other first byte is ignored.
		String mark = data.substring(0, 2);
		if (mark.equals("01")) {
			String Sceneinfo = data.substring(2, data.length());
			// Without this check the chained substring calls below would throw on a truncated
			// reply.
			if (!isCompleteSceneInfo(Sceneinfo)) {
				return;
			}
			// Each of the four entries is a 2-char index, a 2-char scene number, a 2-char name
			// length in bytes (hex) and then the name at two hex chars per byte; the first entry's
			// index is read into panelnum.
			String panelnum = Sceneinfo.substring(0, 2);

			num1scenenum = Sceneinfo.substring(2, 4);
			String onenamelengthString = Sceneinfo.substring(4, 6);
			int onenamelength = Integer.parseInt(onenamelengthString, 16);
			// Example: Sceneinfo "00" "05" "02" "4142" gives num1scenenum "05" and num1name
			// "4142", and the second entry then starts at offset 10.
			num1name = Sceneinfo.substring(6, 6 + onenamelength * 2);

			String twonum = Sceneinfo.substring(6 + onenamelength * 2,
					6 + onenamelength * 2 + 2);
			num2scenenum = Sceneinfo.substring(6 + onenamelength * 2 + 2,
					6 + onenamelength * 2 + 4);
			String twonamelengthString = Sceneinfo.substring(6 + onenamelength
					* 2 + 4, 6 + onenamelength * 2 + 6);
			int twonamelength = Integer.parseInt(twonamelengthString, 16);
			num2name = Sceneinfo.substring(6 + onenamelength * 2 + 6,
					6 + onenamelength * 2 + 6 + twonamelength * 2);

			String threenum = Sceneinfo.substring(6 + onenamelength * 2 + 6
					+ twonamelength * 2, 6 + onenamelength * 2 + 6
					+ twonamelength * 2 + 2);
			num3scenenum = Sceneinfo.substring(6 + onenamelength * 2 + 6
					+ twonamelength * 2 + 2, 6 + onenamelength * 2 + 6
					+ twonamelength * 2 + 4);
			String threenamelengthString = Sceneinfo.substring(6
					+ onenamelength * 2 + 6 + twonamelength * 2 + 4, 6
					+ onenamelength * 2 + 6 + twonamelength * 2 + 6);
			int threenamelength = Integer.parseInt(threenamelengthString, 16);
			num3name = Sceneinfo.substring(6 + onenamelength * 2 + 6
					+ twonamelength * 2 + 6, 6 + onenamelength * 2 + 6
					+ twonamelength * 2 + 6 + threenamelength * 2);

			String fournum = Sceneinfo.substring(6 + onenamelength * 2 + 6
					+ twonamelength * 2 + 6 + threenamelength * 2, 6
					+ onenamelength * 2 + 6 + twonamelength * 2 + 6
					+ threenamelength * 2 + 2);
			num4scenenum = Sceneinfo.substring(6 + onenamelength * 2 + 6
					+ twonamelength * 2 + 6 + threenamelength * 2 + 2, 6
					+ onenamelength * 2 + 6 + twonamelength * 2 + 6
					+ threenamelength * 2 + 4);
			String fournamelengthString = Sceneinfo.substring(6
					+ onenamelength * 2 + 6 + twonamelength * 2 + 6
					+ threenamelength * 2 + 4, 6 + onenamelength * 2 + 6
					+ twonamelength * 2 + 6 + threenamelength * 2 + 6);
			int fournamelength = Integer.parseInt(fournamelengthString, 16);

			num4name = Sceneinfo.substring(6 + onenamelength * 2 + 6
					+ twonamelength * 2 + 6 + threenamelength * 2 + 6, 6
					+ onenamelength * 2 + 6 + twonamelength * 2 + 6
					+ threenamelength * 2 + 6 + fournamelength * 2);

			// The labels are set in the handler rather than here; the four field pairs written
			// above are what it reads.
			handler.sendEmptyMessage(0);
			LogHelper.i("num1namenum2name", "data===============>" + num1scenenum
					+ num2scenenum + num3scenenum + num4scenenum);
		}

	}

	/**
	 * Walks the same layout as showSceneName without extracting anything, checking that every
	 * header and name fits in the string.
	 */
	private boolean isCompleteSceneInfo(String sceneinfo) {
		int offset = 0;
		for (int i = 0; i < 4; i++) {
			// An entry needs its 6 header chars before the name length can be read.
			if (sceneinfo.length() < offset + 6) {
				return false;
			}
			int nameLength = Integer.parseInt(
					sceneinfo.substring(offset + 4, offset + 6), 16);
			// Example: name lengths 2, 0, 0, 0 move offset to 10, 16, 22 and 28, so the string
			// needs at least 28 chars.
			offset += 6 + nameLength * 2;
		}
		return sceneinfo.length() >= offset;
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Message 0 is sent only after all four scene numbers are set, so these fields are
				// non-null here.
				if (num1scenenum.equals("10")) {
					num1_name.setText("全开");
				} else if (num1scenenum.equals("11")) {
					num1_name.setText("全关");
				} else {
					num1_name.setText(BaseUtil.hexStr2Str(num1name));
				}
				if (num2scenenum.equals("10")) {
					num2_name.setText("全开");
				} else if (num2scenenum.equals("11")) {
					num2_name.setText("全关");
				} else {
					num2_name.setText(BaseUtil.hexStr2Str(num2name));
				}
				if (num3scenenum.equals("10")) {
					num3_name.setText("全开");
				} else if (num3scenenum.equals("11")) {
					num3_name.setText("全关");
				} else {
					num3_name.setText(BaseUtil.hexStr2Str(num3name));
				}
				if (num4scenenum.equals("10")) {
					num4_name.setText("全开");
				} else if (num4scenenum.equals("11")) {
					num4_name.setText("全关");
				} else {
					num4_name.setText(BaseUtil.hexStr2Str(num4name));
				}
				break;
			default:
				break;
			}
		}
	};

	private void seachNumSceneinfo(String des, String devicemac,
			String orderInstr, String content) {
		try {
			// One frame is built and sent unchanged to every module; any exception ends the loop,
			// and the toast names the exception type.
			OneOrder oneOrder = new OneOrder(des, devicemac, orderInstr, content);
			byte[] buffer = DataUtil.SendHexData(oneOrder.getFullOrder());
			for (int i = 0; i < StartActivity.numberlist.size(); i++) {
				Log.i("test", "SocketConnActivity.modleNumber=="
						+ String.valueOf(StartActivity.numberlist.get(i)));
				StartActivity.wifiModuleManager.GetWifiModule(
						StartActivity.numberlist.get(i)).SendBytes(buffer, 0,
						buffer.length);
			}
		} catch (NumberFormatException e1) {
			Toast.makeText(this, "指令发送NumberFormatException",
					Toast.LENGTH_SHORT).show();
		} catch (NullPointerException e2) {
			Toast.makeText(this, "指令发送NullPointerException",
					Toast.LENGTH_SHORT).show();
		} catch (Exception e3) {
			e3.printStackTrace();
			Toast.makeText(this, "指令发送出现异常", Toast.LENGTH_SHORT).show();
		}
	}

	private void seachXlinkNumSceneinfo(String des, String devicemac,
			String orderInstr, String content) {
		// Same frame as the local path, sent through the XLink pipe instead of the Wi-Fi modules.
		OneOrder oneOrder = new OneOrder(des, devicemac, orderInstr, content);
		byte[] buffer = DataUtil.SendHexData(oneOrder.getFullOrder());
		controlDevice(buffer);
	}

	private void initListener() {

	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.left:
			this.onBackPressed();
			break;
		case R.id.btn_num1:
			// The port is the zero-based two-digit button index; the request code is one-based and
			// matches the cases in onActivityResult.
			openSceneSetting("00", mac, 1);
			break;
		case R.id.btn_num2:
			openSceneSetting("01", mac, 2);
			break;
		case R.id.btn_num3:
			openSceneSetting("02", mac, 3);
			break;
		case R.id.btn_num4:
			openSceneSetting("03", mac, 4);
			break;
		}
	}

	private void openSceneSetting(String port, String mac, int requestCode) {
		Intent intent = new Intent(BindScenePanelActivity.this,
				SceneSettingActivity.class);
		intent.putExtra("scene_panel_port", port);
		intent.putExtra("scene_panel_mac", mac);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			// Only RESULT_OK updates the label; the SCENENAME extra is shown as plain text,
			// without hex decoding.
			if (resultCode == RESULT_OK) {
				String name = data.getStringExtra("SCENENAME");
				num1_name.setText(name);
			}
			break;
		case 2:
			if (resultCode == RESULT_OK) {
				String name = data.getStringExtra("SCENENAME");
				num2_name.setText(name);
			}
			break;
		case 3:
			if (resultCode == RESULT_OK) {
				String name = data.getStringExtra("SCENENAME");
				num3_name.setText(name);
			}
			break;
		case 4:
			if (resultCode == RESULT_OK) {
				String name = data.getStringExtra("SCENENAME");
				num4_name.setText(name);
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	public void controlDevice(byte[] data) {
		// A negative return means the pipe send failed at once; later outcomes arrive in
		// sendPideListner.
		int controlret = XlinkAgent.getInstance().sendPipeData(
				device.getXDevice(), data, sendPideListner);

		if (controlret < 0) {
			XLinkUtils.shortTips("调用发送pipe失败!" + controlret);
		}
	}

	SendPipeListener sendPideListner = new SendPipeListener() {
		@Override
		public void onSendLocalPipeData(XDevice device, int code) {
			// Code 0 needs no action, -100 means a timeout, and 5 means the account is not
			// subscribed, so the sub-device is removed from UserManage under the app id; other
			// codes are only logged.
			if (code == 0) {

			} else if (code == -100) {
				XLinkUtils.shortTips("发送命令超时");
			} else if (code == 5) {
				UserManage.getInstance().removeSubDevice(
						myApplication.getIns().getAppid(),
						device.getMacAddress());
				XLinkUtils.shortTips("控制设备失败,当前帐号未订阅此设备，请重新订阅");
			} else {
				Log.e(Tag,
						"pipe设备:" + device.getMacAddress() + " code:"
								+ code);
			}
		}
	};

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Device dev = (Device) intent.getSerializableExtra("device");
			// Broadcasts with no device or another device's MAC are ignored, so only this panel's
			// replies are parsed.
			if (dev == null || !dev.getMacAddress().equals(device.getMacAddress())) {
				return;
			}

			if (action.equals("recv-pipe")) {
				byte[] data = intent.getByteArrayExtra("data");
				String xlinkdata = BaseUtil.byte2HexStr(data).replace(" ", "")
						.toUpperCase();
				LogHelper.i("xlinkdata==========================" + xlinkdata);

				// Pipe replies take the same parsing path as local module replies.
				parsedData(xlinkdata);
			} else if (action.equals("offline")) {
				XLinkUtils.shortTips("当前设备已离线。");
			}
		}
	};
}
