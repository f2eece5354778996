/*
 * Hosts three fragment tabs (device, scene and more) in a FragmentTabHost driven by a bottom
 * RadioGroup. It also publishes connection state through static fields that other screens read,
 * such as conntype and device, which EditDevicePassActivity uses. onCreate runs initView, which
 * reads the intent, builds the tabs and finds the buttons, then initData, which checks the button
 * for the current tab. Pressing back twice within 3 seconds stops XlinkAgent and exits the app.
 * onDestroy frees the Wi-Fi module manager.
 */
package com.example.tophome_android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.Toast;

import com.example.tophome_android.R;
import com.example.tophome_android.base.AppManager;
import com.example.tophome_android.base.ControlType;
import com.example.tophome_android.base.myApplication;
import com.example.tophome_android.bean.DeviceBean;
import com.example.tophome_android.fragment.TabDeviceFragment;
import com.example.tophome_android.fragment.TabMoreFragment;
import com.example.tophome_android.fragment.TabSceneFragment;
import com.example.tophome_android.xlink.bean.Device;
import com.velrivik.wificontrol.WifiModuleManager;

import io.xlink.wifi.sdk.XlinkAgent;

public class MainActivity extends FragmentActivity implements
		RadioGroup.OnCheckedChangeListener {

	/**
	 * Static, so every screen sees the mode chosen when this activity was last created; initView
	 * overwrites it from the intent extra.
	 */
	public static int conntype = ControlType.NOTREMOTECONN;
	
	
	private RadioGroup rg;

	public static final String TAG_DEVICE = "DEVICE";// 设备

	public static final String TAG_MORE = "MORE";// 更多

	public static final String TAG_SCENE = "SCENE";// 情景

	/**
	 * Static views are reassigned by each onCreate, so they always refer to the most recently
	 * created instance's layout.
	 */
	public static FragmentTabHost tabHost;

	private TabDeviceFragment tabDeviceFragment = new TabDeviceFragment();
	private TabSceneFragment tabSceneFragment = new TabSceneFragment();

	public static Device device;

	public static RadioButton radiobtn1;
	public static RadioButton radiobtn2;
	public static RadioButton radiobtn3;

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题
		setContentView(R.layout.activity_main);
		AppManager.getInstance().addActivity(this);

		initView();
		initData();
		
		
	}
	
	private void initTabHost() {

		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// Tab content fragments are placed into the R.id.main_realcontent container.
		tabHost.setup(this, getSupportFragmentManager(), R.id.main_realcontent);

		TabHost.TabSpec tabSpec_device = builtTabSpec(TAG_DEVICE, R.string.device);
		tabHost.addTab(tabSpec_device, TabDeviceFragment.class, null);

		TabHost.TabSpec tabSpec_scene = builtTabSpec(TAG_SCENE, R.string.scene);
		tabHost.addTab(tabSpec_scene, TabSceneFragment.class, null);

		TabHost.TabSpec tabSpec_more = builtTabSpec(TAG_MORE, R.string.more);
		tabHost.addTab(tabSpec_more, TabMoreFragment.class, null);

		// The device tab is selected here so that initData, which reads the current tag, checks
		// radio_button0.
		tabHost.setCurrentTabByTag(TAG_DEVICE);

	}

	private TabHost.TabSpec builtTabSpec(String tag, int sid) {
		TabHost.TabSpec tabspec = tabHost.newTabSpec(tag).setIndicator(getString(sid));
		return tabspec;
	}
	
	private DeviceBean deviceBean;
	private boolean isExit = false;

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		// radio_button0 maps to TAG_DEVICE, radio_button1 to TAG_SCENE and radio_button2 to
		// TAG_MORE. The pressed button gets tab_textcolor_normal and the other two get
		// tab_textcolor_selected.
		case R.id.radio_button0:
			tabHost.setCurrentTabByTag(TAG_DEVICE);
			radiobtn1.setTextColor(getResources().getColor(
					R.color.tab_textcolor_normal));
			radiobtn2.setTextColor(getResources().getColor(
					R.color.tab_textcolor_selected));
			radiobtn3.setTextColor(getResources().getColor(
					R.color.tab_textcolor_selected));
			break;

		case R.id.radio_button1:
			tabHost.setCurrentTabByTag(TAG_SCENE);
			radiobtn1.setTextColor(getResources().getColor(
					R.color.tab_textcolor_selected));
			radiobtn2.setTextColor(getResources().getColor(
					R.color.tab_textcolor_normal));
			radiobtn3.setTextColor(getResources().getColor(
					R.color.tab_textcolor_selected));
			break;

		case R.id.radio_button2:
			tabHost.setCurrentTabByTag(TAG_MORE);
			radiobtn1.setTextColor(getResources().getColor(
					R.color.tab_textcolor_selected));
			radiobtn2.setTextColor(getResources().getColor(
					R.color.tab_textcolor_selected));
			radiobtn3.setTextColor(getResources().getColor(
					R.color.tab_textcolor_normal));
			break;
		}
	}

	/** 读取连接方式，初始化Tab与底部按钮 */
	public void initView() {
		Intent intent = getIntent();
		// A missing extra means NOTREMOTECONN. device is read only in remote mode; otherwise the
		// static keeps whatever value it held before.
		conntype = intent.getIntExtra(ControlType.CONNTYPE, ControlType.NOTREMOTECONN);
		if(conntype == ControlType.REMOTECONN ){
			device = (Device) intent.getSerializableExtra("device");
		}
		
		// Must run before initData, which calls tabHost.getCurrentTabTag and would find a null
		// tabHost otherwise.
		initTabHost();

		rg = (RadioGroup) findViewById(R.id.main_tab);
		rg.setOnCheckedChangeListener(this);

		// Assigned before initData runs; the setChecked calls there fire onCheckedChanged, which
		// sets text colours on all three buttons.
		radiobtn1 = ((RadioButton) findViewById(R.id.radio_button0));
		radiobtn2 = ((RadioButton) findViewById(R.id.radio_button1));
		radiobtn3 = ((RadioButton) findViewById(R.id.radio_button2));

	}

	public void initData() {

		if (tabHost.getCurrentTabTag().equals(TAG_DEVICE)) {
			// Checking radio_button0 triggers onCheckedChanged, which selects the device tab again
			// and sets the initial colours.
			radiobtn1.setChecked(true);
			radiobtn2.setChecked(false);
			radiobtn3.setChecked(false);

		} else if (tabHost.getCurrentTabTag().equals(TAG_SCENE)) {
			radiobtn1.setChecked(false);
			radiobtn2.setChecked(true);
			radiobtn3.setChecked(false);

		} else {
			radiobtn1.setChecked(false);
			radiobtn2.setChecked(false);
			radiobtn3.setChecked(true);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// The back key is always consumed here; every other key goes to the default handling.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			exit();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	public void exit() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(MainActivity.this, "\u518d\u6309\u4e00\u6b21\u8fd4\u56de\u952e\u9000\u51fa",
					Toast.LENGTH_SHORT).show();
			// The first press arms isExit for 3000 ms. A second press inside that window takes the
			// else branch; after it expires, the next press only shows the tip again.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					isExit = false;
				}
			}, 3000);
		} else {
			// Stops the XlinkAgent before AppExit.
			XlinkAgent.getInstance().stop();

			AppManager.getInstance().AppExit(MainActivity.this);
		}
	}
	
	@Override
	protected void onResume() {
		myApplication.getIns().setCurrentActivity(this);
		super.onResume();
		// size is the last index of numberlist; for an empty list it is -1 and the status query is
		// skipped.
		int size = StartActivity.numberlist.size()-1;
		if(size >= 0) {
			int number = StartActivity.numberlist.get(size);
			// 查询最后一个模块的连接状态
			WifiModuleManager.getinstance().GetWifiModule(number).ConnectOrNot();
		}

	}

	@Override
	protected void onDestroy() {
		// Removes this activity from AppManager, then frees the module manager held by
		// StartActivity. EditDevicePassActivity.setPass sends through that same manager.
		super.onDestroy();
		AppManager.getInstance().finishActivity(this);
		//WiFi module Free
		StartActivity.wifiModuleManager.Free();
	}

}
