/*
 * Lets the user set a delayed on/off task for one port of a socket device and sends it to the
 * device. The user picks the port from a popup opened from the title, then picks minutes and
 * seconds on two pickers or types whole minutes, and sets the socket-state and task-enable
 * toggles. Saving builds a content string from the port, state, enable flag and hex time, and
 * sends it as order "34". It goes over the local Wi-Fi modules or the XLink pipe, depending on
 * MainActivity.conntype. Replies come in through the module callback or the "recv-pipe" broadcast,
 * and both pass through parsedData and receiveData. An order "35" reply posts to the handler,
 * which leaves the screen.
 */
package com.example.tophome_android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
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
 * Serves as its own click listener, picker value and scroll listener and picker formatter, so the
 * callbacks below tell their sources apart by view id or by comparing object identity.
 */
public class DeviceDelayActivity extends Activity implements View.OnClickListener,NumberPicker.OnValueChangeListener,NumberPicker.OnScrollListener,NumberPicker.Formatter {

	/**
	 * Read from the static MainActivity.device in initView and again in onResume; the broadcast
	 * receiver and controlDevice both use it.
	 */
	Device device;
	private ToggleButton toggle_delaytask_onoff; // 定时开关 指令  (01 开/ 00 关)
	private ToggleButton toggle_status_onoff;	// 插座状态   (01 开/ 00 关)
	private RelativeLayout rl_delay_timepicker;  //时间 
	private NumberPicker timepickerMin;
	private NumberPicker timepickerSec;
	private ToggleButton toggle_definetime;
	private EditText et_time;
    private String Tag = "DeviceDelayActivity";
	private String name = "";
	private String mac = "";
	private String type = "";
	/**
	 * These defaults are sent if the toggles are never flipped, because only the change listeners
	 * in initListener rewrite status and isopen.
	 */
	private String status = "01";   //插座状态
	private String isopen = "01";  // 定时开关
	/**
	 * Delay in seconds, computed at save time; minutes and seconds are written only by
	 * onValueChange.
	 */
	private int time = 0;   //输入定时时间值
	private int seconds = 0;   //秒
	private int minutes = 0;   //分

	private PopupWindow popupwindow;
	private  int portcount;   //插座端口数

	/**
	 * Replaced by the last two characters of the chosen popup button's label, for example "端口：03"
	 * gives "03".
	 */
	private String add_task_port = "00" ;   //默认端口
	private ImageButton btn_left ;
	private TextView btn_right ;
	private TextView tv_title;
	private int picture;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_device_delay);
        AppManager.getInstance().addActivity(this);
        initView();
        initData();
        initListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Refreshed on resume so the MAC filter in mBroadcastReceiver and the XLink send both use
        // the device MainActivity currently holds.
        device = MainActivity.device;
        myApplication.getIns().setCurrentActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the registerReceiver in initView, which runs once from onCreate.
		unregisterReceiver(mBroadcastReceiver);
		AppManager.getInstance().finishActivity(this);
	}

	public void initView() {
        //注册广播
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("recv-pipe");
        myIntentFilter.addAction("offline");
        // Registered before device is assigned on the next line; the receiver reads
        // DeviceDelayActivity.this.device when a broadcast arrives.
        registerReceiver(mBroadcastReceiver,myIntentFilter);
        device = MainActivity.device;
		btn_left = (ImageButton) findViewById(R.id.left);
  		btn_left.setOnClickListener(this);
  	    tv_title = (TextView) findViewById(R.id.title_text);
		tv_title.setClickable(true);
		tv_title.setEnabled(true);
		tv_title.setOnClickListener(this);
  	    btn_right = (TextView) findViewById(R.id.right);
		btn_right.setOnClickListener(this);
  	
  		toggle_delaytask_onoff = (ToggleButton) findViewById(R.id.delaytask_onoff);
  		toggle_status_onoff = (ToggleButton) findViewById(R.id.status_onoff);

		rl_delay_timepicker = (RelativeLayout)findViewById(R.id.rl_delay_timepicker);
		timepickerMin = (NumberPicker)findViewById(R.id.picker_minute);
		timepickerMin.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		timepickerMin.setFormatter(this);
		timepickerMin.setOnValueChangedListener(this);
		timepickerMin.setOnScrollListener(this);
		timepickerSec = (NumberPicker)findViewById(R.id.picker_seconds);
		timepickerSec.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		timepickerSec.setFormatter(this);
		timepickerSec.setOnValueChangedListener(this);
		timepickerSec.setOnScrollListener(this);
		// Both pickers cover 0–59, so the longest picker delay is 59*60+59 = 3599 seconds.
		timepickerMin.setMaxValue(59);
		timepickerSec.setMaxValue(59);
		timepickerMin.setMinValue(0);
		timepickerSec.setMinValue(0);
		timepickerMin.setValue(0);
		timepickerSec.setValue(0);

		toggle_definetime = (ToggleButton)findViewById(R.id.toggle_definetime);
		toggle_definetime.setChecked(false);
		et_time = (EditText) findViewById(R.id.et_define_delaytime);
	}

	public void initData() {
		Intent intent = getIntent();
		name = intent.getStringExtra("device_name");
		mac = intent.getStringExtra("device_mac");
		type = intent.getStringExtra("device_type");
		portcount = intent.getIntExtra("device_portcount",0);
		picture = intent.getIntExtra("device_picture",0);
       // The title shows the port only for multi-port devices; when portcount is 0, the popup
       // built from the title has no buttons.
       if(portcount > 0){
    	   tv_title.setText("端口："+add_task_port);
       }
        if (MainActivity.conntype == ControlType.NOTREMOTECONN) { //透传
			for(int i=0;i<StartActivity.numberlist.size();i++){
	    		// Each module in StartActivity.numberlist gets a callback that turns the raw bytes
	    		// into uppercase hex with no spaces before parsing.
	    		WifiModuleManager.getinstance().GetWifiModule(StartActivity.numberlist.get(i)).SetModuleCallback(new ModuleCallback() {
					
					@Override
					public void RcvDataNotify(WifiModule receiver, byte[] buffer) {
						System.out.println("receiver=================>"+receiver);
						String data = BaseUtil.byte2HexStr(buffer).replace(" ", "").toUpperCase();
						LogHelper.i("data==========================" +data);
						parsedData(data);
					}
				});
		    
	    	}
        }
	}

    private void parsedData(String data) {
        if (!BaseUtil.isNull(data)) {
            // Data is a hex string: 0–4 header, 4–8 length, 8–20 source MAC, 20–32 target MAC,
            // 32–34 order, then content, with the last two characters as the check code.
            if (data.length() >= 35) {
                if (data.startsWith("error")) {
                    LogHelper.i("test", "socket  parse data===========>error");
                    return;
                }else{
                    // 0-4: 头, 末尾两位: chenckout校验码
                    String length = data.substring(4, 8); //长度
                    String sourceMac = data.substring(8, 20);  //源
                    String taggetMac = data.substring(20, 32);  //目的
                    String order = data.substring(32, 34);   //命令
                    String content = data.substring(34, data.length() - 2); //内容
                    // Recomputes the length field from the parsed parts, passing target before
                    // source. Only element 0, the length, is compared, case-insensitively, and a
                    // frame is handled only when it matches.
                    String[] chend_length = BaseUtil.getLengthAndChenc(taggetMac, sourceMac, order, content, true);
                    if (length.toUpperCase(Locale.getDefault()).equals(chend_length[0].toUpperCase(Locale.getDefault()))) {
                        receiveData(content, order);
                    }
                }
            }
        }
    }

	public void receiveData(String content,String order){
		LogHelper.i("test","data=="+content);
		// "35" is the device's reply to the "34" delay order sent from onClick.
		if("35".equals(order)){ //定时响应

			LogHelper.i("test","ORDER_TIMEDELAY_RES=="+order);
			// Goes through the handler, which was created on the UI thread when the activity was
			// built, so onBackPressed runs there whichever thread delivered the reply.
			handler.sendEmptyMessage(0);
		}
	}

	public void initListener() {
		toggle_definetime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Custom mode hides the pickers and focuses the text field; leaving it hides the
				// soft keyboard and shows the pickers again.
				if (isChecked) {
					rl_delay_timepicker.setVisibility(View.GONE);
					et_time.setFocusable(true);
					et_time.setFocusableInTouchMode(true);
					et_time.requestFocus();
				} else {
					//自动隐藏软键盘
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(et_time.getWindowToken(), 0);
					rl_delay_timepicker.setVisibility(View.VISIBLE);
					et_time.setFocusable(false);
				}
			}
		});
    	  toggle_delaytask_onoff.setOnCheckedChangeListener(new  CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					isopen = "01";
				}else{
					isopen = "00";
				}
			}
		});
    	  
    	  toggle_status_onoff.setOnCheckedChangeListener(new  CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked){
						status = "01";
					}else{
						status = "00";
					}
				}
			});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {		
        	case R.id.left:
        		onBackPressed();
        		break;
        		
        	case R.id.right:
        		Toast.makeText(DeviceDelayActivity.this, "保存", Toast.LENGTH_LONG).show();
				// Custom input is whole minutes, so "5" becomes 300 seconds and an empty field
				// gives 0. In picker mode, 2 minutes and 30 seconds give 150.
				if (toggle_definetime.isChecked()){
					if(et_time.getText().toString().trim().equals("")){
						time = 0;
					}else{
						time = Integer.parseInt(et_time.getText().toString().trim());
						time = time * 60; //时间自定义，时间单位为分钟，传过来的秒
					}
				}else{
					time = minutes*60 + seconds ;
				}
				// Integer.toHexString gives unpadded lowercase hex, for example 3600 gives "e10",
				// and BaseUtil.timetostr turns it into the time field.
				String content = add_task_port+status+isopen+BaseUtil.timetostr(Integer.toHexString(time));  //00:端口；01：插座状态，  01：定时时间开关状态  0E10
				LogHelper.i("portcount=================>"+portcount+"content=================================>"+content+"status=====>"+status+"isopen======>"+isopen+"time==============>"+time);
				if(MainActivity.conntype == ControlType.NOTREMOTECONN){
					// The destination is the device MAC from the intent, and the source is this
					// phone's MAC with the colons removed.
					saveDalaytime(mac, BaseUtil.getMac(this).replace(":", ""),"34",content);
				}else if(MainActivity.conntype == ControlType.REMOTECONN){
					saveXlinkDalaytime(mac, BaseUtil.getMac(this).replace(":", ""),"34",content);
				}
				
        		break;
        	case R.id.title_text:
        		// The title works as a toggle: a tap hides the popup if it is showing, otherwise
        		// it builds a new one and shows it below the title.
        		if ((popupwindow != null) && popupwindow.isShowing()) {
					popupwindow.dismiss();
					return;
				}else{
					initmPopupWindowView();
					popupwindow.showAsDropDown(v, -30, 0);
				}
        		break;
		}
	}
	private void initmPopupWindowView() {
      LinearLayout layout = new LinearLayout(this);
      layout.setOrientation(LinearLayout.VERTICAL);
      LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      // One button per port, labelled with a "0" prefix and its index; the popup height of
      // portcount*150+5 matches the 150-pixel button height.
      final Button[] btn = new Button[portcount];
	  for (int i = 0; i < portcount; i++) {
			btn[i] = new Button(this);
			btn[i].setText("端口："+"0" + i);
			btn[i].setTextColor(Color.BLACK);
			btn[i].setWidth(300);
			btn[i].setHeight(150);
			layout.addView(btn[i], param);
			btn[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tv_title.setText("");
					String show = ((TextView) v).getText().toString();
					tv_title.setText(show);
					add_task_port = show.substring(show.length()-2,show.length());
					if ((popupwindow != null) && popupwindow.isShowing()) {
						popupwindow.dismiss();
					}
				}
			});
		}

		popupwindow = new PopupWindow(layout,300,portcount*150+5);
	}
		/***********************保存用户的定时设置**********************/
        public void saveDalaytime( String des, String devicemac, String orderInstr, String content) {
        try {
            // OneOrder builds the full hex frame and DataUtil turns it into bytes. The same buffer
            // goes to every module in numberlist, and any exception is shown as a toast instead of
            // being thrown.
            OneOrder oneOrder = new OneOrder(des, devicemac, orderInstr, content);
            byte[] buffer = DataUtil.SendHexData(oneOrder.getFullOrder());
						for (int i = 0; i < StartActivity.numberlist.size(); i++) {
							Log.i("test", "SocketConnActivity.modleNumber==" + StartActivity.numberlist.get(i));
							StartActivity.wifiModuleManager.GetWifiModule(StartActivity.numberlist.get(i)).SendBytes(buffer, 0, buffer.length);
						}
		} catch (NumberFormatException e) {
            Toast.makeText(DeviceDelayActivity.this, "指令发送NumberFormatException", Toast.LENGTH_SHORT).show();
        } catch (NullPointerException e) {
            Toast.makeText(DeviceDelayActivity.this, "指令发送NullPointerException", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(DeviceDelayActivity.this, "指令发送出现异常", Toast.LENGTH_SHORT).show();
        }
    }

			/***********************保存用户的定时设置**********************/
			public void saveXlinkDalaytime( String des, String devicemac, String orderInstr, String content) {
				// Builds the same frame as the local path, but sends it through the XLink pipe
				// with no exception handling here.
				OneOrder oneOrder = new OneOrder(des, devicemac, orderInstr, content);
				byte[] buffer = DataUtil.SendHexData(oneOrder.getFullOrder());
				controlDevice(buffer);
			}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// Plays a left-slide animation on exit, whether the user pressed back or a "35" reply
		// arrived.
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}


	@Override
	public String format(int i) {
		// Pads the picker labels to two digits, for example 5 shows as "05".
		String tmpStr = String.valueOf(i);
		if (i < 10) {
			tmpStr = "0" + tmpStr;
		}
		return tmpStr;
	}

	@Override
	public void onScrollStateChange(NumberPicker numberPicker, int i) {

	}

	@Override
	public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
		// Compares the picker against the stored fields by reference to choose which of minutes or
		// seconds to update.
		if (numberPicker == timepickerMin) {
			//分钟
			minutes = newVal;
		} else if (numberPicker == timepickerSec) {
			//秒
			seconds = newVal;
		}
	}


	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			Device device = (Device) intent.getSerializableExtra("device");
			// Skips broadcasts that carry no device or that are for a device other than the
			// current one.
			if(null == device){
				return;
			}
			if(!device.getMacAddress().equals(DeviceDelayActivity.this.device.getMacAddress())){
				return;
			}
			if(action.equals("recv-pipe")){
				byte[] data = intent.getByteArrayExtra("data");
				String xlinkdata = BaseUtil.byte2HexStr(data).replace(" ", "").toUpperCase();
				LogHelper.i("xlinkdata=========================="+xlinkdata);
				parsedData(xlinkdata);
			}else if(action.equals("offline")){
				XLinkUtils.shortTips("当前设备已离线。");
			}
		}
	};

	/**
	 * 收到定时响应后返回上一页
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					onBackPressed();
					break;
			}
		}
	};

	/**
	 * 控制设备
	 */
	public void controlDevice(byte[] data){
		// A negative return means the send failed immediately; results that arrive later come
		// through sendPideListner.
		int controlret = XlinkAgent.getInstance().sendPipeData(device.getXDevice(), data, sendPideListner);
		if (controlret < 0) {
			XLinkUtils.shortTips("调用发送pipe失败!" + controlret);
		}
	}
	SendPipeListener sendPideListner = new SendPipeListener() {
		@Override
		public void onSendLocalPipeData(XDevice device, int code) {
			// -100 is reported as a timeout. Code 5 removes the device from the user's subscribed
			// devices for this app id and asks the user to subscribe again. Other nonzero codes
			// are only logged.
			if (code == -100) {
				XLinkUtils.shortTips("发送命令超时");
			} else if (code == 5) {
				UserManage.getInstance().removeSubDevice(myApplication.getIns().getAppid(), device.getMacAddress());
				XLinkUtils.shortTips("控制设备失败,当前帐号未订阅此设备，请重新订阅");
			} else if (code != 0) {
				Log.e(Tag, "pipe设备:" + device.getMacAddress() + " code:" + code);
			}
		}
	};
}
