/*
 * Shown after a configuration attempt fails, offering three ways out through image buttons.
 * onCreate inflates the layout and registers the activity with AppManager. initView then looks up
 * the buttons, and initData attaches their click handlers, so initData relies on initView having
 * run first. The first button returns to MainActivity in local (NOTREMOTECONN) mode and the third
 * restarts at SocketConnActivity. Both of those finish this screen, while the help button leaves
 * it on the back stack.
 */
package com.example.tophome_android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;

import com.example.tophome_android.R;
import com.example.tophome_android.base.AppManager;
import com.example.tophome_android.base.ControlType;
import com.example.tophome_android.base.myApplication;

public class APConfigureFailActivity extends Activity {
	private ImageButton btn_failfangqi,btn_failhelp,btn_failchongxinpeizhi;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_configure_fail2);
		// Paired with finishActivity in onDestroy, so AppManager holds this instance only while it
		// is alive.
		AppManager.getInstance().addActivity(this);
		initView();
		initData();
		initListener();
	}
	@Override
    protected void onResume() {
      super.onResume();
      // Marks this screen as the application's current activity each time it returns to the
      // foreground.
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
		btn_failfangqi.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(APConfigureFailActivity.this,MainActivity.class);
				intent.putExtra(ControlType.CONNTYPE, ControlType.NOTREMOTECONN);
				APConfigureFailActivity.this.startActivity(intent);
				APConfigureFailActivity.this.finish();
			}
		});
		
		btn_failhelp.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(APConfigureFailActivity.this,MoreHelpActivity.class));
			}
		});
		btn_failchongxinpeizhi.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent =new Intent(APConfigureFailActivity.this,SocketConnActivity.class);
				APConfigureFailActivity.this.startActivity(intent);
				APConfigureFailActivity.this.finish();
			}
		});
	}

	private void initView() {
		btn_failfangqi = (ImageButton)findViewById(R.id.fail_fangqi2);
		btn_failhelp = (ImageButton)findViewById(R.id.fail_help2);
		btn_failchongxinpeizhi = (ImageButton)findViewById(R.id.fail_chongxinpeizhi2);
	}

}
