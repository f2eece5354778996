/*
 * Shows and manages the timer tasks stored on one device. On each start it sends order "15",
 * either to every local Wi-Fi module in StartActivity.numberlist or, on a remote connection,
 * through the XlinkAgent pipe. Replies arrive through module callbacks or the "recv-pipe"
 * broadcast, and both paths run parsedData then receiveData. The handler then rebuilds the shared
 * data list from order "16" content. Swiping to delete sends order "18" over the same channel and
 * removes the row locally without waiting for a reply. Tapping a row or the right button opens
 * TimeSettingActivity.
 */
package com.example.tophome_android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tophome_android.R;
import com.example.tophome_android.adapter.AllTimingAdapter;
import com.example.tophome_android.base.AppManager;
import com.example.tophome_android.base.ControlType;
import com.example.tophome_android.base.myApplication;
import com.example.tophome_android.bean.OneOrder;
import com.example.tophome_android.bean.TimeTaskBean;
import com.example.tophome_android.util.BaseUtil;
import com.example.tophome_android.util.DataUtil;
import com.example.tophome_android.util.LogHelper;
import com.example.tophome_android.widget.CustomListView;
import com.example.tophome_android.widget.swipelistview.BaseSwipeListViewListener;
import com.example.tophome_android.xlink.bean.Device;
import com.example.tophome_android.xlink.manager.UserManage;
import com.example.tophome_android.xlinkutil.XLinkUtils;
import com.velrivik.wificontrol.ModuleCallback;
import com.velrivik.wificontrol.WifiModule;
import com.velrivik.wificontrol.WifiModuleManager;

import io.xlink.wifi.sdk.XDevice;
import io.xlink.wifi.sdk.XlinkAgent;
import io.xlink.wifi.sdk.listener.SendPipeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DeviceTimingActivity extends Activity implements View.OnClickListener{
	private String Tag = "DeviceTimingActivity";
	private ImageButton btn_left;
	private TextView btn_right;
	private CustomListView lv_device_timings;
	/**
	 * Backing list handed to AllTimingAdapter; setDeviceData clears and refills it in place, so
	 * the adapter keeps seeing the same object.
	 */
	private List<TimeTaskBean> data;
	private RelativeLayout rl_notiming;
	private  AllTimingAdapter adapter;
	private String name="",mac="",type="";
	private int portcount,picture;
	Device device;
	/**
	 * Content section of the last reply passed to receiveData, kept so that handler message 0 can
	 * parse it later.
	 */
	private String ccontent;
	/*******************************************************************************
	 * 监听各种通知
	 *******************************************************************************/
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String data;
			String action = intent.getAction();
			Device dev = (Device) intent.getSerializableExtra("device");
			// Replies are taken only for the device currently held in device
			// (MainActivity.device), matched by MAC address, so pipe traffic from other devices is
			// ignored.
			if (dev != null && dev.getMacAddress().equals(device.getMacAddress())) {
			
				if (action.equals("recv-pipe")) {
					 // Turns the payload into one uppercase hex string with no spaces, the same
					 // form the local module callback produces, so parsedData handles both paths
					 // alike.
					 data = BaseUtil.byte2HexStr(intent.getByteArrayExtra("data")).replace(" ", "").toUpperCase();
					LogHelper.i("xlinkdata=========================="+data);
		          
					parsedData(data);
				} else if (action.equals("offline")) {
					// 当前设备离线
					XLinkUtils.shortTips("当前设备已离线。");

				}
			}

		}
	};
	
	/**
	 * Messages: 0 parses ccontent into the list, 1 only refreshes the adapter, 2 shows the
	 * empty-state view, 3 shows the list. Posting here puts the UI work on the thread that created
	 * the handler.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			   case 0:
				   setDeviceData(ccontent);
				   break;
				case 1:
					adapter.notifyDataSetChanged();
					break;
				case 2:
					rl_notiming.setVisibility(View.VISIBLE);
					lv_device_timings.setVisibility(View.GONE);
					break;
				case 3:
					rl_notiming.setVisibility(View.GONE);
					lv_device_timings.setVisibility(View.VISIBLE);
					break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_device_timing);
		AppManager.getInstance().addActivity(this);
		initView();
		initListener();
		DisplayMetrics dm = new DisplayMetrics();
		
		 //取得窗口属性    
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		 //窗口的宽度    
		int mScreenWidth = dm.widthPixels;
		// The left offset shrinks as density rises, e.g. densityDpi 320 gives (int)(320/220*100) =
		// 145, so a 720 px wide screen gets setOffsetLeft(575).
		int pxPerInch = dm.densityDpi;
		int offset = (int)((float)pxPerInch / 220 * 100);
		
		lv_device_timings.setOffsetLeft(mScreenWidth - offset);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in initView, which runs once from onCreate.
		unregisterReceiver(mBroadcastReceiver);
		AppManager.getInstance().finishActivity(this);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Runs on every start, so returning from TimeSettingActivity builds a new adapter and
		// sends a fresh query.
		initData();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads the shared device because the receiver and controlDevice both use it, and it
		// may have changed while this screen was hidden.
		device = MainActivity.device;
		myApplication.getIns().setCurrentActivity(this);
	}

	public void initView(){
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("recv-pipe");
		myIntentFilter.addAction("offline");
		registerReceiver(mBroadcastReceiver, myIntentFilter);
		device = MainActivity.device;
		
		btn_left = (ImageButton)findViewById(R.id.left);
		btn_left.setOnClickListener(this);
		btn_right = (TextView)findViewById(R.id.right);
		btn_right.setOnClickListener(this);
		lv_device_timings = (CustomListView)findViewById(R.id.lv_device_timings);
		rl_notiming = (RelativeLayout)findViewById(R.id.rl_notiming);
		data = new ArrayList<TimeTaskBean>();
	}
	
	@SuppressLint("DefaultLocale")
	public void initData(){
		Intent intent = getIntent();
		name = intent.getStringExtra("device_name");
		mac = intent.getStringExtra("device_mac");
		type = intent.getStringExtra("device_type");
		portcount = intent.getIntExtra("device_portcount", 0);
		picture = intent.getIntExtra("device_picture", 0);
		
		// A new adapter over the same data list, so rows already loaded stay until the next order
		// "16" reply clears them.
		adapter = new AllTimingAdapter(DeviceTimingActivity.this, data);
		lv_device_timings.setAdapter(adapter);
		if(MainActivity.conntype == ControlType.NOTREMOTECONN){
			for(int i = 0; i < StartActivity.numberlist.size(); i++){
				// Replaces each listed module's callback, so raw bytes from any local module reach
				// parsedData while this screen is the latest to register.
				WifiModuleManager.getinstance().GetWifiModule(StartActivity.numberlist.get(i)).SetModuleCallback(new ModuleCallback(){
					@SuppressLint("DefaultLocale")
					@Override
					public void RcvDataNotify(WifiModule receiver, byte[] buffer) {
						System.out.println("receiver=================>"+receiver);
						String data = BaseUtil.byte2HexStr(buffer).replace(" ", "").toUpperCase();
						LogHelper.i("data=========================="+data);
						parsedData(data);
					}
				});
			}
			getTimingTask(mac, BaseUtil.getMac(DeviceTimingActivity.this).replace(":", ""), "15", "");
		adapter.setDelListener(new AllTimingAdapter.OnBtnClickListener(){            
		    @Override
		    public void onClick(int position) {
		    	TimeTaskBean task =  adapter.getItem(position);
		    	String s =task.getTasknum();
		    	// Stored task numbers are port followed by number (see setDeviceData); the delete
		    	// content swaps the two bytes, e.g. "0103" becomes "0301".
		    	String tasknum = s.substring(2, 4)+s.substring(0, 2);

		    	deleteTiming(mac, BaseUtil.getMac(DeviceTimingActivity.this).replace(":", ""), "18", tasknum);
				// The row is removed before any reply arrives; if the send fails, the list no
				// longer matches the device until the next query.
				data.remove(position);
				handler.sendEmptyMessage(1);
				lv_device_timings.closeOpenedItems();
				}
			});
		}else if(MainActivity.conntype == ControlType.REMOTECONN){
			getXlinkTimingTask(mac, BaseUtil.getMac(DeviceTimingActivity.this).replace(":", ""), "15", "");
			adapter.setDelListener(new AllTimingAdapter.OnBtnClickListener(){            
			    @Override
			    public void onClick(int position) {
			    	TimeTaskBean task =  adapter.getItem(position);
			    	String s =task.getTasknum();
			    	String tasknum = s.substring(2, 4)+s.substring(0, 2);
			    	deleteXlinkTiming(mac, BaseUtil.getMac(DeviceTimingActivity.this).replace(":", ""), "18", tasknum);
					data.remove(position);
					handler.sendEmptyMessage(1);
					lv_device_timings.closeOpenedItems();
					}
				});
		}
		/** listview刷新监听 */
		lv_device_timings.setonRefreshListener(new CustomListView.OnRefreshListener() {
			// Only waits 3 seconds off the UI thread and then ends the refresh animation; no new
			// query is sent.
			public void onRefresh() {
				lv_device_timings.closeOpenedItems();
				new AsyncTask<Void, Void, Void>() {
					protected Void doInBackground(Void... params) {
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						lv_device_timings.onRefreshComplete();
					}
				}.execute();
			}
		});

		lv_device_timings.setSwipeListViewListener(new BaseSwipeListViewListener() {
			public void onClickFrontView(int position) {
				// The adapter index is the list position minus one.
				super.onClickFrontView(position - 1);
				TimeTaskBean task =  adapter.getItem(position-1);
				Intent intent = new Intent(DeviceTimingActivity.this,TimeSettingActivity.class);
				intent.putExtra("task_isopen",task.getIsopen());
				intent.putExtra("task_starttime",task.getStarttime());
				intent.putExtra("task_stoptime",task.getStoptime());
				intent.putExtra("task_mode",task.getTaskmode());
				intent.putExtra("task_num",task.getTasknum());
				intent.putExtra("task_port",task.getTaskport());
				intent.putExtra("device_mac",mac);
				// -1 is passed here, while toTimeSetting passes the real portcount.
				intent.putExtra("device_portcount",-1);
				startActivity(intent);

			}
		});

	}

	/********************************
	 * Init Listener for this module
	 ********************************/

	public void initListener(){

	}
	
	private void parsedData(String data){
		// Frames shorter than 35 hex characters cannot hold the 34-character header plus the
		// 2-character trailer, so they are dropped.
		if(BaseUtil.isNull(data) || data.length() < 35){
			return;
		}
			// A string that starts with "error" cannot occur after the uppercase conversion done
			// by both callers, so this branch is only hit if other callers pass lowercase text.
			if(data.startsWith("error")){
				LogHelper.i("test", "socket  parse data===========>error");
			}
			else{
				@SuppressWarnings("unused")
				String datatou = data.substring(0, 4);
				// Layout in hex characters: 4 header, 4 size, 12 source MAC, 12 target MAC, 2
				// order, variable content, 2 trailer.
				String datasize = data.substring(4, 8);
				String sourcemac = data.substring(8, 20);
				String taggetmac = data.substring(20, 32);
				String order = data.substring(32, 34);
				String content = data.substring(34, data.length() - 2);
				@SuppressWarnings("unused")
				String datawei = data.substring(data.length() - 2, data.length());
				// The target MAC is passed before the source MAC; the frame is used only if the
				// computed length matches the received size field, case-insensitively.
				String[] chend_length = BaseUtil.getLengthAndChenc(taggetmac, sourcemac,order, content, true);
				if (datasize.toUpperCase(Locale.getDefault()).equals(chend_length[0].toUpperCase(Locale.getDefault()))) {
					receiveData(content, order);
				}
			}
	}
	/**
	 * 接收数据处理
	 * 
	 * @param content
	 * @param order
	 */
	public void receiveData(String content, String order) {
		LogHelper.i("test", "data=="+ content);
		// ccontent is overwritten for every order, but only order "16" triggers parsing, so a
		// later non-"16" frame arriving before message 0 is handled would replace the content to
		// be parsed.
		ccontent = content;
			if ("16".equals(order)) {
				LogHelper.i("test", "ORDER_DEVICES_RES=="+ order);
				handler.sendEmptyMessage(0);
			}
	}
	
	private List<TimeTaskBean> setDeviceData(String content)
	{
		// Clearing first means an empty reply leaves no stale rows and shows the empty view
		// through message 2.
		data.clear();
		if(!content.equals("")){
			handler.sendEmptyMessage(3);
			// Each task record is 56 hex characters; integer division drops any partial trailing
			// record, e.g. 120 characters give 2 tasks and 8 are ignored.
			int count = content.length()/56;
			List<String> list  = new ArrayList<String>();
			for (int i = 0; i < count; i++) {
				String str =  content.substring(i*56, (i+1)*56);
				System.out.println(str);
				list.add(str);
			}
		   for (int i = 0; i < list.size(); i++) {
			String timetasknum = list.get(i).substring(0, 2);
			// Start and stop times are 24 hex characters each, decoded by hexStr2Str and then
			// formatted by getTime3.
			String taskstarttime = list.get(i).substring(2, 26);
			String taskstoptime = list.get(i).substring(26, 50);
			String taskisopen = list.get(i).substring(50, 52);
			String taskmode = list.get(i).substring(52, 54);
			String taskport = list.get(i).substring(54, 56);

			LogHelper.i("timetasknum===============>", timetasknum);
			LogHelper.i("taskstarttime===============>", taskstarttime);
			LogHelper.i("taskstoptime===============>", taskstoptime);
			LogHelper.i("taskisopen===============>", taskisopen);
			LogHelper.i("taskmode===============>", taskmode);
			LogHelper.i("taskport===============>", taskport);
		
			TimeTaskBean timeTaskBean = new TimeTaskBean();
			// Port goes first, e.g. port "01" and number "03" store "0103"; the delete listeners
			// rely on this order when they swap it back.
			timeTaskBean.setTasknum(taskport+timetasknum);
			timeTaskBean.setStarttime(BaseUtil.getTime3(BaseUtil.hexStr2Str(taskstarttime)));
			timeTaskBean.setStoptime(BaseUtil.getTime3(BaseUtil.hexStr2Str(taskstoptime)));
			timeTaskBean.setIsopen(taskisopen);
			timeTaskBean.setTaskmode(taskmode);
			timeTaskBean.setTaskport(taskport);
			data.add(timeTaskBean);
			}
		}else{
			handler.sendEmptyMessage(2);
		}
		// Called directly here as well as through messages 2 and 3, because setDeviceData already
		// runs on the handler's thread.
		adapter.notifyDataSetChanged();
		return data;
	}
	
	/** 删除设备定时 */
	public void deleteTiming(String des, String devicemac, String orderInstr,String content) {
		try {
			OneOrder oneOrder = new OneOrder(des, devicemac, orderInstr, content);
			byte[] buffer = DataUtil.SendHexData(oneOrder.getFullOrder());
			for (int i = 0; i < StartActivity.numberlist.size(); i++) {
				Log.i("test","SocketConnActivity.modleNumber=="+ StartActivity.numberlist.get(i));
				StartActivity.wifiModuleManager.GetWifiModule(StartActivity.numberlist.get(i)).SendBytes(buffer,0,buffer.length);
			}
		} catch (NumberFormatException e1) {			
			Toast.makeText(DeviceTimingActivity.this, "指令发送NumberFormatException", Toast.LENGTH_SHORT).show();
		}catch (NullPointerException e2) {
			Toast.makeText(DeviceTimingActivity.this, "指令发送NullPointerException", Toast.LENGTH_SHORT).show();
		}catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(DeviceTimingActivity.this, "指令发送出现异常", Toast.LENGTH_SHORT).show();
		}
	}
	/** 删除设备定时 */
	public void deleteXlinkTiming(String des, String devicemac, String orderInstr,String content) {
			OneOrder oneOrder = new OneOrder(des, devicemac, orderInstr, content);
			byte[] buffer = DataUtil.SendHexData(oneOrder.getFullOrder());
			controlDevice(buffer);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			onBackPressed();
			break;
		case R.id.right:
			toTimeSetting();
			break;

		default:
			break;
		}

	}

	public void toTimeSetting() {
		 // Empty task fields make TimeSettingActivity start a new task rather than edit an
		 // existing one, and the real portcount goes with it.
		 Intent intent = new Intent(DeviceTimingActivity.this,TimeSettingActivity.class);
		 intent.putExtra("task_isopen","");
		 intent.putExtra("task_starttime","");
		 intent.putExtra("task_stoptime","");
		 intent.putExtra("task_mode","");
		 intent.putExtra("task_num","");
		 intent.putExtra("task_port","");
		 intent.putExtra("device_mac",mac);
		 intent.putExtra("device_portcount",portcount);
		 startActivity(intent);

	}
	/**
	 * Local query; content is "" when called from initData, so the frame carries only the order.
	 */
	public void getTimingTask(String des, String devicemac, String orderInstr,String content) {
		try {
			OneOrder oneOrder = new OneOrder(des, devicemac, orderInstr, content);
			byte[] buffer = DataUtil.SendHexData(oneOrder.getFullOrder());
			for (int i = 0; i < StartActivity.numberlist.size(); i++) {
				Log.i("test","SocketConnActivity.modleNumber=="+ StartActivity.numberlist.get(i));
				StartActivity.wifiModuleManager.GetWifiModule(StartActivity.numberlist.get(i)).SendBytes(buffer,0, buffer.length);
			}
		} catch (NumberFormatException e1) {
			Toast.makeText(DeviceTimingActivity.this, "指令发送NumberFormatException", Toast.LENGTH_SHORT).show();
		}catch (NullPointerException e2) {
			Toast.makeText(DeviceTimingActivity.this, "指令发送NullPointerException", Toast.LENGTH_SHORT).show();
		}catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(DeviceTimingActivity.this, "指令发送出现异常", Toast.LENGTH_SHORT).show();
		}
	}
	/** 获取Xlink设备定时  */
	public void getXlinkTimingTask(String des, String devicemac, String orderInstr,String content) {
			OneOrder oneOrder = new OneOrder(des, devicemac, orderInstr, content);
			byte[] buffer = DataUtil.SendHexData(oneOrder.getFullOrder());
			controlDevice(buffer);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// Uses a slide-out-right animation so that leaving this screen looks like going back.
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

	}
	// 通用发送pipe
		public void controlDevice(byte[] data) {
			// A negative return means the send call itself failed, and the code is shown to the
			// user; delivery results arrive later in sendPideListner.
			int controlret = XlinkAgent.getInstance().sendPipeData(device.getXDevice(), data, sendPideListner);
			if (controlret < 0) {
				XLinkUtils.shortTips("调用发送pipe失败!" + controlret);
			}
		}
		SendPipeListener sendPideListner = new SendPipeListener() {
			@Override
			public void onSendLocalPipeData(XDevice xDevice, int status) {
				// Status 0 does nothing, -100 shows a timeout tip, 5 also drops the device from
				// this app's subscription list through UserManage, and any other code is only
				// logged.
				if (status == 0) {
					// 成功
				} else if (status == -100) {
					XLinkUtils.shortTips("发送命令超时");
				} else if (status == 5) {
					// 此帐号没有订阅此设备
					UserManage.getInstance().removeSubDevice(myApplication.getIns().getAppid(), xDevice.getMacAddress());
					XLinkUtils.shortTips("控制设备失败,当前帐号未订阅此设备，请重新订阅");
				} else {
					// 其他
					Log.e(Tag, "pipe设备:" + xDevice.getMacAddress() + " code:" + status);
				}

			}
		};
}
