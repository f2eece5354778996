/*
 * Lets the user change the device password over the local network. onClick checks both typed
 * passwords, and only when MainActivity.conntype is NOTREMOTECONN does setPass build an order 43
 * frame and send it through every Wi-Fi module in StartActivity.numberlist. Replies arrive by two
 * paths: the module callbacks set in initData, and the "recv-pipe" broadcast registered in
 * initView. Both turn the bytes into hex text and pass it through parsedData to receiveData.
 * receiveData compares an order 44 reply with the newcode field that setPass stored, then posts
 * message 0 or 1 to the handler, which shows the outcome on the UI thread.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.example.tophome_android.R;
import com.example.tophome_android.base.AppManager;
import com.example.tophome_android.base.ControlType;
import com.example.tophome_android.base.myApplication;
import com.example.tophome_android.bean.OneOrder;
import com.example.tophome_android.util.BaseUtil;
import com.example.tophome_android.util.DataUtil;
import com.example.tophome_android.util.LogHelper;
import com.example.tophome_android.xlink.bean.Device;
import com.example.tophome_android.xlinkutil.XLinkUtils;
import com.velrivik.wificontrol.ModuleCallback;
import com.velrivik.wificontrol.WifiModule;
import com.velrivik.wificontrol.WifiModuleManager;

/**
 * 修改设备密码Activity
 */
public class EditDevicePassActivity extends Activity implements View.OnClickListener {

	private String Tag = "EditDevicePassActivity";

	private ImageButton btn_left;

	private EditText edt_oldpass;

	private EditText edt_newpass;

	private Button btn_sure;

	/**
	 * Copied from MainActivity.device in initView; MainActivity assigns that static only in
	 * REMOTECONN mode. The broadcast receiver compares incoming MAC addresses against this field.
	 */
	Device device;
	/**
	 * Hex form of the last new password sent by setPass. It stays empty until a send, and
	 * receiveData matches order 44 reply content against it.
	 */
	String newcode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题
		setContentView(R.layout.activity_editdevicepass);
		AppManager.getInstance().addActivity(this);

		// initView registers the broadcast receiver that onDestroy unregisters, so it runs before
		// initData attaches the module callbacks.
		initView();
		initData();
		initListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		myApplication.getIns().setCurrentActivity(this);
	}

	/**
	 * Unregisters the receiver registered in initView, which every onCreate reaches before the
	 * activity can be destroyed.
	 */
	@Override
	protected void onDestroy() {
		// 取消广播注册
		this.unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	private void initView() {
		// 注册广播，接收设备数据和离线通知
		IntentFilter myIntentFilter = new IntentFilter();
		// 接收数据
		myIntentFilter.addAction("recv-pipe");
		// 设备离线
		myIntentFilter.addAction("offline");
		// 注册广播
		registerReceiver(mBroadcastReceiver, myIntentFilter);

		device = MainActivity.device;
		btn_left = (ImageButton) findViewById(R.id.left);
		btn_left.setOnClickListener(this);

		edt_oldpass = (EditText) findViewById(R.id.oldpass_ed);
		edt_oldpass.setOnClickListener(this);
		edt_newpass = (EditText) findViewById(R.id.newpass_ed);
		edt_newpass.setOnClickListener(this);

		btn_sure = (Button) findViewById(R.id.surepass_btn);
		btn_sure.setOnClickListener(this);
	}

	private void initData() {
		// Module callbacks are attached only for local connections; in other modes replies come
		// only through the broadcast receiver.
		if (MainActivity.conntype == ControlType.NOTREMOTECONN) {
			//添加全部模块回调
			for(int i=0;i<StartActivity.numberlist.size();i++) {
				// Every module listed in StartActivity.numberlist gets its own callback, and all
				// of them feed the same parsedData.
				WifiModuleManager.getinstance().GetWifiModule(StartActivity.numberlist.get(i)).SetModuleCallback(new ModuleCallback() {
					//接收到WiFi模块发来得数据
					@Override
					public void RcvDataNotify(WifiModule receiver, byte[] buffer) {
						System.out.println("receiver=================>"+receiver);
							// Removing spaces leaves two hex characters per byte, which the
							// substring offsets in parsedData rely on.
							String data = BaseUtil.byte2HexStr(buffer).replace(" ", "").toUpperCase();
							LogHelper.i("data==========================" + data);
							// An empty buffer posts message 0. The following parsedData call then
							// drops the empty string because it is shorter than 36 characters.
							if(data.equals("")){
								handler.sendEmptyMessage(0);
							}
							parsedData(data);
							
						}
				});
			}
		}
	}

	/**
	 * Created with no Looper argument as the activity is constructed, so messages sent from module
	 * callback threads are handled on the main thread. Case 0 only shows a tip; case 1 shows a tip
	 * and closes the screen.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				XLinkUtils.shortTips("\u5bc6\u7801\u8bbe\u7f6e\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
				break;

			case 1:
				XLinkUtils.shortTips("\u5bc6\u7801\u8bbe\u7f6e\u6210\u529f\uff0c\u91cd\u542f\u8bbe\u5907\u540e\uff0c\u53ef\u8fdb\u884c\u7f51\u7edc\u63a7\u5236");
				finish();
				break;
			}
		}
	};

	/** 解析数据 */
	private void parsedData(String data) {
		// 36 hex characters is the shortest accepted frame; at that length content is
		// substring(34, 34), which is empty. A 40-character frame gives content from characters 34
		// to 38, two bytes, and drops the final byte.
		if (!BaseUtil.isNull(data) && data.length() >= 36) {
			if (data.startsWith("error")) {
				LogHelper.i("test", "socket  parse data===========>error");
			} else {
				// Frame layout in hex characters: 8-20 source MAC, 20-32 target MAC, 32-34 order
				// byte, then content up to the last byte. Shorter frames are dropped above.
				String sourceMac = data.substring(8, 20);
				String taggetMac = data.substring(20, 32);
				String order = data.substring(32, 34);
				String content = data.substring(34, data.length() - 2);

				BaseUtil.getLengthAndChenc(taggetMac, sourceMac, order, content, true);

				LogHelper.i("testaaaaaaaaaaaaaaaaaa", "order======================>" + order);
				receiveData(content, order);
			}
		}
	}

	/**
	 * Reached from parsedData on either path, so it can run on a module callback thread or on the
	 * main thread. It therefore only posts to the handler and never touches views.
	 */
	public void receiveData(String content, String order) {
		LogHelper.i("test", "data===============>" + content);
		LogHelper.i("test", "order==================>" + order);

		// Order 44 is the reply to the 43 order sent by setPass. A 44 reply with another
		// password posts what 0; other orders are ignored.
		if ("44".equals(order) && content.equals(newcode)) {
			LogHelper.i("test", "ORDER_ADDSCENES_RES==" + order);
			handler.sendEmptyMessage(1);
			
		}else if ("44".equals(order)){
			handler.sendEmptyMessage(0);
		}
		

	}

	/**
	 * Handles only intents whose "device" extra has the same MAC as this screen's device; intents
	 * for other devices, or with no device extra, are ignored.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Device device = (Device) intent.getSerializableExtra("device");
			if (device != null) {
				// The local variable hides the field, so EditDevicePassActivity.this.device names
				// the screen's own device.
				if (device.getMacAddress().equals(EditDevicePassActivity.this.device.getMacAddress())) {
					if (action.equals("recv-pipe")) {
						byte[] data = intent.getByteArrayExtra("data");
						// Uses the same hex normalisation as the module callback, so frames from
						// both paths parse identically.
						String xlinkdata = BaseUtil.byte2HexStr(data).replace(" ", "").toUpperCase();
						LogHelper.i("xlinkdata==========================" + xlinkdata);
						parsedData(xlinkdata);
					} else if (action.equals("offline")) {
						XLinkUtils.shortTips("\u5f53\u524d\u8bbe\u5907\u5df2\u79bb\u7ebf\u3002");
					}
				}
			}

		}
	};

	private void initListener() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			onBackPressed();
			break;
		case R.id.surepass_btn:
			String oldpass = edt_oldpass.getText().toString().trim();
			String newpass = edt_newpass.getText().toString().trim();

			// Both passwords are trimmed before checking, so "abc " counts as 3 characters.
			// Over-length is reported before emptiness, and each password may have at most 10
			// characters.
			if (oldpass.length() > 10 || newpass.length() > 10) {
				XLinkUtils.shortTips("\u5bc6\u7801\u957f\u5ea6\u8fc7\u957f\uff0c\u8bf7\u91cd\u8bd5");
			} else if (oldpass.equals("") || newpass.equals("")) {
				XLinkUtils.shortTips("\u8bf7\u586b\u5199\u5bc6\u7801");
			} else {
				// In REMOTECONN mode only a tip is shown; any other conntype value does nothing.
				if (MainActivity.conntype == ControlType.NOTREMOTECONN) {
					setPass(oldpass, newpass);
				} else if (MainActivity.conntype == ControlType.REMOTECONN) {
					XLinkUtils.shortTips("\u53ea\u652f\u6301\u5728\u5c40\u57df\u7f51\u66f4\u6539\u5bc6\u7801");
				}
			}
			break;
		}
	}

	/** 发送设置密码指令 */
	private void setPass(String oldpass, String newpass) {
		try{
			// Content is a length field for the old password, its hex text, then a length field
			// and hex text for the new one. For example, a length of 6 becomes
			// Integer.toHexString(6) = "6" before BaseUtil.onecodeString formats it.
			int oldlen = oldpass.length();
			String oldlencode = BaseUtil.onecodeString(Integer.toHexString(oldlen));
			int newlen = newpass.length();
			String newlencode = BaseUtil.onecodeString(Integer.toHexString(newlen));
			String oldcode = BaseUtil.str2HexStr(oldpass);
			// Stored in the field before sending, so a reply arriving right after the send can be
			// matched by receiveData.
			newcode = BaseUtil.str2HexStr(newpass);
			String content = oldlencode + oldcode + newlencode + newcode;
	
			// The target MAC is all F's, the broadcast address; the source is the phone's MAC
			// without colons; "43" is the order byte.
			OneOrder oneOrder = new OneOrder("FFFFFFFFFFFF", BaseUtil.getMac(this).replace(":", ""),
					"43", content);

			byte[] buffer = DataUtil.SendHexData(oneOrder.getFullOrder());
			// The same encoded buffer is written to every module in numberlist, from offset 0
			// through its full length.
			for(int i=0;i<StartActivity.numberlist.size();i++) {
				Log.i("test", "SocketConnActivity.modleNumber==" + StartActivity.numberlist.get(i));
				StartActivity.wifiModuleManager.GetWifiModule(StartActivity.numberlist.get(i)).SendBytes(buffer, 0, buffer.length);
			}
		} catch (NumberFormatException e4) {
			// Each catch shows a Toast naming the exception type; only the generic branch also
			// prints the stack trace.
			Toast.makeText(EditDevicePassActivity.this,"\u6307\u4ee4\u53d1\u9001NumberFormatException",Toast.LENGTH_SHORT).show();
		} catch (NullPointerException e5) {
			Toast.makeText(EditDevicePassActivity.this,"\u6307\u4ee4\u53d1\u9001NullPointerException",Toast.LENGTH_SHORT).show();
		} catch (Exception e3) {
			e3.printStackTrace();
			Toast.makeText(EditDevicePassActivity.this, "\u6307\u4ee4\u53d1\u9001\u51fa\u73b0\u5f02\u5e38", Toast.LENGTH_SHORT).show();
		}
		
	}

	/***
	 * 构造设置网关密码指令
	 * 
	 * @param oldpass
	 * @param newpass
	 */
	private void setXLinkPass(String oldpass, String newpass) {
		// Builds the same order 43 frame as setPass, but keeps the new password hex in a local
		// variable. receiveData still matches against whatever setPass last stored. The byte array
		// returned by DataUtil.SendHexData is not sent through any module.
		int oldlen = oldpass.length();
		String oldlencode = BaseUtil.onecodeString(Integer.toHexString(oldlen));
		int newlen = newpass.length();
		String newlencode = BaseUtil.onecodeString(Integer.toHexString(newlen));
		String oldcode = BaseUtil.str2HexStr(oldpass);
		String newcode = BaseUtil.str2HexStr(newpass);
		String content = oldlencode + oldcode + newlencode + newcode;

		OneOrder oneOrder = new OneOrder("FFFFFFFFFFFF", BaseUtil.getMac(this).replace(":", ""), "43", content);

		DataUtil.SendHexData(oneOrder.getFullOrder());
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
		// Plays the slide animation as the screen closes; the same call follows finish in
		// IconselectActivity.
		this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

}
