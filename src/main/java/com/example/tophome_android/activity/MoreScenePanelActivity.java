/*
 * Shows scene panel devices from the shared TabDeviceFragment.scenePanelData list in a ListView
 * and opens SceneSettingActivity when one of a row's four buttons is pressed. initData reads the
 * "device_mac" extra. An empty value lists every device, and any other value lists only devices
 * whose MAC equals it. Each button passes a fixed port, "00" to "03", plus that row's MAC.
 * onCreate must call initView before initData, because initData sets the adapter on the ListView
 * that initView looks up.
 */
package com.example.tophome_android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;

import com.example.tophome_android.R;
import com.example.tophome_android.adapter.AllScenePanelAdapter;
import com.example.tophome_android.adapter.AllScenePanelAdapter.btn1_OnClickListener;
import com.example.tophome_android.adapter.AllScenePanelAdapter.btn2_OnClickListener;
import com.example.tophome_android.adapter.AllScenePanelAdapter.btn3_OnClickListener;
import com.example.tophome_android.adapter.AllScenePanelAdapter.btn4_OnClickListener;
import com.example.tophome_android.base.AppManager;
import com.example.tophome_android.base.myApplication;
import com.example.tophome_android.bean.DeviceBean;
import com.example.tophome_android.fragment.TabDeviceFragment;

import java.util.ArrayList;
import java.util.List;

public class MoreScenePanelActivity extends Activity implements OnClickListener {

	private ImageButton btn_left;
	private ListView lv_scenepanel;

	/**
	 * Refers to the same list object held statically by TabDeviceFragment, as read when this
	 * activity is constructed; filtering below reads it but never adds to it.
	 */
	private List<DeviceBean> data = TabDeviceFragment.scenePanelData;
	/**
	 * Receives only the devices matching the requested MAC; it stays empty when no MAC filter is
	 * given.
	 */
	private List<DeviceBean> curdata = new ArrayList<>();
	private String mac;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_morescenepanel);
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
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getInstance().finishActivity(this);
	}

	public void initView() {
		btn_left = (ImageButton) findViewById(R.id.left);
		btn_left.setOnClickListener(this);

		lv_scenepanel = (ListView) findViewById(R.id.lv_scenepanel);
	}

	public void initData() {
		mac = getIntent().getStringExtra("device_mac");
		AllScenePanelAdapter allScenePanelAdapter;
		// An empty MAC means no filter. For example, if data holds three devices and two share the
		// given MAC, curdata gets those two and the list shows two rows.
		if(!mac.equals("")){
			for(DeviceBean device : data){
				if(device.getMac().equals(mac)){
					curdata.add(device);
				}
			}
			allScenePanelAdapter = new AllScenePanelAdapter(this, curdata);
		}else {
			allScenePanelAdapter = new AllScenePanelAdapter(this, data); 
		}
		lv_scenepanel.setAdapter(allScenePanelAdapter);
		// A final copy lets the anonymous listeners reach the adapter, so getItem(position)
		// resolves against whichever list, filtered or full, the adapter was built with.
		final AllScenePanelAdapter adapter = allScenePanelAdapter;
		allScenePanelAdapter.setListener1(new btn1_OnClickListener() {
			@Override
			public void onclick(int position) {
				// Button 1 maps to port "00", button 2 to "01", button 3 to "02" and button 4 to
				// "03". Pressing the third button on row 1 sends port "02" with row 1's MAC.
				String port = "00";
				String devicemac=adapter.getItem(position).getMac();
				startSceneSetting(port, devicemac);
			}
		});
		allScenePanelAdapter.setListener2(new btn2_OnClickListener() {
			@Override
			public void onclick(int position) {
				String port = "01";
				String devicemac=adapter.getItem(position).getMac();
				startSceneSetting(port, devicemac);
			}
		});
		allScenePanelAdapter.setListener3(new btn3_OnClickListener() {
			@Override
			public void onclick(int position) {
				String port = "02";
				String devicemac=adapter.getItem(position).getMac();
				startSceneSetting(port, devicemac);
			}
		});
		allScenePanelAdapter.setListener4(new btn4_OnClickListener() {
			@Override
			public void onclick(int position) {
				String port = "03";
				String devicemac=adapter.getItem(position).getMac();
				startSceneSetting(port, devicemac);
			}
		});
		allScenePanelAdapter.notifyDataSetChanged();
	}
	
	private void startSceneSetting(String port,String devicemac) {
		// The port and MAC travel as the string extras "scene_panel_port" and "scene_panel_mac".
		Intent intent = new Intent(this,SceneSettingActivity.class);
		intent.putExtra("scene_panel_port", port);
		intent.putExtra("scene_panel_mac", devicemac);
	    startActivity(intent);
	}

	public void toSceneSettingActivity() {
		
	}

	public void initListener() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			onBackPressed();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// Runs after finish so the closing screen uses the slide-in-left and slide-out-right
		// animations.
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

}
