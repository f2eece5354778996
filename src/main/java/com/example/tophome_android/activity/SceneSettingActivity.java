/*
 * Binds one scene to a panel, given by the "scene_panel_mac" and "scene_panel_port" Intent extras,
 * and sends that binding to the device. The list shows two fixed entries, full open and full
 * close, followed by the scenes in TabSceneFragment.data. A row click stores that row's number and
 * name. The right button sends the binding over the local WiFi modules or over an XLink pipe,
 * depending on MainActivity.conntype, and then returns the scene name as "SCENENAME" with
 * RESULT_OK. A broadcast receiver logs pipe data and reports offline events for the current
 * device, and sendPideListner reports pipe send failures.
 */
package com.example.tophome_android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tophome_android.R;
import com.example.tophome_android.base.AppManager;
import com.example.tophome_android.base.ControlType;
import com.example.tophome_android.base.myApplication;
import com.example.tophome_android.bean.OneOrder;
import com.example.tophome_android.bean.SceneBean;
import com.example.tophome_android.fragment.TabSceneFragment;
import com.example.tophome_android.util.BaseUtil;
import com.example.tophome_android.util.DataUtil;
import com.example.tophome_android.util.LogHelper;
import com.example.tophome_android.xlink.bean.Device;
import com.example.tophome_android.xlink.manager.UserManage;
import com.example.tophome_android.xlinkutil.XLinkUtils;

import io.xlink.wifi.sdk.XDevice;
import io.xlink.wifi.sdk.XlinkAgent;
import io.xlink.wifi.sdk.listener.SendPipeListener;

import java.util.ArrayList;
import java.util.List;

// 编辑情景中心
public class SceneSettingActivity extends Activity implements View.OnClickListener {
	private String Tag = "SceneSettingActivity";
	private ImageButton btn_left;
	private TextView btn_right;
	private ListView lv_settingscenes;
	private SettingScenesAdapter settingScenesAdapter;
	// 两条固定的数据
	private List<SceneBean> AllOpenClose = new ArrayList<SceneBean>();
	// 从首页面传来的情景或定时页面
	private List<SceneBean> sceneList = TabSceneFragment.data;
	// 全开 全关 +情景，定时页面，整合成一个总的
	private List<SceneBean> AllSettingsScene = new ArrayList<SceneBean>();
	// 面板的端口号
	private String port;
	// 面板的Mac号
	private String mac;
	// 据条目点击选中条目获取条目中对应的情景编号
	private String scenenum;
	// 据条目点击选中条目获取条目中对应的情景名
	private String scenename;

	/**
	 * Set from MainActivity.device in initView and refreshed in onResume; the receiver and
	 * controlDevice both use it.
	 */
	Device device;

	/* 广播接收器,接收pipe数据和设备离线状态 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// 通过传递过来的Device来判断是否属于同一个设备
			Device mDevice = (Device) intent.getSerializableExtra("device");
			// Broadcasts without a "device" extra, or for a different MAC address, are ignored.
			if (mDevice != null) {
				if (mDevice.getMacAddress().equals(device.getMacAddress())) {

					if (action.equals("recv-pipe")) {
						// 将传递来的byte[]转换为十六进制字符串
						byte[] jsonBytes = intent
								.getByteArrayExtra("data");

						// Received bytes are only logged as one uppercase hex string with spaces
						// removed; no screen state changes.
						String cmdStr = BaseUtil.byte2HexStr(jsonBytes)
								.replace(" ", "").toUpperCase();

						LogHelper.i("xlinkdata==========================" + cmdStr);

					} else if (action.equals("offline")) {
// 获取即将被控设备的离线状态
						XLinkUtils.shortTips("当前设备已离线。");
					}
				}
			}
		}
	};
	SendPipeListener sendPideListner = new SendPipeListener() {
		@Override
		public void onSendLocalPipeData(XDevice xd, int result) {
// 发送pipe回调,主要确认pipe传输成功或者传输失败
			if (result == 0) {
// pipe发送成功
			} else {
				if (result == -100) {
					XLinkUtils.shortTips("发送命令超时");
				} else if (result == 5) {
					UserManage.getInstance().removeSubDevice(
							myApplication.getIns().getAppid(),
							xd.getMacAddress());
					XLinkUtils.shortTips("控制设备失败,当前帐号未订阅此设备，请重新订阅");
				} else {
					Log.e(Tag, "pipe设备:" + xd.getMacAddress() + " code:"
							+ result);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_scenesetting);

		AppManager.getInstance().addActivity(this);

		// initListener attaches to the adapter that initData creates, so this order is required.
		initView();
		initData();
		initListener();
	}

	@Override
	protected void onResume() {
		super.onResume();

// 获取即将被控设备
		device = MainActivity.device;
		myApplication.getIns().setCurrentActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in initView.
		this.unregisterReceiver(mBroadcastReceiver);

		AppManager.getInstance().finishActivity(this);
	}

	public void initView() {

		IntentFilter myIntentFilter = new IntentFilter();
		// 注册广播 接收pipe信息
		myIntentFilter.addAction("recv-pipe");
		// 注册广播 获取即将被控设备的离线状态
		myIntentFilter.addAction("offline");
		registerReceiver(mBroadcastReceiver, myIntentFilter);

		device = MainActivity.device;

		btn_left = (ImageButton) findViewById(R.id.left);
		btn_left.setOnClickListener(this);
		btn_right = (TextView) findViewById(R.id.right);
		btn_right.setOnClickListener(this);

		// 面板设置ListView
		lv_settingscenes = (ListView) findViewById(R.id.lv_settingscenes);

	}

	// 为页面赋值,Adapter和ClickListener
	public void initData() {
		// 拿到Intent传来的值
		Intent intent = getIntent();
		port = intent.getStringExtra("scene_panel_port");
		mac = intent.getStringExtra("scene_panel_mac");
		// 确保List清空
		AllOpenClose.clear();
		AllSettingsScene.clear();
		getData();
		settingScenesAdapter = new SettingScenesAdapter(
				SceneSettingActivity.this, AllSettingsScene);
		lv_settingscenes.setAdapter(settingScenesAdapter);
		// 选择模式>单一
		lv_settingscenes.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		settingScenesAdapter.notifyDataSetChanged();
	}

	public void initListener() {
		settingScenesAdapter
				.setOnclicklistener(new SettingScenesAdapter.OnClickView() {
					@Override
					public void onClick(int position, ViewGroup parent,
							CheckBox cb) {
						// getChildCount counts only the rows currently laid out, so only visible
						// checkboxes are cleared before the clicked one is checked.
						for (int j = 0; j < parent.getChildCount(); j++) {
							CheckBox cb_select_1 = (CheckBox) parent
									.getChildAt(j).findViewById(
											R.id.list_settingscenes_check);
							cb_select_1.setChecked(false);
						}
						cb.setChecked(true);
						SceneBean item = settingScenesAdapter
								.getItem(position);

						// The stored number and name feed the send methods and the "SCENENAME"
						// result.
						scenenum = item.getNum();
						scenename = item.getName();
					}

				});
	}

	// 获取两条固定的数据,添加到父类集合里面去
	public void getData() {
		// Full open gets number "10" and picture "0", and full close gets "11" and "1". The
		// adapter treats 10 and 11 as switch entries, so full close shows Constant.switchIcons[1].
		SceneBean scene1 = new SceneBean();
		scene1.setName("全开");
		// 对应索引
		scene1.setPicture("0");
		// 状态10
		scene1.setNum("10");
		AllOpenClose.add(scene1);
		SceneBean scene2 = new SceneBean();
		scene2.setName("全关");
		// 对应索引
		scene2.setPicture("1");
		// 状态11
		scene2.setNum("11");
		AllOpenClose.add(scene2);
		AllSettingsScene.addAll(AllOpenClose);

		// With no scene list, only the two fixed entries are shown.
		if (sceneList != null) {
			AllSettingsScene.addAll(sceneList);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:// 返回到来源界面
			onBackPressed();
			break;

		case R.id.right:// 发送设置指令，返回到来源界面

			// Any other conntype sends nothing, but the result is still returned below.
			if (MainActivity.conntype == ControlType.NOTREMOTECONN) {
				saveSetting();
			} else if (MainActivity.conntype == ControlType.REMOTECONN) {
				saveXlinkSetting();
			}

			Intent intent = new Intent();
			// Holds null if no row was chosen.
			intent.putExtra("SCENENAME", scenename);
			setResult(RESULT_OK, intent);

			finish();
			onBackPressed();

			break;

		}

	}

	/*********** 发送自定义数据 **********/
	public void saveSetting() {
		try {
			// If mac, scenenum or port is null, equals throws, the NullPointerException branch
			// shows a toast, and nothing is sent.
			if (!mac.equals("") && !scenenum.equals("") && !port.equals("")) {
				// Example: scenenum "10", mac "AABBCCDDEEFF" and port "01" give
				// "10AABBCCDDEEFF01".
				String data = scenenum + mac + port;

				// Arguments are a fixed twelve-F string, this phone's MAC with colons removed, the
				// fixed code "09", and the data string.
				OneOrder order = new OneOrder("FFFFFFFFFFFF", BaseUtil.getMac(this)
						.replace(":", ""), "09", data);

				byte[] bytes = DataUtil.SendHexData(order.getFullOrder());

				// 发送本地命令
				for (int i = 0; i < StartActivity.numberlist.size(); i++) {
					Log.i("test",
							"SocketConnActivity.modleNumber=="
									+ String.valueOf(StartActivity.numberlist
											.get(i)));
					StartActivity.wifiModuleManager.GetWifiModule(
							StartActivity.numberlist.get(i)
									.intValue()).SendBytes(bytes, 0,
							bytes.length);
				}
			}
		} catch (NumberFormatException e) {
			Toast.makeText(this, "指令发送NumberFormatException",
					Toast.LENGTH_SHORT).show();
		} catch (NullPointerException e) {
			Toast.makeText(this, "指令发送NullPointerException",
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "指令发送出现异常", Toast.LENGTH_SHORT).show();
		}
	}

	/*********** 发送自定义数据 **********/
	public void saveXlinkSetting() {
		// 未选择情景或缺少面板信息时不发送
		if (mac != null && scenenum != null && port != null
				&& !mac.equals("") && !scenenum.equals("") && !port.equals("")) {
			String data = scenenum + mac + port;

			OneOrder order = new OneOrder("FFFFFFFFFFFF", BaseUtil.getMac(this)
					.replace(":", ""), "09", data);

			byte[] bytes = DataUtil.SendHexData(order.getFullOrder());
			// 通过XLink发送情景数据
			controlDevice(bytes);
		}
	}

	/**
	 * 返回键监听
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		finish();
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	// 控制设备
	public void controlDevice(byte[] data) {
		// A negative return means the call itself failed; the delivery outcome arrives later in
		// sendPideListner.
		int controlret = XlinkAgent.getInstance().sendPipeData(
				device.getXDevice(), data, sendPideListner);
		if (controlret < 0) {
			XLinkUtils.shortTips("调用发送pipe失败!" + controlret);
		}
	}
}
