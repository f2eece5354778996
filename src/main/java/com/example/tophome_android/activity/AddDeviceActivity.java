/*
 * Starts a learning exchange with the current device and closes itself once the device answers
 * with order 02. MainActivity.conntype decides the route. In local mode the command frame goes to
 * every WiFi module listed in StartActivity.numberlist; in remote mode it goes through the Xlink
 * pipe. Replies arrive through module callbacks in local mode or the recv-pipe broadcast in remote
 * mode. Both turn the bytes into an uppercase hex string without spaces and pass it to parsedData,
 * which splits the frame and forwards valid ones to receiveData. Closing goes through the Handler
 * so that onBackPressed runs on the main thread.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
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
import com.example.tophome_android.xlink.manager.UserManage;
import com.example.tophome_android.xlinkutil.XLinkUtils;
import com.velrivik.wificontrol.ModuleCallback;
import com.velrivik.wificontrol.WifiModule;
import com.velrivik.wificontrol.WifiModuleManager;

import io.xlink.wifi.sdk.XDevice;
import io.xlink.wifi.sdk.XlinkAgent;
import io.xlink.wifi.sdk.listener.SendPipeListener;

import java.util.Locale;

public class AddDeviceActivity extends Activity implements OnClickListener{
	private String Tag = "AddDeviceActivity";
	/**
	 * Copy of the static MainActivity.device, refreshed in initView and onResume. The receiver's
	 * MAC filter and controlDevice both read it.
	 */
	Device device;
	
	private ImageButton btn_left;
	private Button btn_startlearn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_adddevices);
		AppManager.getInstance().addActivity(this);
		initView();
		initData();
		initListener();
		
	}
	@Override
    protected void onResume() {
      super.onResume();
      device=MainActivity.device;
      myApplication.getIns().setCurrentActivity(this);
    }
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Matches the registerReceiver call in initView, so the receiver stays registered for the
		// activity's whole lifetime, not only while it is in the foreground.
		unregisterReceiver(mBroadcastReceiver);
		AppManager.getInstance().finishActivity(this);
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Device device = (Device) intent.getSerializableExtra("device");
			// Broadcasts about other devices are ignored; only an extra whose MAC equals the
			// current device's MAC is handled.
			if (device != null && device.getMacAddress().equals(AddDeviceActivity.this.device.getMacAddress())) {
				if (action.equals("recv-pipe")) {
					String xlinkdata = BaseUtil.byte2HexStr(intent.getByteArrayExtra("data")).replace(" ", "").toUpperCase();
					LogHelper.i("xlinkdata==========================" + xlinkdata);
					AddDeviceActivity.this.parsedData(xlinkdata);
				} else if (action.equals("offline")) {
					XLinkUtils.shortTips("当前设备已离线。");
				}
			}
		}
	};
	public void initView() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("recv-pipe");
		myIntentFilter.addAction("offline");
		registerReceiver(mBroadcastReceiver, myIntentFilter);
		device=MainActivity.device;
	
		btn_left = (ImageButton)findViewById(R.id.left);
		btn_left.setOnClickListener(this);
		btn_startlearn = (Button)findViewById(R.id.btn_startlearning);
		btn_startlearn.setOnClickListener(this);

	}
	
	public void initData() {
		// In local mode each module gets a callback that feeds received bytes into parsedData.
		// Remote mode installs nothing here because its replies come through the broadcast
		// receiver.
		if(MainActivity.conntype==ControlType.NOTREMOTECONN){
			for (int i = 0;i<StartActivity.numberlist.size();i++) {
				WifiModuleManager.getinstance().GetWifiModule(StartActivity.numberlist.get(i)).SetModuleCallback(new ModuleCallback() {
				
				@Override
				public void RcvDataNotify(WifiModule receiver, byte[] buffer) {
					System.out.println("receiver=================>"+receiver);
					String data = BaseUtil.byte2HexStr(buffer).replace(" ", "").toUpperCase();
					LogHelper.i("data==========================" + data);
					AddDeviceActivity.this.parsedData(data);
					}
				});
			}
		
		}else if(MainActivity.conntype==ControlType.REMOTECONN){
			
		}
	}
	public void initListener() {}
	
	/**
	 * Created on the main thread along with the activity, so handleMessage runs there even when
	 * receiveData is called from a module callback. Message 0 is the only one handled, and it
	 * closes the screen.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				AddDeviceActivity.this.onBackPressed();
			}
		}

	};
	private void parsedData(String data) {
		if (!BaseUtil.isNull(data)) {
			// Frames are hex text laid out as 4 chars head, 4 length, 12 source MAC, 12 target
			// MAC, 2 order, then content, then 2 sum. For a 40-char frame the content is chars 34
			// to 37, which is two bytes. Strings shorter than 35 chars are dropped, so the error
			// prefix is only checked on longer strings.
			if (data.length() >= 35) {
				if (data.startsWith("error")) {
					LogHelper.i("test", "socket  parse data===========>error");
				}else {
					String head = data.substring(0, 4);
					String length = data.substring(4, 8);
					String sourceMac = data.substring(8, 20);
					String taggetMac = data.substring(20, 32);
					String order = data.substring(32, 34);
					String content = data.substring(34, data.length()-2);
					String sum = data.substring(data.length()-2, data.length());
					String[] chend_length = BaseUtil.getLengthAndChenc(taggetMac, sourceMac, order, content, true);
					// The frame is accepted only when its length field matches, ignoring case, the
					// first value BaseUtil.getLengthAndChenc derives from the parsed MACs, order
					// and content.
					if(length.toUpperCase(Locale.getDefault()).equals(chend_length[0].toUpperCase(Locale.getDefault()))){			
						receiveData(content, order);
					}
				}
			}
		}
	}
	public  void receiveData(String content, String order) {
		LogHelper.i("test---------------->", "data==" + content);
		if ("02".equals(order)) {
			LogHelper.i("test", "ORDER_LEARN_RES==" + order);
			handler.sendEmptyMessage(0);
		}
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			this.onBackPressed();
			break;
		case R.id.btn_startlearning:
			Toast.makeText(this, "learning", Toast.LENGTH_SHORT).show();
			if(MainActivity.conntype==ControlType.NOTREMOTECONN){
			startLearning();
			}else if(MainActivity.conntype==ControlType.REMOTECONN){
				startXlinkLearning();
			}
			break;
			
		}
	}
	public void startLearning() {
		try {
			// Order 01 with content built from an empty string, addressed with the fixed
			// FFFFFFFFFFFF value and this phone's MAC with its colons removed. The same frame is
			// sent to every module in StartActivity.numberlist.
			OneOrder oneOrder = new OneOrder("FFFFFFFFFFFF",BaseUtil.getMac(this).replace(":", ""), "01", BaseUtil.str2HexStr(""));
			byte[] buffer = DataUtil.SendHexData(oneOrder.getFullOrder());
			for (int i = 0;i<StartActivity.numberlist.size();i++) {
				Log.i("test", "SocketConnActivity.modleNumber==" + String.valueOf(StartActivity.numberlist.get(i)));
				StartActivity.wifiModuleManager.GetWifiModule(StartActivity.numberlist.get(i)).SendBytes(buffer, 0, buffer.length);
			}
		} catch (NumberFormatException e) {
			Toast.makeText(this, "指令发送NumberFormatException", Toast.LENGTH_SHORT).show();
		} catch (NullPointerException e) {
			Toast.makeText(this, "指令发送NullPointerException", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "指令发送出现异常", Toast.LENGTH_SHORT).show();
		}
	}
	public void startXlinkLearning() {
		OneOrder oneOrder = new OneOrder("FFFFFFFFFFFF",BaseUtil.getMac(this).replace(":", ""), "01", BaseUtil.str2HexStr(""));
		byte[] buffer = DataUtil.SendHexData(oneOrder.getFullOrder());
		controlDevice(buffer);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		AddDeviceActivity.this.finish();
		this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	public void controlDevice(byte[] data) {
		// A negative return means the send call itself was rejected; the final outcome arrives
		// later in sendPideListner.
		int controlret = XlinkAgent.getInstance().sendPipeData(device.getXDevice(),data,sendPideListner);
		
		if (controlret < 0) {
			XLinkUtils.shortTips("调用发送pipe失败!" + controlret);
		}
	}
	SendPipeListener sendPideListner = new SendPipeListener() {
		
		@Override
		public void onSendLocalPipeData(XDevice device, int code) {
			// Code 0 is silent. Codes -100 and 5 each show a tip, and code 5 also removes this MAC
			// from UserManage's sub-devices for the app id. Every other code is only logged.
			if (code == 0) {
				return;
			}
			if (code == -100){
				XLinkUtils.shortTips("发送命令超时");
				return;
			}
			if(code == 5) {
				UserManage.getInstance().removeSubDevice(myApplication.getIns().getAppid(),
						device.getMacAddress());
				XLinkUtils.shortTips("控制设备失败,当前帐号未订阅此设备，请重新订阅");
			}
			else {
				Log.e(Tag, "pipe设备:" + device.getMacAddress() +" code:" + code);	
			}
		}
	};
	
}
