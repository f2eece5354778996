/*
 * Lets the user edit one timer for a device: a start and stop date-time picked in dialogs, an
 * on/off switch and seven weekday repeat flags. The right-hand button's label, set in initData
 * from the launching intent's extras, picks the action. It can send order "13" with an existing
 * task number, send order "13" with "ff" for a new timer on a chosen port, or hand the values back
 * to the caller as a result. Frames go out through every local wifi module or through the XLink
 * pipe, depending on MainActivity.conntype. Replies come from module callbacks or the "recv-pipe"
 * broadcast and pass through parsedData and receiveData; an order "14" reply closes the screen
 * through the handler.
 */
package com.example.tophome_android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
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

import java.util.Calendar;

public class TimeSettingActivity extends Activity implements View.OnClickListener,View.OnTouchListener,CompoundButton.OnCheckedChangeListener{

	private ImageButton btn_left;
	private TextView tv_title, btn_right;
	private RelativeLayout rl_start_time, rl_stop_time,ll_cb0,ll_cb1,ll_cb2,ll_cb3,ll_cb4,ll_cb5,ll_cb6;
	private ToggleButton togg_switch;
	private TextView et_start_time, et_stop_time;
	private CheckBox cb0, cb1,cb2,cb3,cb4,cb5,cb6;

	/**
	 * Launch extras kept as given, except task_num, which holds only the last two characters of
	 * the "task_num" extra.
	 */
	private String task_isopen,task_starttime,task_stoptime,task_num,task_mode,task_port,mac,port_task_num;
	/**
	 * isopen is "01" for on and "00" for off; it is placed inside the sent content and returned as
	 * scene_isopen.
	 */
	private String isopen,starttime,stoptime;
	String mode;
	private PopupWindow popupwindow;
	/**
	 * Number of ports offered in the title popup; zero or less disables the title.
	 */
	private int portcount;
	/**
	 * Two-character port used only by the add path; starts as "00" and is overwritten by a popup
	 * choice.
	 */
	private String add_task_port;
	/**
	 * Eight "0"/"1" flags. The checkboxes write indices 1 to 7 in reverse (week_one to 7,
	 * week_seven to 1), and index 0 changes only when loaded from task_mode.
	 */
	private String[] repeatTime;
	/**
	 * Read from MainActivity.device in initView and again in onResume; the broadcast filter and
	 * controlDevice both use it.
	 */
	Device device;
	private String Tag = "TimeSettingActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_scenetimeset);
		// Registered with AppManager here and removed again in onDestroy.
		AppManager.getInstance().addActivity(this);
		isopen= "01";
		add_task_port = "00";
		repeatTime = new String[]{"0","0","0","0","0","0","0","0"};

		// Order matters: initView finds the views and registers the receiver before initData fills
		// them, and initListener runs last so initData's toggle setup does not reach the toggle
		// listener.
		initView();
		initData();
		initListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on every resume, so a device changed in MainActivity while this screen was
		// paused is picked up.
		device = MainActivity.device;
		myApplication.getIns().setCurrentActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in initView, which runs once per creation.
		unregisterReceiver(mBroadcastReceiver);
		AppManager.getInstance().finishActivity(this);
	}

	public void initView(){
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("recv-pipe");
		myIntentFilter.addAction("offline");
		// The receiver stays registered from creation until onDestroy, so pipe replies and offline
		// notices arrive while the screen is in the background too.
		registerReceiver(mBroadcastReceiver, myIntentFilter);
		device = MainActivity.device;
		btn_left = (ImageButton) findViewById(R.id.left);
		btn_left.setOnClickListener(this);
		btn_right = (TextView) findViewById(R.id.right);
		btn_right.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.title_text);
		tv_title.setOnClickListener(this);
		togg_switch = (ToggleButton) findViewById(R.id.timeset_onoff);
		et_start_time = (TextView) findViewById(R.id.et_start_time);
		// Both the text field and its surrounding row open the picker dialog through onTouch; the
		// same holds for the stop time below.
		et_start_time.setOnTouchListener(this);
		rl_start_time = (RelativeLayout) findViewById(R.id.rl_start_time);
		rl_start_time.setOnTouchListener(this);
		rl_stop_time = (RelativeLayout) findViewById(R.id.rl_stop_time);
		rl_stop_time.setOnTouchListener(this);
		et_stop_time = (TextView) findViewById(R.id.et_stop_time);
		et_stop_time.setOnTouchListener(this);

		cb0 = (CheckBox) findViewById(R.id.week_one);
		cb0.setOnCheckedChangeListener(this);
		cb1 = (CheckBox) findViewById(R.id.week_two);
		cb1.setOnCheckedChangeListener(this);
		cb2 = (CheckBox) findViewById(R.id.week_three);
		cb2.setOnCheckedChangeListener(this);
		cb3 = (CheckBox) findViewById(R.id.week_four);
		cb3.setOnCheckedChangeListener(this);
		cb4 = (CheckBox) findViewById(R.id.week_five);
		cb4.setOnCheckedChangeListener(this);
		cb5 = (CheckBox) findViewById(R.id.week_six);
		cb5.setOnCheckedChangeListener(this);
		cb6 = (CheckBox) findViewById(R.id.week_seven);
		cb6.setOnCheckedChangeListener(this);

		ll_cb0 = (RelativeLayout) findViewById(R.id.ll_week_one);
		ll_cb0.setOnClickListener(this);
		ll_cb1 = (RelativeLayout) findViewById(R.id.ll_week_two);
		ll_cb1.setOnClickListener(this);
		ll_cb2 = (RelativeLayout) findViewById(R.id.ll_week_three);
		ll_cb2.setOnClickListener(this);
		ll_cb3 = (RelativeLayout) findViewById(R.id.ll_week_four);
		ll_cb3.setOnClickListener(this);
		ll_cb4 = (RelativeLayout) findViewById(R.id.ll_week_five);
		ll_cb4.setOnClickListener(this);
		ll_cb5 = (RelativeLayout) findViewById(R.id.ll_week_six);
		ll_cb5.setOnClickListener(this);
		ll_cb6 = (RelativeLayout) findViewById(R.id.ll_week_seven);
		ll_cb6.setOnClickListener(this);
	}

	public void initData(){

		Intent intent = getIntent();
		task_isopen = intent.getStringExtra("task_isopen");
		task_starttime = intent.getStringExtra("task_starttime");
		task_stoptime = intent.getStringExtra("task_stoptime");
		port_task_num = intent.getStringExtra("task_num");
		// Every string extra must be present, because each is compared with equals; an empty
		// string marks an absent value. Example: "0103" gives task_num "03".
		if (!port_task_num.equals("")) {
			task_num = port_task_num.substring(port_task_num.length()-2, port_task_num.length());
		}
		task_mode = intent.getStringExtra("task_mode");
		task_port = intent.getStringExtra("task_port");
		mac = intent.getStringExtra("device_mac");
		portcount =  intent.getIntExtra("device_portcount", 0);

		// The toggle listener is attached later, in initListener, so the setChecked calls below
		// leave isopen at the extra's value until the user flips the switch. A new timer passes
		// an empty extra and keeps the default "01".
		if (!task_isopen.equals("")) {
			isopen = task_isopen;
		}
		if (!task_mode.equals("")) {
			// Index 7 drives cb0 down to index 1 for cb6, mirroring onCheckedChanged. The checkbox
			// listeners are already attached, so each setChecked call can fire onCheckedChanged,
			// which writes the same value back into repeatTime.
			String modestr = BaseUtil.strto2str(task_mode);
			repeatTime = BaseUtil.strtoarray(modestr);
			if(repeatTime[7].equals("0")){

				cb0.setChecked(false);
			}else{
				cb0.setChecked(true);
			}
			if(repeatTime[6].equals("0")){
				cb1.setChecked(false);
			}else{
				cb1.setChecked(true);
			}
			if(repeatTime[5].equals("0")){
				cb2.setChecked(false);
			}else{
				cb2.setChecked(true);
			}
			if(repeatTime[4].equals("0")){
				cb3.setChecked(false);
			}else{
				cb3.setChecked(true);
			}
			if(repeatTime[3].equals("0")){
				cb4.setChecked(false);
			}else{
				cb4.setChecked(true);
			}
			if(repeatTime[2].equals("0")){
				cb5.setChecked(false);
			}else{
				cb5.setChecked(true);
			}
			if(repeatTime[1].equals("0")){
				cb6.setChecked(false);
			}else{
				cb6.setChecked(true);
			}
		}
		if (portcount<=0) {
			tv_title.setClickable(false);
			tv_title.setEnabled(false);
		}else{
			tv_title.setClickable(true);
			tv_title.setEnabled(true);
		}

		// Three modes: no port but a MAC means adding a timer on port "00" (label "添加"); neither
		// means a scene timer returned to the caller (label "确定"); a port means editing an
		// existing timer (label "保存").
		if (task_port.equals("")&&!mac.equals("")) {
			tv_title.setText("端口："+add_task_port);
			btn_right.setText("添加");
		}else if (task_port.equals("")&&mac.equals("")) {
			tv_title.setText("");
			btn_right.setText("确定");
		}else {
			tv_title.setText("端口："+task_port);
			btn_right.setText("保存");
		}
		// Any task_isopen other than "", "01" or "00" leaves the switch in its layout state while
		// isopen holds the raw value.
		if (task_isopen.equals("")) {
			togg_switch.setChecked(true);

		}else if (task_isopen.equals("01")) {
			togg_switch.setChecked(true);
		}else if (task_isopen.equals("00")) {
			togg_switch.setChecked(false);
		}

		// Times are shown verbatim; the save and add paths later require a "-" in both.
		et_start_time.setText(task_starttime);
		et_stop_time.setText(task_stoptime);

		// On a local connection each module in StartActivity.numberlist gets a callback that feeds
		// received bytes into parsedData.
		if(MainActivity.conntype==ControlType.NOTREMOTECONN){
			for (int i = 0; i < StartActivity.numberlist.size(); i++) {
				WifiModuleManager.getinstance().GetWifiModule(StartActivity.numberlist.get(i)).SetModuleCallback(new ModuleCallback() {

					@Override
					public void RcvDataNotify(WifiModule receiver, byte[] buffer) {
						System.out.println("receiver=================>"+receiver);
						// Spaces are stripped and letters upper-cased, so parsedData sees one
						// continuous upper-case hex string.
						String data = BaseUtil.byte2HexStr(buffer).replace(" ", "").toUpperCase();
						LogHelper.i("data==========================" + data);
						parsedData(data);
					}
				});
			}

		}

	}

	/**
	 * Created as a field, so it binds to the thread that constructs the activity; receiveData
	 * sends message 0 so that closing runs on that thread even when the reply came from a module
	 * callback.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					onBackPressed();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Splits a hex frame by character offsets: header 0–3, 4–7, source MAC 8–19, target MAC 20–31,
	 * order 32–33, content up to the last two characters, end tag last two. Example: a
	 * 40-character frame gives content from characters 34–37 and end tag 38–39.
	 */
	private void parsedData(String data) {
		if (BaseUtil.isNull(data)) {
			return;
		}
		// Frames shorter than 35 characters are dropped without logging.
		if (data.length() < 35) {
			return;
		}
		if (data.startsWith("error")) {
			LogHelper.i("test", "socket  parse data===========>error");
			return;
		} else {
			String headertag = data.substring(0, 4);
			String froms = data.substring(4, 8);
			String sourceMac = data.substring(8, 20);
			String taggetMac = data.substring(20, 32);
			String order = data.substring(32, 34);
			String content = data.substring(34, data.length() - 2);
			String endtag = data.substring(data.length() - 2, data.length());
			BaseUtil.getLengthAndChenc(taggetMac, sourceMac, order, content, true);
			receiveData(content, order);
		}
	}

	/**
	 * Only order "14" is acted on; every other order is just logged.
	 */
	public void receiveData(String content, String order) {
		LogHelper.i("test", "data==" + content);
		if ("14".equals(order)) {
			LogHelper.i("test", "ORDER_SETTIMING_RES==" + order);
			handler.sendEmptyMessage(0);
		}
	}

	public void initListener(){

		// Flipping the switch rewrites isopen, which the save, add and result paths all read.
		togg_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				if(isChecked){
					isopen = "01";
				}else{
					isopen= "00";
				}
			}
		});
	}


	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.title_text:
				// The popup is rebuilt each time it opens, so it always reflects the current
				// portcount.
				if (popupwindow != null && popupwindow.isShowing()) {
					popupwindow.dismiss();
				} else {
					initmPopupWindowView();
					popupwindow.showAsDropDown(v, -30, 0);
				}
				break;
			case R.id.left:
				 onBackPressed();
				break;

			case R.id.right:

				// The label set in initData selects the action; the comparison ignores surrounding
				// spaces.
				if(btn_right.getText().toString().trim().equals("保存")){
					starttime = et_start_time.getText().toString().trim();
					stoptime = et_stop_time.getText().toString().trim();
					// Dialog-picked times always contain "-" from their date part; untouched empty
					// fields fail this check and show a toast.
					if(starttime.contains("-")&&stoptime.contains("-")){
					mode = BaseUtil.arraytostr(repeatTime);

						// Content is laid out in this order: task number, hex of start, hex of
						// stop, isopen, b2h of the repeat flags, port. The port is task_port here,
						// so a popup choice changes only the title on this path.
						String content = task_num+BaseUtil.str2HexStr(BaseUtil.selectTimeToStr(starttime))+BaseUtil.str2HexStr(BaseUtil.selectTimeToStr(stoptime))+isopen+BaseUtil.b2h(mode)+task_port;
						if(MainActivity.conntype==ControlType.NOTREMOTECONN){
							// The target is the device MAC from the extras, the source is this
							// phone's MAC without colons, and the order is "13". If conntype
							// matches neither value, nothing is sent.
							setTiming(mac,BaseUtil.getMac(this).replace(":",""),"13",content);
						}else if(MainActivity.conntype==ControlType.REMOTECONN){
							setXlinkTiming(mac,BaseUtil.getMac(this).replace(":",""),"13",content);
						}

					}else{
						Toast.makeText(this, "请选择时间", Toast.LENGTH_SHORT).show();
					}


				}else if(btn_right.getText().toString().trim().equals("添加")){
					starttime = et_start_time.getText().toString().trim();
					stoptime = et_stop_time.getText().toString().trim();
					if(starttime.contains("-")&&stoptime.contains("-")){

						String mode = BaseUtil.arraytostr(repeatTime);
						System.out.println("mode======================326>"+mode);
						// "ff" fills the task-number slot, and the port comes from the popup
						// choice or the "00" default.
						String content = "ff"+BaseUtil.str2HexStr(BaseUtil.selectTimeToStr(starttime))+BaseUtil.str2HexStr(BaseUtil.selectTimeToStr(stoptime))+isopen+BaseUtil.b2h(mode)+add_task_port;
						if(MainActivity.conntype==ControlType.NOTREMOTECONN){
							setTiming(mac,BaseUtil.getMac(this).replace(":",""),"13",content);
						}else if(MainActivity.conntype==ControlType.REMOTECONN){
							setXlinkTiming(mac,BaseUtil.getMac(this).replace(":",""),"13",content);
						}

					}else{
						Toast.makeText(this, "请选择时间", Toast.LENGTH_SHORT).show();
					}


				}else if (btn_right.getText().toString().trim().equals("确定")){

					starttime = et_start_time.getText().toString().trim();
					stoptime = et_stop_time.getText().toString().trim();
					if(starttime.contains("-")&&stoptime.contains("-")){
						// Scene mode sends no frame; the values go back to the caller instead.
						toResultBack();
					}else{
						Toast.makeText(this, "请选择时间", Toast.LENGTH_SHORT).show();
					}

				}
				break;
			default:
				break;
		}
	}
	
	private void initmPopupWindowView() {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Example: i = 3 gives the label "端口：03" and add_task_port "03"; i = 12 gives "012" and
		// "12". A portcount of zero produces an empty popup.
		Button btn[] = new Button[portcount];
		for (int i = 0; i < portcount; i++) {
			btn[i] = new Button(this);
			btn[i].setText("端口："+'0'+i);
			btn[i].setTextColor(Color.BLACK);
			btn[i].setWidth(300);
			btn[i].setHeight(150);
			layout.addView(btn[i], param);
			btn[i].setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					tv_title.setText("");
					
					TextView textview = (TextView) view;
					String show = textview.getText().toString();
					tv_title.setText(show);
					add_task_port = show.substring(show.length()-2, show.length());
					if (popupwindow != null && popupwindow.isShowing()) {
						popupwindow.dismiss();
					}
				}
			});
		}
		
		// Width matches the 300-pixel buttons; height is 150 per button plus 5, so 4 ports give
		// 605.
		popupwindow = new PopupWindow(layout, 300, portcount*150+5);
			
	}
	
	public void toResultBack(){
		 // The result carries the joined flag string itself, without the b2h step used when
		 // sending.
		 mode = BaseUtil.arraytostr(repeatTime);
		Intent intent = new Intent();
		intent.putExtra("scene_isopen", isopen);
		intent.putExtra("scene_starttime", et_start_time.getText().toString().trim());
		intent.putExtra("scene_stoptime", et_stop_time.getText().toString().trim());
		intent.putExtra("scene_mode", mode);
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
	}

	public void setTiming(String des,String devicemac,String orderInstr,String content){
		try {
			OneOrder oneOrder = new OneOrder(des, devicemac, orderInstr, content);
			// The same buffer goes to every module. The loop sits inside the try, so an exception
			// stops the remaining sends and shows a toast for its kind.
			byte[] buffer = DataUtil.SendHexData(oneOrder.getFullOrder());
			for(int i = 0;i<StartActivity.numberlist.size();i++){
				Log.i("test","SocketConnActivity.modleNumber=="+StartActivity.numberlist.get(i));
				StartActivity.wifiModuleManager.GetWifiModule(StartActivity.numberlist.get(i)).SendBytes(buffer, 0, buffer.length);

			}

		}catch (NumberFormatException e){
			Toast.makeText(this, "指令发送NumberFormatException", Toast.LENGTH_SHORT).show();
		}catch (NullPointerException e){
			Toast.makeText(this, "指令发送NullPointerException", Toast.LENGTH_SHORT).show();
		}catch (Exception e){
			e.printStackTrace();
			Toast.makeText(this, "指令发送出现异常", Toast.LENGTH_SHORT).show();
		}
	}

	public void setXlinkTiming(String des,String devicemac,String orderInstr,String content){
		// No try block here, so exceptions from building the frame reach the caller.
		OneOrder oneOrder = new OneOrder(des, devicemac, orderInstr, content);
		byte[] buffer = DataUtil.SendHexData(oneOrder.getFullOrder());
		controlDevice(buffer);
	}


	@Override
	public void onBackPressed() {
		// Also used by the handler when the order "14" reply arrives; the slide animation matches
		// toResultBack.
		super.onBackPressed();
		finish();
		overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Only ACTION_DOWN opens a dialog, but true is returned for every event, so these views
		// consume all their touches.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View view =View.inflate(this, R.layout.time_select, null);
			final DatePicker datePicker = (DatePicker) view.findViewById(R.id.datepicker);
			final TimePicker timePicker = (TimePicker) view.findViewById(R.id.timepicker);
			builder.setView(view);

			// Both pickers start at the current date and time.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			datePicker.setCalendarViewShown(false);
			datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH), null);

			timePicker.setIs24HourView(true);
			timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));


			if (v.getId() == R.id.rl_start_time || v.getId() == R.id.et_start_time) {

				// The touch is forwarded to the field while its input type is TYPE_NULL, and the
				// previous type is restored afterwards.
				int inType = et_start_time.getInputType();
				et_start_time.setInputType(InputType.TYPE_NULL);
				et_start_time.onTouchEvent(event);
				et_start_time.setInputType(inType);
				builder.setTitle("选取起始时间");


				builder.setPositiveButton("确  定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								// Month is picker month + 1 and zero-padded, while hour and minute
								// are not. For example, 7:05 becomes "7:5", with two spaces
								// between date and time.
								StringBuffer sb = new StringBuffer();
								sb.append(String.format("%d-%02d-%02d",
										datePicker.getYear(),
										datePicker.getMonth() + 1,
										datePicker.getDayOfMonth()));
								sb.append("  ");
								sb.append(timePicker.getCurrentHour())
										.append(":").append(
										timePicker.getCurrentMinute());

								et_start_time.setText(sb);
								// After a start time is confirmed, focus moves on to the stop
								// field.
								et_stop_time.requestFocus();
								dialog.cancel();
							}
						});

			} else if (v.getId() == R.id.et_stop_time || v.getId() == R.id.rl_stop_time) {

				int inType = et_stop_time.getInputType();
				et_stop_time.setInputType(InputType.TYPE_NULL);
				et_stop_time.onTouchEvent(event);
				et_stop_time.setInputType(inType);
				builder.setTitle("选取结束时间");

				builder.setPositiveButton("确  定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								StringBuffer sb = new StringBuffer();
								sb.append(String.format("%d-%02d-%02d",
										datePicker.getYear(),
										datePicker.getMonth() + 1,
										datePicker.getDayOfMonth()));
								sb.append("  ");
								sb.append(timePicker.getCurrentHour())
										.append(":").append(
										timePicker.getCurrentMinute());
								
								et_stop_time.setText(sb);
								dialog.cancel();
							}
						});


			}
			Dialog dialog = builder.create();
			dialog.show();
		}

		return true;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// Mirrors initData: week_one writes index 7 and week_seven index 1; no checkbox touches
		// index 0.
		switch(buttonView.getId()){
			case R.id.week_one:
				if(isChecked){
					repeatTime[7] = "1";
				}else{
					repeatTime[7] = "0";
				}
				break;
			case R.id.week_two:
				if(isChecked){
					repeatTime[6] = "1";
				}else{
					repeatTime[6] = "0";
				}
				break;
			case R.id.week_three:
				if(isChecked){
					repeatTime[5] = "1";
				}else{
					repeatTime[5] = "0";
				}
				break;
			case R.id.week_four:
				if(isChecked){
					repeatTime[4] = "1";
				}else{
					repeatTime[4] = "0";
				}
				break;
			case R.id.week_five:
				if(isChecked){
					repeatTime[3] = "1";
				}else{
					repeatTime[3] = "0";
				}
				break;
			case R.id.week_six:
				if(isChecked){
					repeatTime[2] = "1";
				}else{
					repeatTime[2] = "0";
				}
				break;
			case R.id.week_seven:
				if(isChecked){
					repeatTime[1] = "1";
				}else{
					repeatTime[1] = "0";
				}
				break;
		}
	}

	/**
	 * 注册的广播接收者
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Device device = (Device) intent.getSerializableExtra("device");
			// Only broadcasts carrying a device with the same MAC as this screen's device are
			// handled; any without a device are ignored.
			if (device != null && device.getMacAddress().equals(TimeSettingActivity.this.device.getMacAddress())) {
				if (action.equals("recv-pipe")) {
					String xlinkdata = BaseUtil.byte2HexStr(intent.getByteArrayExtra("data")).replace(" ", "").toUpperCase();
					LogHelper.i("xlinkdata==========================" + xlinkdata);
					parsedData(xlinkdata);
				} else if (action.equals("offline")) {
					XLinkUtils.shortTips("当前设备已离线。");
				}
			}
		}
	};


	SendPipeListener sendPideListner = new SendPipeListener() {

		@Override
		public void onSendLocalPipeData(XDevice device, int code) {
			// Code 0 means the pipe send succeeded and needs no message.
			if (code == 0) {
				return;
			}
			if (code == -100) {
				XLinkUtils.shortTips("发送命令超时");
			} else if (code == 5) {//未订阅
				// Code 5 removes this device from the user's subscription list before asking the
				// user to subscribe again.
				UserManage.getInstance().removeSubDevice(myApplication.getIns().getAppid(), device.getMacAddress());
				XLinkUtils.shortTips("控制设备失败,当前帐号未订阅此设备，请重新订阅");
			} else {
				Log.e(Tag, "pipe设备:" + device.getMacAddress() + " code:" + code);
			}
		}
	};

	public void controlDevice(byte[] data) {
		// A negative return means the send could not start; results of sends that did start arrive
		// later in sendPideListner.
		int controlret = XlinkAgent.getInstance().sendPipeData(device.getXDevice(), data, sendPideListner);
		if (controlret < 0) {
			XLinkUtils.shortTips("调用发送pipe失败!" + controlret);
		}
	}
}
