/*
 * Shows the control screen for one device and sends its switch commands over one of two paths,
 * picked on each click by MainActivity.conntype: local WifiModule sockets, writing the same bytes
 * to every module number in StartActivity.numberlist, or Xlink pipe data through controlDevice.
 * The intent extras name, mac, type and portcount decide which toggles are visible and which
 * command strings they send, and initData also asks once for the current state. Replies come back
 * either through the module callbacks or through the "recv-pipe" broadcast, and both are turned
 * into hex text for parsedData. parsedData checks the frame length and passes order and content to
 * receiveData, which stores up to three status bytes in fields and posts message 0 so the handler
 * sets the toggles on the main thread. The receiver is registered in initView and unregistered in
 * onDestroy, so the two must stay paired.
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
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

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

/**
 * Handles clicks only for the title bar and the four timing buttons; each toggle gets its own
 * anonymous listener in initData or initListener.
 */
public class DeviceDetailActivity extends Activity implements View.OnClickListener{
	private String Tag = "DeviceDetailActivity";
	private TextView tv_title, tv_defaultstatus;
	private ImageButton btn_left;
	private ToggleButton default_lightswitch,togbtn_deviceswitch,togbtn_deviceswitch2,togbtn_deviceswitch3,togbtn_deviceswitch4,
	togbtn_deviceswitch5;
	private TextView btn_right;
	private LinearLayout ll_normalview, ll_lightview;
	private RelativeLayout rl_normaldetailview, rl_twodetailview;
	/**
	 * The three status fields start as empty strings because the handler calls equals on them
	 * before any reply may have arrived; name, mac and type are replaced by intent values in
	 * initData.
	 */
	private String name = "", mac = "", type = "", defaultStatus = "", defaultStatus2 = "", defaultStatus3 = "";
	/**
	 * Both default to 0 when the extra is absent; picture is only passed on to the screens this
	 * one opens.
	 */
	private int portcount,picture;
	private Button btn_timeset,btn_timedelay,btn_timeset1,btn_timedelay1;
	/**
	 * Xlink target for controlDevice and the MAC the broadcast receiver filters on; it is read
	 * from MainActivity.device in initView and again in each onResume.
	 */
	Device device ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_device_detail);
		AppManager.getInstance().addActivity(this);
		// The order matters: initView must run first because initData and initListener use the
		// views it looks up.
		initView();
		initData();
		initListener();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registerReceiver in initView; since registration lasts until here, broadcasts
		// keep arriving while the screen is in the background.
		unregisterReceiver(mBroadcastReceiver);
		AppManager.getInstance().finishActivity(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Picks up whatever device MainActivity holds when the screen returns to the front.
		device =  MainActivity.device;
		myApplication.getIns().setCurrentActivity(this);
	}
	public void initView() {
		IntentFilter myIntentFilter = new IntentFilter();
		// Only these two actions are handled; onReceive acts on them only for the current device's
		// MAC.
		myIntentFilter.addAction("recv-pipe");
		myIntentFilter.addAction("offline");
		registerReceiver(mBroadcastReceiver, myIntentFilter);
		// Set here as well as in onResume so the field has a value from the moment the receiver is
		// registered.
		device = MainActivity.device;

		ll_normalview = (LinearLayout) findViewById(R.id.ll_normalview);
		ll_lightview = (LinearLayout) findViewById(R.id.ll_lightview);
		btn_left = (ImageButton) findViewById(R.id.left);
		btn_left.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.title_text);
		btn_right = (TextView) findViewById(R.id.right);
		btn_right.setOnClickListener(this);

		togbtn_deviceswitch = (ToggleButton) findViewById(R.id.device_detail_switch);
		togbtn_deviceswitch2 = (ToggleButton) findViewById(R.id.device_detail_switch2);
		togbtn_deviceswitch3 = (ToggleButton) findViewById(R.id.device_detail_switch3);
		tv_defaultstatus = (TextView) findViewById(R.id.tv_defaultstatus);
		default_lightswitch = (ToggleButton) findViewById(R.id.default_lightswitch); 
		rl_normaldetailview = (RelativeLayout) findViewById(R.id.normal_detailview);
		rl_twodetailview = (RelativeLayout) findViewById(R.id.two_detailview);

		togbtn_deviceswitch4 = (ToggleButton) findViewById(R.id.device_detail_switch4);
		togbtn_deviceswitch5 = (ToggleButton) findViewById(R.id.device_detail_switch5);
		btn_timeset = (Button) findViewById(R.id.device_timing);
		btn_timeset.setOnClickListener(this);
		btn_timedelay = (Button) findViewById(R.id.device_timedelay);
		btn_timedelay.setOnClickListener(this);
		btn_timeset1 = (Button) findViewById(R.id.device_timing1);
		btn_timeset1.setOnClickListener(this);
		btn_timedelay1 = (Button) findViewById(R.id.device_timedelay1);
		btn_timedelay1.setOnClickListener(this);
	}
	public void initData() {
		Intent intent = getIntent();
		name = intent.getStringExtra("device_name");
		mac = intent.getStringExtra("device_mac");
		type = intent.getStringExtra("device_type");
		portcount = intent.getIntExtra("device_portcount", 0);
		picture = intent.getIntExtra("device_picture", 0);
		// Installs a receive callback on every module in numberlist. Received bytes go
		// through the same parsedData as Xlink broadcasts.
		for(int i=0;i<StartActivity.numberlist.size();i++){
			// RcvDataNotify may run off the main thread; parsedData only writes fields and posts
			// to the handler, so the views are changed on the main thread.
			WifiModuleManager.getinstance().GetWifiModule(StartActivity.numberlist.get(i)).SetModuleCallback(new ModuleCallback() {

				@Override
				public void RcvDataNotify(WifiModule receiver, byte[] buffer) {
					System.out.println("receiver=================>"+receiver);
					// Spaces are removed and letters uppercased because parsedData slices the text
					// at fixed character positions.
					String data = BaseUtil.byte2HexStr(buffer).replace(" ","").toUpperCase();
					LogHelper.i("data=========================="+data);
					parsedData(data);
				}
			});
		}
		// The name goes on the first line in large type and the MAC on a second line in small
		// type.
		String title = "<big size = 18>" + name + "</big><br>"+
				"<small>" + mac + "</small>";
		tv_title.setText(Html.fromHtml(title));

		// Types 01, 07 and 08 use a single main switch with order "31": content "02" when checked
		// and "01" when unchecked.
		if (type.equals("01") || type.equals("07") || type.equals("08")){
			ll_normalview.setVisibility(View.VISIBLE);
			ll_lightview.setVisibility(View.GONE);
			rl_normaldetailview.setVisibility(View.VISIBLE);
			default_lightswitch.setVisibility(View.GONE);
			tv_defaultstatus.setVisibility(View.GONE);
			rl_twodetailview.setVisibility(View.GONE);
			togbtn_deviceswitch2.setVisibility(View.GONE);
			togbtn_deviceswitch3.setVisibility(View.GONE);
			togbtn_deviceswitch.setBackgroundResource(R.drawable.host_switch_onoff);
			togbtn_deviceswitch.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if(togbtn_deviceswitch.isChecked()){
						// If conntype equals neither value, the click sends nothing and the toggle
						// keeps its new checked state.
						if(MainActivity.conntype == ControlType.NOTREMOTECONN){
							// Each send puts the device MAC as destination and this phone's MAC,
							// with the colons removed, as source.
							open(mac,BaseUtil.getMac(DeviceDetailActivity.this).replace(":", ""), "31", "02");
						}else if(MainActivity.conntype == ControlType.REMOTECONN){
							openXlink(mac,BaseUtil.getMac(DeviceDetailActivity.this).replace(":", ""), "31", "02");
						}

					}else{
						if(MainActivity.conntype == ControlType.NOTREMOTECONN){
							close(mac,BaseUtil.getMac(DeviceDetailActivity.this).replace(":", ""), "31", "01");
						}else if(MainActivity.conntype == ControlType.REMOTECONN){
							closeXlink(mac,BaseUtil.getMac(DeviceDetailActivity.this).replace(":", ""), "31", "01");
						}

					}
				}
			});
			if(MainActivity.conntype == ControlType.NOTREMOTECONN){
				// Asks once for the current state with order "83"; the reply updates the toggles
				// through receiveData.
				getLightDefultStatus(mac,BaseUtil.getMac(this).replace(":", ""), "83", "");
			}else if(MainActivity.conntype == ControlType.REMOTECONN){
				getXlinkLightDefultStatus(mac,BaseUtil.getMac(this).replace(":", ""), "83", "");
			}
		}
		else if (type.equals("03") || type.equals("05") || type.equals("06")){
			ll_normalview.setVisibility(View.VISIBLE);
			ll_lightview.setVisibility(View.GONE);

			if (portcount == 3) { // 三孔面板
				rl_normaldetailview.setVisibility(View.VISIBLE);
				rl_twodetailview.setVisibility(View.GONE);
				togbtn_deviceswitch2.setVisibility(View.VISIBLE);
				togbtn_deviceswitch3.setVisibility(View.VISIBLE);
				default_lightswitch.setVisibility(View.GONE);
				tv_defaultstatus.setVisibility(View.GONE);

				ViewGroup.LayoutParams lp = togbtn_deviceswitch.getLayoutParams();
				ViewGroup.LayoutParams lp2 = togbtn_deviceswitch2.getLayoutParams();
				ViewGroup.LayoutParams lp3 = togbtn_deviceswitch3.getLayoutParams();
				// LayoutParams sizes are in pixels, so the three toggles become 200 by 200 pixel
				// squares whatever the screen density.
				lp.width = 200;
				lp.height = 200;
				lp2.width = 200;
				lp2.height = 200;
				lp3.width = 200;
				lp3.height = 200;
				togbtn_deviceswitch.setLayoutParams(lp);
				togbtn_deviceswitch2.setLayoutParams(lp2);
				togbtn_deviceswitch3.setLayoutParams(lp3);
				togbtn_deviceswitch.setBackgroundResource(R.drawable.switchpanel1_onoff);
				togbtn_deviceswitch2.setBackgroundResource(R.drawable.switchpanel2_onoff);
				togbtn_deviceswitch3.setBackgroundResource(R.drawable.switchpanel3_onoff);
				// Switch 2 sends "01E4" or "0100"; switch 3 sends "02E4" or "0200".
				togbtn_deviceswitch2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if(togbtn_deviceswitch2.isChecked()){
							if(MainActivity.conntype == ControlType.NOTREMOTECONN){
								open(mac,BaseUtil.getMac(DeviceDetailActivity.this).replace(":", ""), "06", "01E4");
							}else if(MainActivity.conntype == ControlType.REMOTECONN){
								openXlink(mac,BaseUtil.getMac(DeviceDetailActivity.this).replace(":", ""), "06", "01E4");
							}

						}else{
							if(MainActivity.conntype == ControlType.NOTREMOTECONN){
								close(mac,BaseUtil.getMac(DeviceDetailActivity.this).replace(":", ""), "06", "0100");
							}else if(MainActivity.conntype == ControlType.REMOTECONN){
								closeXlink(mac,BaseUtil.getMac(DeviceDetailActivity.this).replace(":", ""), "06", "0100");
							}
						}
					}
				});
				togbtn_deviceswitch3.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if(togbtn_deviceswitch3.isChecked()){
							if(MainActivity.conntype == ControlType.NOTREMOTECONN){
								open(mac,BaseUtil.getMac(DeviceDetailActivity.this).replace(":", ""), "06", "02E4");
							}else if(MainActivity.conntype == ControlType.REMOTECONN){
								openXlink(mac,BaseUtil.getMac(DeviceDetailActivity.this).replace(":", ""), "06", "02E4");
							}

						}else{
							if(MainActivity.conntype == ControlType.NOTREMOTECONN){
								close(mac,BaseUtil.getMac(DeviceDetailActivity.this).replace(":", ""), "06", "0200");
							}else if(MainActivity.conntype == ControlType.REMOTECONN){
								closeXlink(mac,BaseUtil.getMac(DeviceDetailActivity.this).replace(":", ""), "06", "0200");
							}
						}
					}
				});
			} else if (portcount == 2) { // 两孔面板
				// The two-port layout uses switches 4 and 5 in a separate view. Switch 4 sends the
				// same content as the main switch, and switch 5 the same as switch 2.
				rl_normaldetailview.setVisibility(View.GONE);
				rl_twodetailview.setVisibility(View.VISIBLE);
				ViewGroup.LayoutParams lp4 = togbtn_deviceswitch4.getLayoutParams();
				ViewGroup.LayoutParams lp5 = togbtn_deviceswitch5.getLayoutParams();
				lp4.width = 200;
				lp4.height = 200;
				lp5.width = 200;
				lp5.height = 200;

				togbtn_deviceswitch4.setLayoutParams(lp4);
				togbtn_deviceswitch5.setLayoutParams(lp5);
				togbtn_deviceswitch4.setBackgroundResource(R.drawable.switchpanel1_onoff);
				togbtn_deviceswitch5.setBackgroundResource(R.drawable.switchpanel2_onoff);
				togbtn_deviceswitch4.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if(togbtn_deviceswitch4.isChecked()){
							if(MainActivity.conntype == ControlType.NOTREMOTECONN){
								open(mac,BaseUtil.getMac(DeviceDetailActivity.this).replace(":", ""), "06", "00E4");
							}else if(MainActivity.conntype == ControlType.REMOTECONN){
								openXlink(mac,BaseUtil.getMac(DeviceDetailActivity.this).replace(":", ""), "06", "00E4");
							}

						}else{
							if(MainActivity.conntype == ControlType.NOTREMOTECONN){
								close(mac,BaseUtil.getMac(DeviceDetailActivity.this).replace(":", ""), "06", "0000");
							}else if(MainActivity.conntype == ControlType.REMOTECONN){
								closeXlink(mac,BaseUtil.getMac(DeviceDetailActivity.this).replace(":", ""), "06", "0000");
							}
						}
					}
				});
				togbtn_deviceswitch5.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if(togbtn_deviceswitch5.isChecked()){
							if(MainActivity.conntype == ControlType.NOTREMOTECONN){
								open(mac,BaseUtil.getMac(DeviceDetailActivity.this).replace(":", ""), "06", "01E4");
							}else if(MainActivity.conntype == ControlType.REMOTECONN){
								openXlink(mac,BaseUtil.getMac(DeviceDetailActivity.this).replace(":", ""), "06", "01E4");
							}

						}else{
							if(MainActivity.conntype == ControlType.NOTREMOTECONN){
								close(mac,BaseUtil.getMac(DeviceDetailActivity.this).replace(":", ""), "06", "0100");
							}else if(MainActivity.conntype == ControlType.REMOTECONN){
								closeXlink(mac,BaseUtil.getMac(DeviceDetailActivity.this).replace(":", ""), "06", "0100");
							}
						}
					}
				});
			} else if (portcount == 1) { // 一孔面板
				// The one-port case shows only the main switch; its listener is attached after
				// this chain.
				rl_normaldetailview.setVisibility(View.VISIBLE);
				rl_twodetailview.setVisibility(View.GONE);
				togbtn_deviceswitch2.setVisibility(View.GONE);
				togbtn_deviceswitch3.setVisibility(View.GONE);
				default_lightswitch.setVisibility(View.GONE);
				tv_defaultstatus.setVisibility(View.GONE);
				ViewGroup.LayoutParams lp = togbtn_deviceswitch.getLayoutParams();
				lp.width = 200;
				lp.height = 200;
				togbtn_deviceswitch.setLayoutParams(lp);
				togbtn_deviceswitch.setBackgroundResource(R.drawable.switchpanel1_onoff);
			}
			// Attached for every portcount, including values other than 1 to 3; in the two-port
			// case this switch sits in the hidden normal view.
			togbtn_deviceswitch.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if(togbtn_deviceswitch.isChecked()){
						if(MainActivity.conntype == ControlType.NOTREMOTECONN){
							open(mac,BaseUtil.getMac(DeviceDetailActivity.this).replace(":", ""), "06", "00E4");
						}else if(MainActivity.conntype == ControlType.REMOTECONN){
							openXlink(mac,BaseUtil.getMac(DeviceDetailActivity.this).replace(":", ""), "06", "00E4");
						}

					}else{
						if(MainActivity.conntype == ControlType.NOTREMOTECONN){
							close(mac,BaseUtil.getMac(DeviceDetailActivity.this).replace(":", ""), "06", "0000");
						}else if(MainActivity.conntype == ControlType.REMOTECONN){
							closeXlink(mac,BaseUtil.getMac(DeviceDetailActivity.this).replace(":", ""), "06", "0000");
						}
					}
				}
			});
			if(MainActivity.conntype == ControlType.NOTREMOTECONN){
				// Panels and the light (type 02) request their state with order "80", not "83".
				getLightDefultStatus(mac,BaseUtil.getMac(this).replace(":", ""), "80", "");
			}else if(MainActivity.conntype == ControlType.REMOTECONN){
				getXlinkLightDefultStatus(mac,BaseUtil.getMac(this).replace(":", ""), "80", "");
			}
		}
		else if (type.equals("02")){
			// Type 02 shows the light view, with the default-state toggle and its label visible.
			ll_normalview.setVisibility(View.GONE);
			ll_lightview.setVisibility(View.VISIBLE);
			rl_normaldetailview.setVisibility(View.VISIBLE);
			rl_twodetailview.setVisibility(View.GONE);
			togbtn_deviceswitch2.setVisibility(View.GONE);
			togbtn_deviceswitch3.setVisibility(View.GONE);
			default_lightswitch.setVisibility(View.VISIBLE);
			tv_defaultstatus.setVisibility(View.VISIBLE);
			togbtn_deviceswitch.setBackgroundResource(R.drawable.light_switch_onoff);
			togbtn_deviceswitch.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if(togbtn_deviceswitch.isChecked()){
						if(MainActivity.conntype == ControlType.NOTREMOTECONN){
							// All channels are addressed with "FF" in the first two content
							// characters: "FFE4" when checked, "FF00" when unchecked.
							open(mac,BaseUtil.getMac(DeviceDetailActivity.this).replace(":", ""), "06", "FFE4");
						}else if(MainActivity.conntype == ControlType.REMOTECONN){
							openXlink(mac,BaseUtil.getMac(DeviceDetailActivity.this).replace(":", ""), "06", "FFE4");
						}

					}else{
						if(MainActivity.conntype == ControlType.NOTREMOTECONN){
							close(mac,BaseUtil.getMac(DeviceDetailActivity.this).replace(":", ""), "06", "FF00");
						}else if(MainActivity.conntype == ControlType.REMOTECONN){
							closeXlink(mac,BaseUtil.getMac(DeviceDetailActivity.this).replace(":", ""), "06", "FF00");
						}
					}
				}
			});
			if(MainActivity.conntype == ControlType.NOTREMOTECONN){
				getLightDefultStatus(mac,BaseUtil.getMac(this).replace(":", ""), "80", "");
			}else if(MainActivity.conntype == ControlType.REMOTECONN){
				getXlinkLightDefultStatus(mac,BaseUtil.getMac(this).replace(":", ""), "80", "");
			}
		}
	}
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			Device device  = (Device) intent.getSerializableExtra("device");
			// Broadcasts without a device extra, or for another MAC, are ignored, so other
			// devices' pipe data never reaches parsedData here.
			if(device!=null&&device.getMacAddress().equals(DeviceDetailActivity.this.device.getMacAddress())){
				if (action.equals("recv-pipe")) {
					// The payload is formatted the same way as in the module callback, so both
					// paths feed parsedData identical text.
					String xlinkdata= BaseUtil.byte2HexStr(intent.getByteArrayExtra("data")).replace(" ", "").toUpperCase();
					LogHelper.i("xlinkdata=========================="+xlinkdata);
					parsedData(xlinkdata);
				} else if (action.equals("offline")) {
					// Going offline only shows a tip; the toggles keep their last state.
					XLinkUtils.shortTips("当前设备已离线。");
				}
			}

		}
	};

	/**
	 * Created on the main thread during construction, so handleMessage runs on the main looper
	 * even when posted from receive callbacks.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// defaultStatus drives the main switch and switch 4 together, and defaultStatus2
				// drives switches 2 and 5 and the default toggle. Values other than "00" or "E4"
				// leave a toggle unchanged. Example: "E4", "00", "" checks switches 1 and 4,
				// unchecks 2, 5 and the default toggle, and leaves switch 3 as it is.
				if(defaultStatus.equals("00")){
					togbtn_deviceswitch.setChecked(false);
					togbtn_deviceswitch4.setChecked(false);
				}else if(defaultStatus.equals("E4")){
					togbtn_deviceswitch.setChecked(true);
					togbtn_deviceswitch4.setChecked(true);
				}
				if(defaultStatus2.equals("00")){
					togbtn_deviceswitch2.setChecked(false);
					togbtn_deviceswitch5.setChecked(false);
					default_lightswitch.setChecked(false);
				}else if(defaultStatus2.equals("E4")){
					togbtn_deviceswitch2.setChecked(true);
					togbtn_deviceswitch5.setChecked(true);
					default_lightswitch.setChecked(true);
				}
				if(defaultStatus3.equals("00")){
					togbtn_deviceswitch3.setChecked(false);
				}else if(defaultStatus3.equals("E4")){
					togbtn_deviceswitch3.setChecked(true);
				}
				break;
			}
		}
	};

	/**
	 * Frames are hex text: 4 characters of head, 4 of length, 12 of source MAC, 12 of target MAC
	 * and 2 of order make 34, then the content, then a 2-character checksum. A 36-character frame
	 * therefore has empty content, and text shorter than 35 characters is dropped.
	 */
	private void parsedData(String data) {
		if (BaseUtil.isNull(data)) 
			return;
		if (data.length() < 35) 
			return;
		// Only text of 35 or more characters gets this far, so shorter error strings are dropped
		// silently by the check above.
		if(data.startsWith("error")){
			LogHelper.i("test", "socket  parse data===========>"+"error");

		}else{
			String head = data.substring(0, 4);
			String length = data.substring(4, 8);
			String sourceMac = data.substring(8, 20);
			String taggetMac = data.substring(20, 32);
			String order = data.substring(32, 34);
			String content = data.substring(34, data.length() - 2);
			String checksum = data.substring(data.length() - 2, data.length());
			// Recomputes the expected length field from the parsed MACs, order and content; only
			// element 0 is used below.
			String[] chend_length = BaseUtil.getLengthAndChenc(taggetMac,sourceMac, order, content, true);

			// only the length field is verified, the checksum is not compared
			if (length.toUpperCase(Locale.getDefault()).equals(chend_length[0].toUpperCase(Locale.getDefault()))) {
				receiveData(content,order);
			} 
		}
	}
	/**
	 * Called from parsedData on whatever thread delivered the data, so it touches only fields and
	 * posts to the handler.
	 */
	public void receiveData(String content,String order){
		LogHelper.i("test","data=="+content);
		if ("84".equals(order)) {
			LogHelper.i("test","ORDER_DEVICESTATUS_RES=="+order);
			// For "84" the whole content becomes defaultStatus, so content longer than two
			// characters matches neither "00" nor "E4" and changes no toggle.
			defaultStatus = content;
			handler.sendEmptyMessage(0);
		}else if("81".equals(order)){
			// Splits "81" content into up to three 2-character statuses. Example: "E400E4" gives
			// "E4", "00", "E4", and "E400" gives "E4", "00". Fields not written here keep earlier
			// values, and content over 6 characters changes nothing, though the handler is still
			// posted.
			if(!content.equals("")){
				if(content.length() <= 2){
					defaultStatus = content;
				}else if(content.length()>2&&content.length() <= 4){
					defaultStatus = content.substring(0, 2);
					defaultStatus2 = content.substring(content.length()-2, content.length());
				}else if(content.length()>4&&content.length() <= 6){
					defaultStatus = content.substring(0, 2);
					defaultStatus2 = content.substring(content.length()-4, content.length()-2);
					defaultStatus3 = content.substring(content.length()-2, content.length());
				}
			}
			handler.sendEmptyMessage(0);
		}
	}
	public void initListener() {
		// The default-state toggle sends order "85" with "E4" when checked and "00" when
		// unchecked.
		default_lightswitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(default_lightswitch.isChecked()){
					if(MainActivity.conntype == ControlType.NOTREMOTECONN){
						setDefault(mac,BaseUtil.getMac(DeviceDetailActivity.this).replace(":", ""), "85", "E4");
					}else if(MainActivity.conntype == ControlType.REMOTECONN){
						setXlinkDefault(mac,BaseUtil.getMac(DeviceDetailActivity.this).replace(":", ""), "85", "E4");
					}

				}else{
					if(MainActivity.conntype == ControlType.NOTREMOTECONN){
						setDefault(mac,BaseUtil.getMac(DeviceDetailActivity.this).replace(":", ""), "85", "00");
					}else if(MainActivity.conntype == ControlType.REMOTECONN){
						setXlinkDefault(mac,BaseUtil.getMac(DeviceDetailActivity.this).replace(":", ""), "85", "00");
					}
				}
			}
		});
	}
	/**
	 * Builds the frame text with OneOrder.getFullOrder, turns it into bytes with
	 * DataUtil.SendHexData, and writes the same buffer to each module in numberlist.
	 */
	public void getLightDefultStatus(String des,String devicemac,String orderInstr,String content) {


		try {

			OneOrder order = new OneOrder(des,devicemac, orderInstr,content);

			byte[] buffer = DataUtil.SendHexData(order.getFullOrder());

			// The try surrounds the whole loop, so an exception on one module stops sends to the
			// modules after it and shows a toast.
			for(int i=0;i<StartActivity.numberlist.size();i++){
				Log.i("test", "SocketConnActivity.modleNumber=="+String.valueOf(StartActivity.numberlist.get(i)));
				StartActivity.wifiModuleManager.GetWifiModule(StartActivity.numberlist.get(i)).SendBytes(buffer, 0, buffer.length);
			}

		} catch (NumberFormatException e) {
			Toast.makeText(this,
					"指令发送NumberFormatException",
					Toast.LENGTH_SHORT).show();
		} catch (NullPointerException e) {
			Toast.makeText(this,
					"指令发送NullPointerException",
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this,
					"指令发送出现异常",
					Toast.LENGTH_SHORT).show();
		}

	}
	/**
	 * Unlike the socket version it has no try block, so any exception goes up to initData or the
	 * click listener.
	 */
	public void getXlinkLightDefultStatus(String des,String devicemac,String orderInstr,String content){
		OneOrder order = new OneOrder(des,devicemac, orderInstr,content);

		byte[] buffer = DataUtil.SendHexData(order.getFullOrder());
		controlDevice(buffer);
	}
	/**
	 * Same send path as getLightDefultStatus; only the caller's order and content differ.
	 */
	public void setDefault(String des,String devicemac,String orderInstr,String content) {

		try {

			OneOrder order = new OneOrder(des,devicemac, orderInstr,content);

			byte[] buffer = DataUtil.SendHexData(order.getFullOrder());

			for(int i=0;i<StartActivity.numberlist.size();i++){
				Log.i("test", "SocketConnActivity.modleNumber=="+String.valueOf(StartActivity.numberlist.get(i)));
				StartActivity.wifiModuleManager.GetWifiModule(StartActivity.numberlist.get(i)).SendBytes(buffer, 0, buffer.length);
			}

		} catch (NumberFormatException e) {
			Toast.makeText(this,
					"指令发送NumberFormatException",
					Toast.LENGTH_SHORT).show();
		} catch (NullPointerException e) {
			Toast.makeText(this,
					"指令发送NullPointerException",
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this,
					"指令发送出现异常",
					Toast.LENGTH_SHORT).show();
		}

	}
	public void setXlinkDefault(String des,String devicemac,String orderInstr,String content){
		OneOrder order = new OneOrder(des,devicemac, orderInstr,content);

		byte[] buffer = DataUtil.SendHexData(order.getFullOrder());
		controlDevice(buffer);
	}
	public void open(String des,String devicemac,String orderInstr,String content) {

		try {

			OneOrder order;
			// For the all-F broadcast MAC the arguments are replaced: the frame always carries
			// this phone's MAC, order "31" and content "02".
			if(des.equals("FFFFFFFFFFFF")){
				order = new OneOrder("FFFFFFFFFFFF",BaseUtil.getMac(this).replace(":", ""), "31", "02");
			}else{
				order = new OneOrder(des,devicemac, orderInstr,content);
			}

			byte[] buffer = DataUtil.SendHexData(order.getFullOrder());

			for(int i=0;i<StartActivity.numberlist.size();i++){
				Log.i("test", "SocketConnActivity.modleNumber=="+String.valueOf(StartActivity.numberlist.get(i)));
				StartActivity.wifiModuleManager.GetWifiModule(StartActivity.numberlist.get(i)).SendBytes(buffer, 0, buffer.length);
			}

		} catch (NumberFormatException e) {
			Toast.makeText(this,
					"指令发送NumberFormatException",
					Toast.LENGTH_SHORT).show();
		} catch (NullPointerException e) {
			Toast.makeText(this,
					"指令发送NullPointerException",
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this,
					"指令发送出现异常",
					Toast.LENGTH_SHORT).show();
		}

	}
	public void openXlink(String des,String devicemac,String orderInstr,String content) {
		OneOrder order;
		// Same broadcast-MAC substitution as open, then sent over the Xlink pipe.
		if(des.equals("FFFFFFFFFFFF")){
			order = new OneOrder("FFFFFFFFFFFF",BaseUtil.getMac(this).replace(":", ""), "31", "02");
		}else{
			order = new OneOrder(des,devicemac, orderInstr,content);
		}

		byte[] buffer = DataUtil.SendHexData(order.getFullOrder());
		controlDevice(buffer);
	}
	public void close(String des,String devicemac,String orderInstr,String content) {
		try {
			OneOrder order;
			// For the broadcast MAC, close always sends order "31" with content "01", whatever the
			// arguments.
			if(des.equals("FFFFFFFFFFFF")){
				order = new OneOrder("FFFFFFFFFFFF",BaseUtil.getMac(this).replace(":", ""), "31", "01");
			}else{
				order = new OneOrder(des,devicemac, orderInstr,content);
			}

			byte[] buffer = DataUtil.SendHexData(order.getFullOrder());

			for(int i=0;i<StartActivity.numberlist.size();i++){
				Log.i("test", "SocketConnActivity.modleNumber=="+String.valueOf(StartActivity.numberlist.get(i)));
				StartActivity.wifiModuleManager.GetWifiModule(StartActivity.numberlist.get(i)).SendBytes(buffer, 0, buffer.length);
			}

		} catch (NumberFormatException e) {
			Toast.makeText(this,
					"指令发送NumberFormatException",
					Toast.LENGTH_SHORT).show();
		} catch (NullPointerException e) {
			Toast.makeText(this,
					"指令发送NullPointerException",
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this,
					"指令发送出现异常",
					Toast.LENGTH_SHORT).show();
		}
	}
	public void closeXlink(String des,String devicemac,String orderInstr,String content){
		OneOrder order;
		// Same substitution as close, sent through controlDevice instead of the sockets.
		if(des.equals("FFFFFFFFFFFF")){
			order = new OneOrder("FFFFFFFFFFFF",BaseUtil.getMac(this).replace(":", ""), "31", "01");
		}else{
			order = new OneOrder(des,devicemac, orderInstr,content);
		}

		byte[] buffer = DataUtil.SendHexData(order.getFullOrder());
		controlDevice(buffer);
	}
	@Override
	public void onClick(View v) {
		// Each timing pair (device_timing with device_timing1, device_timedelay with
		// device_timedelay1) opens the same screen.
		switch (v.getId()) {
		case R.id.left:
			onBackPressed();
			break;
		case R.id.right:
			// Passes on the same five extras this screen received, under the same keys initData
			// reads.
			Intent intent = new Intent(DeviceDetailActivity.this,EditDeviceInfoActivity.class);
			intent.putExtra("device_name", name);
			intent.putExtra("device_mac", mac);
			intent.putExtra("device_type", type);
			intent.putExtra("device_portcount", portcount);
			intent.putExtra("device_picture", picture);
			startActivity(intent);
			break;
		case R.id.device_timing:
			toTimingList();
			break;
		case R.id.device_timedelay:
			toTimeDelay();
			break;
		case R.id.device_timing1:
			toTimingList();
			break;
		case R.id.device_timedelay1:
			toTimeDelay();
			break;
		default:
			break;
		}
	}
	/**
	 * Forwards the same extras under the same keys, so the timing screen can read the same fields
	 * as initData.
	 */
	public void toTimingList() {
		Intent intent = new Intent(DeviceDetailActivity.this,DeviceTimingActivity.class);
		intent.putExtra("device_name", name);
		intent.putExtra("device_mac", mac);
		intent.putExtra("device_type", type);
		intent.putExtra("device_portcount", portcount);
		intent.putExtra("device_picture", picture);
		startActivity(intent);
	}
	public void toTimeDelay() {
		Intent intent = new Intent(DeviceDetailActivity.this,DeviceDelayActivity.class);
		intent.putExtra("device_name", name);
		intent.putExtra("device_mac", mac);
		intent.putExtra("device_type", type);
		intent.putExtra("device_portcount", portcount);
		intent.putExtra("device_picture", picture);
		startActivity(intent);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// Called after finish so the popwin animations replace the default exit transition.
		overridePendingTransition(R.anim.popwin_in, R.anim.popwin_out);
	}
	SendPipeListener sendPideListner = new SendPipeListener() {

		@Override
		public void onSendLocalPipeData(XDevice device, int resultCode) {
			// Code 0 passes silently. -100 and 5 each show a tip, and 5 also removes the device's
			// subscription for this app id through UserManage. Any other code is only logged under
			// Tag.
			if (resultCode != 0) {
				if (resultCode == -100) {
					XLinkUtils.shortTips("发送命令超时");
				} else if (resultCode == 5) {
					UserManage.getInstance().removeSubDevice(myApplication.getIns().getAppid(),device.getMacAddress());
					XLinkUtils.shortTips("控制设备失败,当前帐号未订阅此设备，请重新订阅");
				} else {
					Log.e(Tag, "pipe设备:" + device.getMacAddress() + " code:" + resultCode + "");
				}
			}
		}
	};
	public void controlDevice(byte[] data) {

		// Uses the device field, so it depends on initView or onResume having set it; a negative
		// return is an immediate failure, while later results arrive in sendPideListner.
		int controlret = XlinkAgent.getInstance().sendPipeData(device.getXDevice(), data, sendPideListner);
		if (controlret < 0) {
			XLinkUtils.shortTips("调用发送pipe失败!" + controlret);
		}
	}
}
