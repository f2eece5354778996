/*
 * Lets the user choose devices and per-port on/off states for a scene, then hands the choice back
 * to the calling screen. onCreate runs initView, initData and initListener in that order. initView
 * copies the shared device list from TabDeviceFragment.switchOrHostDataOrSwitchPanel into two
 * lists. initData reads the "EDIT_SCENE_TYPE" extra and either clears every port's state ("add")
 * or restores the states passed in "EDIT_SCENE" ("edit"). The right button serializes the
 * adapter's data and returns it as the "list" extra with RESULT_OK.
 */
package com.example.tophome_android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.example.tophome_android.R;
import com.example.tophome_android.adapter.SceneAddDeviceAdapter;
import com.example.tophome_android.base.AppManager;
import com.example.tophome_android.base.myApplication;
import com.example.tophome_android.bean.DeviceBean;
import com.example.tophome_android.fragment.TabDeviceFragment;
import com.example.tophome_android.util.BaseUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 为情景选择设备的界面类
 */

public class DeviceselectActivity extends Activity implements View.OnClickListener {

	// UI Objects
	private ImageButton									btn_left;
	private TextView									tv_sure;
	private ListView									lv_device;
	private SceneAddDeviceAdapter				sceneAddDeviceAdapter;

	/**
	 * Filled from the adapter only in toResultBack, just before it is serialized.
	 */
	private ArrayList<DeviceBean>	selecteddata;	

	/**
	 * Adapter source in edit mode; adddata is the source in add mode.
	 */
	private List<DeviceBean>								adddata_tmp=new ArrayList<DeviceBean>();
	/**
	 * Devices of the scene being edited, read from the "EDIT_SCENE" extra; stays null in add mode.
	 */
	private List<DeviceBean>		editDevices;
	private List<DeviceBean>				adddata=new ArrayList<DeviceBean>();
	
	/**
	 * Must be "add" or "edit": initData calls equals on it, and only those two values create the
	 * adapter that notifyDataSetChanged needs.
	 */
	private String										type;

	/** Called when the activity is first created. */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_scenedevice_select);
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

	/**
	 * Initialization view.
	 */
	public void initView() {
	
		btn_left = (ImageButton) findViewById(R.id.left);
		btn_left.setOnClickListener(this);
		tv_sure = (TextView) findViewById(R.id.right);
		tv_sure.setOnClickListener(this);
		
		lv_device = (ListView) findViewById(R.id.scene_add_device_list);
	
		// Both lists receive the same DeviceBean references as the shared source list, so the
		// setters in initData also change the beans other screens see.
		for (DeviceBean deviceBean : TabDeviceFragment.switchOrHostDataOrSwitchPanel) {	//把数据源作为一个参考， 单独拿出来。
			adddata.add(deviceBean);
			adddata_tmp.add(deviceBean);
		}
	}

	/**
	 * Initialization data.
	 */
	public void initData() {

		Intent intent = getIntent();
		
		type = intent.getStringExtra("EDIT_SCENE_TYPE");

		if (type.equals("add")) {
		} else if (type.equals("edit")) {
			editDevices = (List<DeviceBean>) intent.getSerializableExtra("EDIT_SCENE");
		}
		
		if (type.equals("add")) {
			sceneAddDeviceAdapter = new SceneAddDeviceAdapter(this, adddata);	//adddata 交给适配器
			lv_device.setAdapter(sceneAddDeviceAdapter);
		
			// Clears selection and on-state per port count; a one-port bean only has its on flag
			// cleared, and beans with other port counts are left as they are.
			for (int i = 0; i < adddata.size(); i++) {
				
				
				if (adddata.get(i).getPortCount() == 1) {	//一路插座
					adddata.get(i).setOpen(false);
				} else if (adddata.get(i).getPortCount() == 2) {	//二路插座
					adddata.get(i).setIsportselect(false);
					adddata.get(i).setOpen(false);
					adddata.get(i).setIsportselect2(false);
					adddata.get(i).setOpen2(false);
				} else if (adddata.get(i).getPortCount() == 3) { //三路
					adddata.get(i).setIsportselect(false);
					adddata.get(i).setOpen(false);
					adddata.get(i).setIsportselect2(false);
					adddata.get(i).setOpen2(false);
					adddata.get(i).setIsportselect3(false);
					adddata.get(i).setOpen3(false);
				}
			}
		} else if (type.equals("edit")) {
			
			sceneAddDeviceAdapter = new SceneAddDeviceAdapter(this, adddata_tmp);
			lv_device.setAdapter(sceneAddDeviceAdapter);
			// Matches edit devices to source rows by MAC; an edit device with no matching MAC is
			// dropped, and a matched row is marked selected in the adapter.
			for (int i = 0; i < editDevices.size(); i++) {	//需要编辑的数据
				for (int j = 0; j < adddata_tmp.size(); j++) {	//源数据

					if (adddata_tmp.get(j).getMac().equals(editDevices.get(i).getMac())) {
						sceneAddDeviceAdapter.setIsSelected(j);	//设置条目选中
						if (editDevices.get(i).getPortCount() == 1) {
							if (editDevices.get(i).isOpen()) {
								adddata_tmp.get(j).setOpen(true);
							} else {
								adddata_tmp.get(j).setOpen(false);
							}
						} else if (editDevices.get(i).getPortCount() == 2) {
							if (editDevices.get(i).isIsportselect()) {
								adddata_tmp.get(j).setIsportselect(true);
								if (editDevices.get(i).isOpen()) {
									adddata_tmp.get(j).setOpen(true);
								} else {
									adddata_tmp.get(j).setOpen(false);
								}
							} else {
								adddata_tmp.get(j).setIsportselect(false);
								adddata_tmp.get(j).setOpen(false);
							}

							if (editDevices.get(i).isIsportselect2()) {
								adddata_tmp.get(j).setIsportselect2(true);
								if (editDevices.get(i).isOpen2()) {
									adddata_tmp.get(j).setOpen2(true);
								} else {
									adddata_tmp.get(j).setOpen2(false);
								}
							} else {
								adddata_tmp.get(j).setIsportselect2(false);
								adddata_tmp.get(j).setOpen2(false);
							}
						} else if (editDevices.get(i).getPortCount() == 3) {
							if (editDevices.get(i).isIsportselect()) {
								adddata_tmp.get(j).setIsportselect(true);
								if (editDevices.get(i).isOpen()) {
									adddata_tmp.get(j).setOpen(true);
								} else {
									adddata_tmp.get(j).setOpen(false);
								}
							} else {
								adddata_tmp.get(j).setIsportselect(false);
								adddata_tmp.get(j).setOpen(false);
							}

							if (editDevices.get(i).isIsportselect2()) {
								adddata_tmp.get(j).setIsportselect2(true);
								if (editDevices.get(i).isOpen2()) {
									adddata_tmp.get(j).setOpen2(true);
								} else {
									adddata_tmp.get(j).setOpen2(false);
								}
							} else {
								adddata_tmp.get(j).setIsportselect2(false);
								adddata_tmp.get(j).setOpen2(false);
							}

							if (editDevices.get(i).isIsportselect3()) {
								adddata_tmp.get(j).setIsportselect3(true);
								if (editDevices.get(i).isOpen3()) {
									adddata_tmp.get(j).setOpen3(true);
								} else {
									adddata_tmp.get(j).setOpen3(false);
								}
							} else {
								adddata_tmp.get(j).setIsportselect3(false);
								adddata_tmp.get(j).setOpen3(false);
							}
						}
					}
				}
			}
		}

		// The adapter was attached before the loops changed the beans, so the list must be redrawn
		// here.
		sceneAddDeviceAdapter.notifyDataSetChanged();

	}

	/**
	 * Initialization listener.
	 */
	public void initListener() {
		

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			onBackPressed();
			break;

		case R.id.right:
			toResultBack();
			break;

		default:
			break;
		}

	}

	/**
	 * If SceneList2String throws IOException, an empty string is still returned with RESULT_OK.
	 */
	public void toResultBack() {
		selecteddata = sceneAddDeviceAdapter.getData();
		
		String listToString="";
		try {
			listToString = BaseUtil.SceneList2String(selecteddata);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		Intent intent = new Intent();
		intent.putExtra("list", listToString);
		setResult(RESULT_OK, intent);
		
		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	@Override
	public void onBackPressed() {
		
		// super.onBackPressed already finishes the activity; the extra finish is harmless, and the
		// slide animation is applied afterwards.
		super.onBackPressed();
		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

}
