/*
 * Confirmation screen after a successful configuration, whose single layout button sends the user
 * to MainActivity in local (NOTREMOTECONN) mode. initView must run before initData, which attaches
 * the click handler. AppManager registration and removal are paired across onCreate and onDestroy.
 */
package com.example.tophome_android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RelativeLayout;

import com.example.tophome_android.R;
import com.example.tophome_android.base.AppManager;
import com.example.tophome_android.base.ControlType;
import com.example.tophome_android.base.myApplication;

public class APConfigureSuccessActivity extends Activity {
	private RelativeLayout rl_btnsure;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_configure_success2);
		AppManager.getInstance().addActivity(this);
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
	protected void onDestroy(){
		super.onDestroy();
		AppManager.getInstance().finishActivity(this);
	}

	private void initListener() {

	}

	private void initData() {
		
		rl_btnsure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent =new Intent(APConfigureSuccessActivity.this,MainActivity.class);
				// MainActivity reads the connection type from this extra. Unlike the failure
				// screen, this handler does not call finish, so this screen stays on the back
				// stack.
				intent.putExtra(ControlType.CONNTYPE, ControlType.NOTREMOTECONN);
				APConfigureSuccessActivity.this.startActivity(intent);
			}
		});
	}

	private void initView() {
		rl_btnsure = (RelativeLayout)findViewById(R.id.rl_btn_sure2);

	}
	

}
