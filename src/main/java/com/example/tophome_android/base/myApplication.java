/*
 * Initializes the Xlink SDK when the process starts, registers itself as the SDK's network
 * listener, applies any saved product id and registers a data template for that id. SDK callbacks
 * for start, login, disconnects, pipe data and device state become broadcast Intents whose action
 * string names the event. Each broadcast carries either a "broadcast-code" int or a Device with an
 * optional byte payload. The static instance and the main-thread Handler are set in onCreate, so
 * getIns and postToMainThread rely on onCreate having run. showDialog relies on setCurrentActivity
 * having been given a live Activity.
 */
package com.example.tophome_android.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.example.tophome_android.activity.StartXlinkSDKActivity;
import com.example.tophome_android.xlink.bean.Device;
import com.example.tophome_android.xlink.manager.DeviceManage;
import com.example.tophome_android.xlink.manager.UserManage;
import com.example.tophome_android.xlinkutil.SharedPreferenceUtil;
import com.example.tophome_android.xlinkutil.XLinkConstants;
import com.example.tophome_android.xlinkutil.XLinkUtils;

import io.xlink.wifi.sdk.XDevice;
import io.xlink.wifi.sdk.XlinkAgent;
import io.xlink.wifi.sdk.listener.XlinkNetListener;

public class myApplication extends Application implements XlinkNetListener {

	/**
	 * Assigned in onCreate and handed out by getIns; it stays null until the application object is
	 * created.
	 */
	private static myApplication application;
	private static final String TAG = "XlinkApplication";

	/**
	 * Opened in onCreate from the XLinkUser preferences file; it is null before that.
	 */
	public static SharedPreferences sharedPreferences;

	/**
	 * Replaced by a fresh builder on each showDialog call.
	 */
	public AlertDialog.Builder builder;

	@Override
	public void onCreate() {
		super.onCreate();
		// The agent is initialized first, so the getInstance, addXlinkListener and setDataTemplate
		// calls below act on an initialized agent.
		XlinkAgent.init(this);
		application = this;
		XlinkAgent.getInstance().addXlinkListener(this);
		sharedPreferences = getSharedPreferences(XLinkConstants.XLinkUser, MODE_PRIVATE);
		initHandler();
		// A non-empty saved product id replaces the default PRODUCTID before the template is
		// registered, so the template is bound to whichever id is in force.
		String custom_pid = SharedPreferenceUtil.queryValue(XLinkConstants.KEY_PID, XLinkConstants.PRODUCTID);
		if (!TextUtils.isEmpty(custom_pid)) {
			XLinkConstants.PRODUCTID = custom_pid;
		}

		// JSON list pairing data point keys 0 to 6 with type names; it is registered for the
		// current product id.
		String prodctid_value = "[{\"key\":0,\"type\":\"byte\"},{\"key\":1,\"type\":\"bool\"},{\"key\":2,\"type\":\"byte\"},{\"key\":3,\"type\":\"byte\"},{\"key\":4,\"type\":\"byte\"},{\"key\":5,\"type\":\"int16\"},{\"key\":6,\"type\":\"int16\"}]";
		XlinkAgent.setDataTemplate(XLinkConstants.PRODUCTID, prodctid_value);

	}

	@Override
	public void onStart(int code) {
		sendBroad("onStart", code);
		// Code 0 counts as success and only adds a toast; the broadcast is sent for every code.
		if (code == 0) {
			XLinkUtils.shortTips("启动成功");
		}
	}

	/**
	 * Set through setAppid; onLogin passes it to UserManage on success, so it must be set before
	 * login completes.
	 */
	private int appid;
	private String auth;

	@Override
	public void onLogin(int code) {

		sendBroad("onLogin", code);
		if (code == 0) {
			XLinkUtils.shortTips("登录成功！");
			UserManage.getInstance().addUser(appid);
		} else {
			XLinkUtils.shortTips("登录失败");
		}
	}

	public void showDialog(String msg) {
		// The builder takes the activity from setCurrentActivity as its context, so an activity
		// must be registered before this is called.
		builder = new AlertDialog.Builder(getCurrentActivity());
		builder.setCancelable(false);
		builder.setMessage(msg);

		builder.setTitle("提示");

		builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Confirming stops the SDK, finishes the current activity and opens
				// StartXlinkSDKActivity, sending the user back to the SDK start screen.
				XlinkAgent.getInstance().stop();
				getCurrentActivity().finish();
				getCurrentActivity().startActivity(
						new Intent(getCurrentActivity(), StartXlinkSDKActivity.class));
			}
		});
		builder.create().show();
	}

	@Override
	public void onLocalDisconnect(int code) {
		XlinkAgent.getInstance().isConnectedOuterNet();
		XLinkUtils.shortTips("本地网络断开");
		sendBroad("localdisconnect", code);
	}

	@Override
	public void onDisconnect(int code) {

		// The forced re-login dialog appears only when there is also no local connection; with
		// local still up, only the toast and broadcast happen.
		if (!XlinkAgent.getInstance().isConnectedLocal()) {
			showDialog("从公网服务器掉线了，请重新login");

		}
		XLinkUtils.shortTips("云连接断开");
		sendBroad("clouddisconnect", code);
	}

	@Override
	public void onRecvPipeData(XDevice xDevice, byte[] bytes) {
		Log.e(TAG, "onRecvPipeData::device:" + xDevice.toString() + "data:" + bytes);
		// Data is forwarded only for devices DeviceManage knows by MAC; anything else is logged
		// and dropped.
		Device device = DeviceManage.getInstance().getDevice(xDevice.getMacAddress());
		if (device != null) {
			sendBroad("recv-pipe", device, bytes);
		}
	}

	@Override
	public void onRecvPipeSyncData(XDevice xDevice, byte[] bytes) {
		Log.e(TAG, "onRecvPipeSyncData::device:" + xDevice.toString() + "data:" + bytes);
		Device device = DeviceManage.getInstance().getDevice(xDevice.getMacAddress());
		if (device != null) {
			// Sync data uses the same "recv-pipe" action as onRecvPipeData, so receivers cannot
			// tell the two apart.
			sendBroad("recv-pipe", device, bytes);
		}
	}

	private static Handler mainHandler = null;

	private void initHandler() {
		// Created during onCreate on the main thread, so the Handler posts to the main looper.
		mainHandler=new Handler();
	}

	/**
	 * post to main thread
	 * 
	 * @param runnable
	 */
	public static void postToMainThread(Runnable runnable) {
		mainHandler.post(runnable);
	}

	/**
	 * post to main thread
	 * 
	 * @param runnable
	 * @param delay
	 */
	public static void postToMainThread(Runnable runnable, long delay) {
		mainHandler.postDelayed(runnable, delay);
	}

	/**
	 * Receivers filter on the action string; the code travels as the "broadcast-code" extra.
	 */
	public void sendBroad(String action, int broadcastCode) {
		Intent intent = new Intent(action);
		intent.putExtra("broadcast-code", broadcastCode);
		sendBroadcast(intent);
	}

	public void sendBroad(String action, Device device, byte[] data) {

		Intent intent = new Intent(action);
		intent.putExtra("device", device);
		// The "data" extra is left out when null, as in state-change broadcasts.
		if (data != null) {
			intent.putExtra("data", data);
		}
		sendBroadcast(intent);
	}

	@Override
	public void onDeviceStateChanged(XDevice xDevice, int state) {
		Device device = DeviceManage.getInstance().getDevice(xDevice.getMacAddress());
		if (device != null) {
			// The Device keeps the newest XDevice before the broadcast; every state change uses
			// the "offline" action and the state value itself is not sent.
			device.setxDevice(xDevice);
			sendBroad("offline", device, null);
		}
	}

	public static myApplication getIns() {
		return application;
	}

	@Override
	public void onDataPointUpdate(XDevice xDevice, int key, Object value, int channel, int code) {
		// Data point updates are only logged, not broadcast.
		Log.e(TAG, "收到数据端点：" + xDevice.getMacAddress() + "\n" + key + ":" + value + " channel:" + channel);

	}

	public void setAppid(int appid) {
		this.appid = appid;
	}

	public void setAuth(String auth) {
		this.auth = auth;
	}

	public int getAppid() {
		return appid;
	}

	public String getAuth() {
		return auth;
	}

	/**
	 * Set by activities through setCurrentActivity and read by showDialog.
	 */
	private Activity currentActivity;

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public void setCurrentActivity(Activity currentActivity) {
		this.currentActivity = currentActivity;
	}
}
