/*
 * Drives Wi-Fi provisioning of the host. It searches for a module, adds the first address found,
 * sends that module a command "25" frame with the SSID and password from the intent, and waits for
 * a "26" reply. Search and add results come through the shared wifiModuleManager callback (act 40
 * gives an address, act 41 the added module). Every outcome funnels into one Handler: message 0
 * opens the success screen, while failure 1 and the 60-second timeout 2 open the failure screen.
 * The done flag lets only the first outcome act.
 */
package com.example.tophome_android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.tophome_android.R;
import com.example.tophome_android.base.AppManager;
import com.example.tophome_android.base.myApplication;
import com.example.tophome_android.bean.OneOrder;
import com.example.tophome_android.util.BaseUtil;
import com.example.tophome_android.util.DataUtil;
import com.example.tophome_android.util.LogHelper;
import com.velrivik.wificontrol.ActResultCallback;
import com.velrivik.wificontrol.ActResultData;
import com.velrivik.wificontrol.ModuleCallback;
import com.velrivik.wificontrol.WifiModule;

/***
 * 配置中：找到并添加主机的模组，把SSID和密码("25")交给主机，按主机的回复("26")进入成功或失败界面
 */
public class WifiConfiguringActivity extends Activity {
	private TextView tv_config_tips;
	private ProgressBar pg_config_tips;
	private String ssid;
	private String password;
	/**
	 * Set by the back button or by the first handled outcome. Once true, the handler ignores every
	 * message, so a late reply or the timeout can't open a result screen.
	 */
	private boolean done = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_configuring);
		AppManager.getInstance().addActivity(this);
		ssid = getIntent().getStringExtra("SSID");
		password = getIntent().getStringExtra("PASSWORD");
		tv_config_tips = (TextView) findViewById(R.id.tv_config_tips);
		pg_config_tips = (ProgressBar) findViewById(R.id.pg_config_tips);
		findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				done = true;
				finish();
			}
		});
		tv_config_tips.setText("正在搜索主机...");
		pg_config_tips.setProgress(10);
		// Init is called only while StartActivity.initFlag is false, and the flag is then set so
		// later visits skip it.
		if (!StartActivity.initFlag) {
			StartActivity.wifiModuleManager.Init();
			StartActivity.initFlag = true;
		}
		// Register this screen's callback before searching, so the act 40 result reaches it.
		StartActivity.wifiModuleManager.SetExecuteResultNotify(actResultCallback);
		StartActivity.wifiModuleManager.SearchModule(500);
		// 60秒内主机未回复即失败
		handler.sendEmptyMessageDelayed(2, 60000);
	}

	@Override
	protected void onResume() {
		super.onResume();
		myApplication.getIns().setCurrentActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drop the pending 60-second timeout so it can't open the failure screen after this screen
		// is gone.
		handler.removeMessages(2);
		AppManager.getInstance().finishActivity(this);
	}

	ActResultCallback actResultCallback = new ActResultCallback() {
		@Override
		public void ActResultNotify(ActResultData resultData) {
			// On result 1 only the first comma-separated entry is used; result 0 is ignored,
			// leaving the timeout to decide, and any other result fails.
			if (resultData.getActName() == 40) {
				if (resultData.getActResult() == 1) {
					// Example: info "H:8080,X" yields host H and port 8080. The port is cast to
					// char, which holds 0 to 65535. A malformed entry throws here.
					String ipAndPort = resultData.getResultInfo().split(",")[0];
					tv_config_tips.setText("正在连接主机...");
					pg_config_tips.setProgress(40);
					StartActivity.wifiModuleManager.AddModule(ipAndPort.split(":")[0],
							(char) Integer.parseInt(ipAndPort.split(":")[1]), 3000);
				} else if (resultData.getActResult() != 0) {
					handler.sendEmptyMessage(1);
				}
			} else if (resultData.getActName() == 41) {
				// On success the module's number becomes the only entry of
				// StartActivity.numberlist and the Wi-Fi frame is sent; any other result fails.
				if (resultData.getActResult() == 1) {
					int number = resultData.getWifiModule().GetNumber();
					StartActivity.numberlist.clear();
					StartActivity.numberlist.add(number);
					sendWifi(resultData.getWifiModule());
				} else {
					handler.sendEmptyMessage(1);
				}
			}
		}
	};

	/** "25": SSID长度 + SSID + 加密方式 + 附加加密方式 + 密码长度 + 密码；无密码时为 "00" + "0000" */
	private void sendWifi(WifiModule module) {
		// Attach the reply listener before sending, so an immediate reply isn't missed.
		module.SetModuleCallback(new ModuleCallback() {
			@Override
			public void RcvDataNotify(WifiModule receiver, byte[] buffer) {
				// Spaces are removed, leaving two uppercase hex characters per byte.
				String data = BaseUtil.byte2HexStr(buffer).replace(" ", "").toUpperCase();
				LogHelper.i("WifiConfiguring", data);
				// Hex offset 32 is byte 16, where the command is read; other frames are ignored. A
				// "26" frame is a success when anything lies between the command and the final
				// byte, and a failure when nothing does. Example: a 19-byte reply is 38
				// characters, so substring(34, 36) is one byte and gives success, while an 18-byte
				// reply gives failure.
				if (data.length() >= 36 && data.substring(32, 34).equals("26")) {
					handler.sendEmptyMessage(data.substring(34, data.length() - 2).length() > 0 ? 0 : 1);
				}
			}
		});
		// The SSID as UTF-8 hex; its byte count is half the hex length.
		String ssidHex = BaseUtil.str2HexStr(ssid);
		String content;
		if (BaseUtil.isNull(password)) {
			// Example: SSID "home" is 686F6D65, so 8 hex characters give the length "04".
			// onecodeString only pads, so the field stays two digits only up to 255 bytes.
			content = BaseUtil.onecodeString(Integer.toHexString(ssidHex.length() / 2)) + ssidHex + "00" + "0000";
		} else {
			String passHex = BaseUtil.str2HexStr(password);
			// With a password the two fields are "01" and "00", followed by the password's byte
			// length and its hex.
			content = BaseUtil.onecodeString(Integer.toHexString(ssidHex.length() / 2)) + ssidHex + "01" + "00"
					+ BaseUtil.onecodeString(Integer.toHexString(passHex.length() / 2)) + passHex;
		}
		// The phone's MAC without colons, 12 hex characters, is the sender; the target is the
		// all-ones FFFFFFFFFFFF.
		String mac = BaseUtil.getMac(this).replace(":", "");
		// getFullOrder's hex frame is turned into raw bytes for SendBytes.
		byte[] buffer = DataUtil.SendHexData(new OneOrder("FFFFFFFFFFFF", mac, "25", content).getFullOrder());
		tv_config_tips.setText("正在配置主机网络...");
		pg_config_tips.setProgress(70);
		// A negative return from SendBytes is treated as a send failure.
		if (module.SendBytes(buffer, 0, buffer.length) < 0) {
			handler.sendEmptyMessage(1);
		}
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Success, failure and timeout can all arrive, but only the first opens a result
			// screen.
			if (done) {
				return;
			}
			done = true;
			handler.removeMessages(2);
			// what 0 is success; 1 (failure) and 2 (timeout) both lead to the failure screen.
			Class<?> next = msg.what == 0 ? WifiConfigureSuccessActivity.class : WifiConfigureFailActivity.class;
			startActivity(new Intent(WifiConfiguringActivity.this, next));
			finish();
		}
	};
}
