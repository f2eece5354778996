/*
 * Counts down about 30 seconds while the host restarts into AP mode, then opens
 * SocketConnActivity. A Handler that re-posts message 0 to itself every second drives the
 * countdown, and each tick adds 3 to the progress bar (30 ticks add 90). Both the back button and
 * onDestroy remove pending messages so the chain stops.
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

/***
 * 恢复AP模式界面：主机重启进入AP模式期间倒计时，然后进入AP配置
 */
public class RestoringAPModeActivity extends Activity {
	private TextView restoring_tips;
	private ProgressBar pg_restoring_tips;
	/**
	 * Ticks left. It is decremented before display, so the first text shows 29, and the 31st
	 * message, finding 0, makes the switch about 30 seconds after start.
	 */
	int mNegativeCount = 30;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_restoringfactory2);
		AppManager.getInstance().addActivity(this);
		restoring_tips = (TextView) findViewById(R.id.tv_restoring_tips2);
		pg_restoring_tips = (ProgressBar) findViewById(R.id.pg_restoring_tips2);
		findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Remove the pending tick first; otherwise it could still fire before onDestroy
				// and open SocketConnActivity after the user left.
				progressHandler.removeMessages(0);
				finish();
			}
		});
		// The first tick runs at once rather than after a second.
		progressHandler.sendEmptyMessage(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		myApplication.getIns().setCurrentActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		progressHandler.removeMessages(0);
		AppManager.getInstance().finishActivity(this);
	}

	Handler progressHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (mNegativeCount > 0) {
				pg_restoring_tips.incrementProgressBy(3);
				mNegativeCount--;
				restoring_tips.setText("正在恢复AP模式，请等待约" + mNegativeCount + "秒");
				progressHandler.sendEmptyMessageDelayed(0, 1000);
			} else {
				// Count reached zero: hand over to AP configuration and close this screen, so back
				// doesn't return to the countdown.
				startActivity(new Intent(RestoringAPModeActivity.this, SocketConnActivity.class));
				finish();
			}
		}
	};
}
