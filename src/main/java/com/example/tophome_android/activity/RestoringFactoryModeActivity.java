/*
 * Runs the factory reset screen. On creation it starts a 30-step, one-second countdown that fills
 * a progress bar, and immediately sends order "39" to every module in StartActivity.numberlist.
 * The receive callbacks installed here only convert incoming packets to hex and log them, so the
 * countdown is not tied to any reply. When the count reaches zero, a toast is shown and
 * AppManager.AppExit is called with this activity.
 */
package com.example.tophome_android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tophome_android.R;
import com.example.tophome_android.base.AppManager;
import com.example.tophome_android.base.myApplication;
import com.example.tophome_android.bean.OneOrder;
import com.example.tophome_android.util.BaseUtil;
import com.example.tophome_android.util.DataUtil;
import com.example.tophome_android.util.LogHelper;
import com.velrivik.wificontrol.ModuleCallback;
import com.velrivik.wificontrol.WifiModule;
import com.velrivik.wificontrol.WifiModuleManager;

/***
 * 恢复出厂设置界面
 */
public class RestoringFactoryModeActivity extends Activity {
	private TextView restoring_tips;
	private ProgressBar pg_restoring_tips;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_restoringfactory);
		AppManager.getInstance().addActivity(this);
		// initView must run before initListener, because the countdown messages update the views
		// it looks up.
		initView();
		initData();
		initListener();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		myApplication.getIns().setCurrentActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dropping queued ticks stops the self-rescheduling countdown, so no delayed message
		// touches the views or calls AppExit after this screen is destroyed.
		progressHandler.removeCallbacksAndMessages(null);
		AppManager.getInstance().finishActivity(this);
	}

	private void initView() {
		restoring_tips = (TextView) findViewById(R.id.tv_restoring_tips);
		pg_restoring_tips = (ProgressBar) findViewById(R.id.pg_restoring_tips);
	}

	/**
	 * Each tick adds 3 to the progress bar and decrements the counter. The first tick shows 29
	 * seconds, and after 30 ticks (30 × 3 = 90 progress) the else branch runs.
	 */
	int mNegativeCount = 30;
	Handler progressHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (mNegativeCount > 0) {
					pg_restoring_tips.incrementProgressBy(3);
					mNegativeCount--;
					String text = "正在进行恢复出厂设置，请等待约" + mNegativeCount + "秒";
					restoring_tips.setText(text);
					// Schedules the next tick one second later. The chain ends only when the count
					// reaches zero or onDestroy clears the queue.
					progressHandler.sendEmptyMessageDelayed(0, 1000);
				} else {
					Toast.makeText(RestoringFactoryModeActivity.this, "重启",Toast.LENGTH_SHORT).show();
					AppManager.getInstance().AppExit(RestoringFactoryModeActivity.this);
					new Thread() {
						@Override
						public void run() {
							try {
								sleep(3000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}.start();
				}
				break;
			}
		}
	};

	private void initData() {
		for (int i = 0; i < StartActivity.numberlist.size(); i++) {

			// Unlike MoreSettingActivity, these callbacks do not parse packets, so replies during
			// the reset have no effect on the screen.
			WifiModuleManager.getinstance().GetWifiModule(StartActivity.numberlist.get(i)).SetModuleCallback(new ModuleCallback() {
				@Override
				public void RcvDataNotify(WifiModule receiver, byte[] buffer) {
					System.out.println("receiver=================>" + receiver);
					String data = BaseUtil.byte2HexStr(buffer).replace(" ", "").toUpperCase();
					LogHelper.i("data==========================" + data);
				}
			});
		}
	}

	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 111:
				Intent intent = new Intent(RestoringFactoryModeActivity.this,StartActivity.class);
				startActivity(intent);
				finish();
				break;
			}
		};
	};

	private void initListener(){
		// The first tick is only queued here and runs after onCreate returns, so the reset order
		// below is sent before the countdown text first changes.
		progressHandler.sendEmptyMessage(0);
		// The destination and device MAC are both BaseUtil.getMac with colons removed, the order
		// is "39" and the content is empty. A send failure shows a toast, but the countdown
		// already queued still runs to its end.
		RestoringFactory(BaseUtil.getMac(RestoringFactoryModeActivity.this).replace(":", ""),BaseUtil.getMac(RestoringFactoryModeActivity.this).replace(":", ""),"39", "");
	}
	
	// 发送恢复出厂设置指令
	public void RestoringFactory(String des, String devicemac, String orderInstr, String content) {
		OneOrder oneOrder;
		try {
			oneOrder = new OneOrder(des, devicemac, orderInstr, content);
			byte[] buffer = DataUtil.SendHexData(oneOrder.getFullOrder());
			for (int i = 0; i < StartActivity.numberlist.size(); i++) {
				Log.i("test", "SocketConnActivity.modleNumber==" + String.valueOf(StartActivity.numberlist.get(i)));
				StartActivity.wifiModuleManager.GetWifiModule(StartActivity.numberlist.get(i)).SendBytes(buffer, 0,buffer.length);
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

}
