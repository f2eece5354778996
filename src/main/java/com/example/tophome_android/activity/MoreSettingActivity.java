/*
 * Presents the "more settings" menu, whose rows open other screens or send a command to the
 * connected Wi-Fi modules. Each time the screen resumes, a receive callback is installed on every
 * module listed in StartActivity.numberlist. Each packet is split into fixed-width hex fields and
 * length-checked, and a matching order "3E" reply goes through the main-thread handler. That
 * handler either opens RestoringAPModeActivity or shows a toast. The AP restore, version check and
 * factory reset actions read MainActivity.conntype. They proceed only when it is NOTREMOTECONN,
 * and show a tip instead when it is REMOTECONN.
 */
package com.example.tophome_android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.tophome_android.R;
import com.example.tophome_android.base.AppManager;
import com.example.tophome_android.base.ControlType;
import com.example.tophome_android.base.myApplication;
import com.example.tophome_android.bean.OneOrder;
import com.example.tophome_android.util.BaseUtil;
import com.example.tophome_android.util.DataUtil;
import com.example.tophome_android.util.LogHelper;
import com.example.tophome_android.xlinkutil.XLinkUtils;
import com.velrivik.wificontrol.ModuleCallback;
import com.velrivik.wificontrol.WifiModule;
import com.velrivik.wificontrol.WifiModuleManager;

import java.util.Locale;

/***
 * 更多设置
 */
public class MoreSettingActivity extends Activity implements OnClickListener {

	private ImageButton btn_left;
	private RelativeLayout rl_wifi;
	private RelativeLayout rl_apconfig;
	private RelativeLayout rl_check;
	private RelativeLayout rl_recovery;
	private RelativeLayout rl_devicepass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_moresetting);
		AppManager.getInstance().addActivity(this);
		btn_left = (ImageButton) findViewById(R.id.left);
		btn_left.setOnClickListener(this);
		rl_wifi = (RelativeLayout) findViewById(R.id.rl_wifi);
		rl_wifi.setOnClickListener(this);
		rl_apconfig = (RelativeLayout) findViewById(R.id.rl_ap_config);
		rl_apconfig.setOnClickListener(this);
		rl_check = (RelativeLayout) findViewById(R.id.rl_check);
		rl_check.setOnClickListener(this);
		rl_recovery = (RelativeLayout) findViewById(R.id.rl_recovery);
		rl_recovery.setOnClickListener(this);
		rl_devicepass = (RelativeLayout) findViewById(R.id.rl_devicepass);
		rl_devicepass.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		myApplication.getIns().setCurrentActivity(this);
		// Called on every resume rather than once in onCreate, so the callbacks are set again
		// whenever this screen returns to the front.
		initData();
	}

	/**
	 * Installs a receive callback on each module in numberlist. Each packet
	 * is turned into uppercase hex text with no spaces before parsing.
	 */
	private void initData() {
		for (int i = 0; i < StartActivity.numberlist.size(); i++) {

			WifiModuleManager.getinstance().GetWifiModule(StartActivity.numberlist.get(i))
					.SetModuleCallback(new ModuleCallback() {
						@Override
						public void RcvDataNotify(WifiModule receiver,
								byte[] buffer) {
							System.out.println("receiver=================>"
									+ receiver);
							String data = BaseUtil.byte2HexStr(buffer).replace(
									" ", "").toUpperCase();
							LogHelper.i("data==========================" + data);
							parsedData(data);
						}
					});
		}
	}

	private void parsedData(String data) {
		if (BaseUtil.isNull(data))
			return;
		// Fields sit at fixed offsets: head 0–4, length 4–8, source 8–20, target 20–32, order
		// 32–34, then content, then a 2-character check code at the end. A 36-character packet
		// therefore has empty content.
		if (data.length() < 35)
			return;
		if (data.startsWith("error")) {
			LogHelper.i("test", "socket  parse data===========>error");
			return;
		}
		// For a 40-character packet, content is characters 34–38 and end is 38–40.
		String head = data.substring(0, 4);// 头
		String length = data.substring(4, 8);// 长度
		String sourceMac = data.substring(8, 20);// 源地址
		String taggetMac = data.substring(20, 32);// 目的地址
		String order = data.substring(32, 34);// 指令字
		String content = data.substring(34, data.length() - 2);// 内容
		String end = data.substring(data.length() - 2,
				data.length());// 校验码

		// The target and source MACs are passed in that order. Only element 0 of the result is
		// compared with the received length field, ignoring case; the packet reaches receiveData
		// only when they match.
		String[] chend_length = BaseUtil.getLengthAndChenc(taggetMac, sourceMac,
				order, content, true);
		if (length.toUpperCase(Locale.getDefault()).equals(
				chend_length[0].toUpperCase(Locale.getDefault()))) {
			// 数据没有问题
			receiveData(content, order);

		}
	}

	public void receiveData(String content, String order) {
		LogHelper.i("test", "data==" + content);
		// Only order "3E" is acted on. Content "01" posts message 0, and any other content posts
		// message 1.
		if ("3E".equals(order)) {
			LogHelper.i("test", "ORDER_RESTORING_AP_RES==" + order);
			if (content.equals("01")) {
				handler.sendEmptyMessage(0);
			} else {
				handler.sendEmptyMessage(1);
			}
		}

	}

	public void setStartActivity(String content) {

		if (!content.equals("01")) {

			handler.sendEmptyMessage(1);
			return;

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getInstance().finishActivity(this);
	}

	/**
	 * This handler is created during construction on the main thread, so messages posted from the
	 * receive callback are handled where starting activities and showing toasts are allowed.
	 * Message 0 opens RestoringAPModeActivity, and message 1 shows the toast.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Intent intent = new Intent(MoreSettingActivity.this,
						RestoringAPModeActivity.class);
				startActivity(intent);
				break;
			case 1:
				Toast.makeText(MoreSettingActivity.this, "当前模式为AP模式,无需配置",
						Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			onBackPressed();
			break;
		case R.id.rl_wifi:
			Intent intent = new Intent(MoreSettingActivity.this,
					CurConnectWifiActivity.class);
			startActivity(intent);

			break;
		case R.id.rl_ap_config:
			new AlertDialog.Builder(MoreSettingActivity.this)
					.setMessage("确定恢复AP配置？")
					.setPositiveButton("Sure",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// On a local connection, order "3d" goes out with empty
									// content. The destination and device MAC are both
									// BaseUtil.getMac with colons removed, e.g.
									// "12:34:56:78:9A:BC" becomes "123456789ABC". Values of
									// conntype other than the two checked do nothing.
									if (MainActivity.conntype == ControlType.NOTREMOTECONN) {
										RestoringAP(
												BaseUtil.getMac(
														MoreSettingActivity.this)
														.replace(":", ""),
												BaseUtil.getMac(
														MoreSettingActivity.this)
														.replace(":", ""),
												"3d", "");
									} else if (MainActivity.conntype == ControlType.REMOTECONN) {
										XLinkUtils.shortTips("当前远程连接状态不支持该功能");
									}
								}
							}).setNegativeButton("Cancel", null).show();

			break;
		case R.id.rl_check:
			// Uses the same connection-type rule as the AP restore action: only a local connection
			// opens the version check screen.
			if (MainActivity.conntype == ControlType.NOTREMOTECONN) {
				Intent checkintent = new Intent(MoreSettingActivity.this,
						CheckVersionActivity.class);
				startActivity(checkintent);
			} else if (MainActivity.conntype == ControlType.REMOTECONN) {
				XLinkUtils.shortTips("当前远程连接状态不支持该功能");
			}
			break;
		case R.id.rl_recovery:
			// The confirmation dialog is built from a custom layout. requestWindowFeature must
			// come before setContentView, and touching outside the dialog does not close it.
			final Dialog dialog1 = new Dialog(this);
			View vv = LayoutInflater.from(this).inflate(
					R.layout.dialog_recovery, null, false);
			ImageButton btn_sure = (ImageButton) vv.findViewById(R.id.btn_sure);
			ImageButton btn_cancel = (ImageButton) vv
					.findViewById(R.id.btn_cancel);

			dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog1.setCanceledOnTouchOutside(false);
			dialog1.setContentView(vv);
			dialog1.show();
			btn_sure.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// On a remote connection the dialog stays open and only the tip is shown; the
					// factory reset screen opens only for a local connection.
					if (MainActivity.conntype == ControlType.NOTREMOTECONN) {
						dialog1.dismiss();
						Intent intent = new Intent(MoreSettingActivity.this,
								RestoringFactoryModeActivity.class);
						startActivity(intent);
					} else if (MainActivity.conntype == ControlType.REMOTECONN) {
						XLinkUtils.shortTips("当前远程连接状态不支持该功能");
					}
				}
			});
			btn_cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					dialog1.dismiss();
				}
			});
			break;
		case R.id.rl_devicepass:
			Intent intent2 = new Intent(MoreSettingActivity.this,
					EditDevicePassActivity.class);
			startActivity(intent2);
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

	// 恢复成AP模式
	public void RestoringAP(String des, String devicemac, String orderInstr, String content) {
		// The order is built, its full text converted to bytes by DataUtil.SendHexData, and the
		// same buffer sent to every module in numberlist. A failure partway through the loop
		// leaves earlier modules already sent to.
		OneOrder oneOrder;
		try {
			oneOrder = new OneOrder(des, devicemac, orderInstr, content);
			byte[] buffer = DataUtil.SendHexData(oneOrder.getFullOrder());
			for (int i = 0; i < StartActivity.numberlist.size(); i++) {
				Log.i("test", "SocketConnActivity.modleNumber=="
						+ String.valueOf(StartActivity.numberlist.get(i)));
				StartActivity.wifiModuleManager.GetWifiModule(
						StartActivity.numberlist.get(i)).SendBytes(buffer, 0,
						buffer.length);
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

}
