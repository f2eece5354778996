/*
 * Renames a device and changes its icon by sending a command with instruction "11" to it. initData
 * reads the name, MAC, type, port count and picture extras, and shows the bind-scene-panel row
 * only for type "04". The right button builds the payload as name length, hex-encoded name and a
 * two-digit icon code. It is sent through the local Wi-Fi modules (editInfo) when
 * MainActivity.conntype is NOTREMOTECONN, and otherwise as xlink pipe data (editXlinkInfo, then
 * controlDevice), whose outcome arrives in sendPideListner. A broadcast receiver registered in
 * initView and unregistered in onDestroy reacts only to events for MainActivity.device.
 */
package com.example.tophome_android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

import io.xlink.wifi.sdk.XDevice;
import io.xlink.wifi.sdk.XlinkAgent;
import io.xlink.wifi.sdk.listener.SendPipeListener;

/**
 * 编辑设备信息的界面类
 */

public class EditDeviceInfoActivity extends Activity implements View.OnClickListener {
	/**
	 * Log tag used when the pipe listener reports an unhandled result code.
	 */
	private String										Tag							= "EditDeviceInfoActivity";

	private ImageButton									btn_left;
	private TextView									btn_right;
	private TextView									tv_title;
	private EditText									et_devicename;
	private RelativeLayout								rl_btn_selecticon;
	private ImageView									img_deviceicon;
	private RelativeLayout								rl_btn_bindScenePanel;

	private String										name						= "";
	private String										mac							= "";
	private String										type						= "";
	private String										picture;
	private int											portcount;
	/**
	 * Two-hex-digit icon code appended to the payload; set by initData and replaced by
	 * onActivityResult.
	 */
	private String										editpicture;

	/**
	 * Shared with MainActivity; read again in onResume, and both the receiver and controlDevice
	 * depend on it being non-null.
	 */
	Device device;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_editdeviceinfo);
		AppManager.getInstance().addActivity(this);
		initView();
		initData();
		initListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed on every resume so the receiver's MAC filter and controlDevice track
		// MainActivity's current device.
		device = MainActivity.device;
		myApplication.getIns().setCurrentActivity(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
		AppManager.getInstance().finishActivity(this);
	}

	/**
	 * 初始化组件
	 */
	public void initView() {
		// Registration here is paired with unregisterReceiver in onDestroy; both run exactly once
		// per instance.
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("recv-pipe");
		myIntentFilter.addAction("offline");
		// 注册广播
		registerReceiver(mBroadcastReceiver, myIntentFilter);
		device = MainActivity.device;

		btn_left = (ImageButton) findViewById(R.id.left);
		btn_left.setOnClickListener(this);
		btn_right = (TextView) findViewById(R.id.right);
		btn_right.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.title_text);
		et_devicename = (EditText) findViewById(R.id.et_devicename);
		rl_btn_selecticon = (RelativeLayout) findViewById(R.id.rl_btn_selecticon);
		rl_btn_selecticon.setOnClickListener(this);
		img_deviceicon = (ImageView) findViewById(R.id.image_select_icon);
		rl_btn_bindScenePanel = (RelativeLayout) findViewById(R.id.rl_btn_bindscenepanel);
	}

	/**
	 * 初始化加载
	 */
	public void initData() {
		Intent intent = getIntent();
		name = intent.getStringExtra("device_name");
		mac = intent.getStringExtra("device_mac");
		type = intent.getStringExtra("device_type");
		// The title shows the name large with the MAC below it, rendered through Html.fromHtml.
		String title = "<big size = 18>" + name + "</big><br>" + "<small>" + mac + "</small>";
		tv_title.setText(Html.fromHtml(title));
		// The "device_type" extra is required, since equals is called on it directly.
		if (type.equals("04")) {
			rl_btn_bindScenePanel.setVisibility(View.VISIBLE);
		} else {
			rl_btn_bindScenePanel.setVisibility(View.GONE);
		}
		// A missing port count or picture extra defaults to 0, which selects icon 0.
		portcount = intent.getIntExtra("device_portcount", 0);
		// Stored as a decimal string; it is forwarded to BindScenePanelActivity as a String extra,
		// not an int.
		picture = intent.getIntExtra("device_picture", 0) + "";
		et_devicename.setText(name);
		// picture is a decimal string turned into the two-hex-digit icon code sent to the device,
		// so 0 to 9 become "00" to "09" and 10 becomes "0a". For 11 or more, the default icon is
		// shown and sent unless the user picks another.
		if (Integer.parseInt(picture) < 11) {
			if (Integer.parseInt(picture) < 10) {
				editpicture = "0" + Integer.parseInt(picture);
			} else {
				editpicture = "0a";
			}
			img_deviceicon.setBackgroundResource(Constant.icons[Integer.parseInt(picture)]);
		} else {
			editpicture = "00";
			img_deviceicon.setBackgroundResource(Constant.icons[0]);
		}
	}

	/**
	 * 所有的监听器
	 */
	public void initListener() {
		// Opens the bind screen with the same five extras this activity received.
		rl_btn_bindScenePanel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(EditDeviceInfoActivity.this, BindScenePanelActivity.class);
				intent.putExtra("device_name", name);
				intent.putExtra("device_mac", mac);
				intent.putExtra("device_type", type);
				intent.putExtra("device_portcount", portcount);
				intent.putExtra("device_picture", picture);
				EditDeviceInfoActivity.this.startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			onBackPressed();
			break;
		case R.id.rl_btn_selecticon:
			toIconSelectActivity();
			break;
		case R.id.right:
			// The toast only warns; the check below is what blocks sending, and an empty name is
			// silently ignored.
			if (et_devicename.getText().toString().trim().length() > 32) {
				Toast.makeText(this, "名字不得超过32字符", Toast.LENGTH_SHORT).show();
			}
			if (!(et_devicename.getText().toString().trim().equals("")) && (et_devicename.getText().toString().trim().length()) <= 32) {
				String devicename = BaseUtil.str2HexStr(et_devicename.getText().toString().trim());
				// Counts hex digit pairs; e.g. a six-digit hex name gives 3, then "3", padded to
				// "03".
				int devicenameLength = devicename.length() / 2;
				String namelength = Integer.toHexString(devicenameLength);
				if (namelength.length() < 2) {
					namelength = "0" + namelength;
				}
				LogHelper.i("et_devicename==============>" + et_devicename + ",devicename=================>" + devicename + ",namelength========>" + namelength);
				// Example: length "03", name hex "616263", icon "05" give the content
				// "0361626305".
				String content = namelength + devicename + editpicture;
				LogHelper.i("content===================>" + content);
				if (MainActivity.conntype == ControlType.NOTREMOTECONN) {
					// Destination is the device MAC; the source is this phone's MAC with the
					// colons removed.
					editInfo(mac, BaseUtil.getMac(this).replace(":", ""), "11", content);
				} else {
					editXlinkInfo(mac, BaseUtil.getMac(this).replace(":", ""), "11", content);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 发送指令修改名字
	 * 
	 * @param des
	 * @param devicemac
	 * @param orderInstr
	 * @param content
	 */
	public void editInfo(String des, String devicemac, String orderInstr, String content) {
		try {
			OneOrder order = new OneOrder(des, devicemac, orderInstr, content);
			long ret = 0;
			byte[] buffer = DataUtil.SendHexData(order.getFullOrder());
			// Sends the same bytes to every module in StartActivity.numberlist; each module shows
			// its own toast, and each success calls onBackPressed.
			for(int i = 0;i<StartActivity.numberlist.size();i++){
				Log.i("test", "SocketConnActivity.modleNumber=="+StartActivity.numberlist.get(i));
				ret=StartActivity.wifiModuleManager.GetWifiModule(StartActivity.numberlist.get(i)).SendBytes(buffer,
						0,
						buffer.length);
				if (ret == 0) {
					Toast.makeText(this, "更改成功", Toast.LENGTH_SHORT).show();
					onBackPressed();
				} else
					Toast.makeText(this, "更改失败", Toast.LENGTH_SHORT).show();
			}
		} catch (NumberFormatException nfe) {
			Toast.makeText(this, "指令发送NumberFormatException", Toast.LENGTH_SHORT).show();
		} catch (NullPointerException npe) {
			Toast.makeText(this, "指令发送NullPointerException", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "指令发送出现异常", Toast.LENGTH_SHORT).show();
		}
	}

	/***
	 * xlink 更改设备名，图片
	 * 
	 * @param des
	 * @param devicemac
	 * @param orderInstr
	 * @param content
	 */
	public void editXlinkInfo(String des, String devicemac, String orderInstr, String content) {
		// No result is checked here; failures surface in controlDevice or in sendPideListner.
		OneOrder order = new OneOrder(des, devicemac, orderInstr, content);
		byte[] buffer = DataUtil.SendHexData(order.getFullOrder());
		controlDevice(buffer);
	}

	public void toIconSelectActivity() {
		Intent intent = new Intent(this, IconselectActivity.class);
		// Request code 0 is the one onActivityResult matches.
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			// A missing extra falls back to radio0 and icon "00"; radioN maps to icon index N,
			// with radio10 sent as "0a". An unknown id leaves editpicture unchanged.
			int id = data.getIntExtra("RadioButtonID", R.id.radio0);
			if (id == R.id.radio0) {
				editpicture = "00";
				img_deviceicon.setBackgroundResource(Constant.icons[0]);
			} else if (id == R.id.radio1) {
				editpicture = "01";
				img_deviceicon.setBackgroundResource(Constant.icons[1]);
			} else if (id == R.id.radio2) {
				editpicture = "02";
				img_deviceicon.setBackgroundResource(Constant.icons[2]);
			} else if (id == R.id.radio3) {
				editpicture = "03";
				img_deviceicon.setBackgroundResource(Constant.icons[3]);
			} else if (id == R.id.radio4) {
				editpicture = "04";
				img_deviceicon.setBackgroundResource(Constant.icons[4]);
			} else if (id == R.id.radio5) {
				editpicture = "05";
				img_deviceicon.setBackgroundResource(Constant.icons[5]);
			} else if (id == R.id.radio6) {
				editpicture = "06";
				img_deviceicon.setBackgroundResource(Constant.icons[6]);
			} else if (id == R.id.radio7) {
				editpicture = "07";
				img_deviceicon.setBackgroundResource(Constant.icons[7]);
			} else if (id == R.id.radio8) {
				editpicture = "08";
				img_deviceicon.setBackgroundResource(Constant.icons[8]);
			} else if (id == R.id.radio9) {
				editpicture = "09";
				img_deviceicon.setBackgroundResource(Constant.icons[9]);
			} else if (id == R.id.radio10) {
				editpicture = "0a";
				img_deviceicon.setBackgroundResource(Constant.icons[10]);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed already finishes the activity; the second finish only precedes the
		// slide animation.
		super.onBackPressed();
		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	// 定义广播接收，接收返回的数据
	private BroadcastReceiver	mBroadcastReceiver	= new BroadcastReceiver() {

														@Override
														public void onReceive(Context context, Intent intent) {
															String action = intent.getAction();
															Device dev = (Device) intent.getSerializableExtra("device");
															// Events without a device, or for another MAC, are
															// ignored; pipe data is only logged, not parsed.
															if (dev != null && dev.getMacAddress().equals(device.getMacAddress())) {
																if (action.equals("recv-pipe")) {
																	byte[] dat = intent.getByteArrayExtra("data");
																	String xlinkdata = BaseUtil.byte2HexStr(dat).replace(" ", "").toUpperCase();
																	LogHelper.i("xlinkdata==========================" + xlinkdata);
																} else if (action.equals("offline")) {
																	XLinkUtils.shortTips("当前设备已离线。");
																}
															}

														}
													};

	/**
	 * 控制设备
	 * 
	 * @param data
	 *            指令
	 */
	public void controlDevice(final byte[] data) {
		// 发送
		int controlret = XlinkAgent.getInstance().sendPipeData(device.getXDevice(), data, sendPideListner);
		// A negative return means the send could not be started; the code is shown to the user.
		if (controlret < 0) {
			XLinkUtils.shortTips("调用发送pipe失败!" + controlret);
		}
	}

	SendPipeListener	sendPideListner	= new SendPipeListener() {

											@Override
											public void onSendLocalPipeData(XDevice xDevice, int ret) {
												// Result 0 is silent success; -100 is reported as a
												// timeout; 5 removes the device from the account's
												// sub-devices and asks the user to subscribe again;
												// any other code is only logged.
												if (ret != 0) {
													if (ret == -100) {
														XLinkUtils.shortTips("发送命令超时");
													} else if (ret == 5) {
														// 当前帐号未订阅此设备，移除该子设备
														UserManage.getInstance().removeSubDevice(myApplication.getIns().getAppid(), xDevice.getMacAddress());
														XLinkUtils.shortTips("控制设备失败,当前帐号未订阅此设备，请重新订阅");
													} else {
														Log.e(Tag, "pipe设备:" + xDevice.getMacAddress() + " code:" + ret);
													}
												}
											}

										};
}
