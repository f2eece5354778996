/*
 * Shows the devices known to a home-automation host and keeps that list current over one of two
 * transports: a local Wi-Fi module (NOTREMOTECONN) driven through WifiModuleManager, or a remote
 * pipe (REMOTECONN) through XlinkAgent. Outgoing orders are built with OneOrder, turned into bytes
 * by DataUtil.SendHexData and sent to every module in StartActivity.numberlist or over the pipe.
 * Replies arrive through a ModuleCallback or the "recv-pipe" broadcast, become an uppercase hex
 * string, and pass through parsedData and receiveData. The Handler then rebuilds the shared static
 * device lists, while a 30 s timer and the module-search callbacks recover a lost connection.
 */
package com.example.tophome_android.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.example.tophome_android.R;
import com.example.tophome_android.activity.AddDeviceActivity;
import com.example.tophome_android.activity.DeviceDetailActivity;
import com.example.tophome_android.activity.EditDeviceInfoActivity;
import com.example.tophome_android.activity.MainActivity;
import com.example.tophome_android.activity.StartActivity;
import com.example.tophome_android.activity.WifiConfigureActivity;
import com.example.tophome_android.adapter.AllDeviceAdapter;
import com.example.tophome_android.base.ControlType;
import com.example.tophome_android.base.myApplication;
import com.example.tophome_android.bean.DeviceBean;
import com.example.tophome_android.bean.OneOrder;
import com.example.tophome_android.util.BaseUtil;
import com.example.tophome_android.util.DataUtil;
import com.example.tophome_android.util.LogHelper;
import com.example.tophome_android.widget.CustomListView;
import com.example.tophome_android.widget.swipelistview.BaseSwipeListViewListener;
import com.example.tophome_android.xlink.bean.Device;
import com.example.tophome_android.xlink.manager.UserManage;
import com.example.tophome_android.xlinkutil.XLinkUtils;
import com.velrivik.wificontrol.ActResultCallback;
import com.velrivik.wificontrol.ActResultData;
import com.velrivik.wificontrol.ModuleCallback;
import com.velrivik.wificontrol.WifiModule;
import com.velrivik.wificontrol.WifiModuleManager;

import io.xlink.wifi.sdk.XDevice;
import io.xlink.wifi.sdk.XlinkAgent;
import io.xlink.wifi.sdk.listener.SendPipeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 设备页面
 * */
public class TabDeviceFragment extends Fragment implements View.OnClickListener,
		AbsListView.OnScrollListener {
	/**
	 * Told about the rebuilt list at the end of setDeviceData; when it is null nobody is notified.
	 */
	private GetDeviceCallback getDeviceCallback;
	private AllDeviceAdapter adapter;
	private ProgressDialog progress;
	private String TAG = "TabDeviceFragment";
	private ImageButton btn_right;
	/**
	 * Remote sends go to this device, and broadcasts are filtered by its MAC; it is reloaded from
	 * MainActivity.device in onViewCreated and onResume.
	 */
	Device device;

	private CustomListView mlistview;
	/**
	 * These static lists are recreated in onCreate and cleared and refilled on every parse, so
	 * other screens reading them see the latest list; data is also the adapter's backing list.
	 */
	public static List<DeviceBean> data; // 所有设备（包括主机），主机的类型为"01"
	public static List<DeviceBean> switchOrHostDataOrSwitchPanel;// 只有开关或主机或开关面板(开关或主机或开关面板)
	public static List<DeviceBean> scenePanelData;// 只有情景面板
	public static List<DeviceBean> switchPanelData;// 只有开关面板

	private DeviceBean deviceBean;// 一个单独的设备

	/**
	 * Written by receiveData and read later by handler message 3, so the parse uses whatever
	 * content was stored last when that message runs.
	 */
	private String ccontent;// 模块返回的设备数据，交由handler解析

	/**
	 * The 30 s timeout clears this flag and message 7 sets it again on any module data; message 8
	 * searches for modules only while it stays false.
	 */
	private boolean isSocketConn = true;// socket连接成功
	private Timer timer;

	/**
	 * Remote inbound path: only broadcasts for the same MAC as this fragment's device are handled.
	 * Pipe bytes become the same spaceless uppercase hex form that the local callback produces, so
	 * both paths share parsedData.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Device device = (Device) intent.getSerializableExtra("device");
			if (device != null) {
				if (device.getMacAddress().equals(
						TabDeviceFragment.this.device.getMacAddress())) {
					if (action.equals("recv-pipe")) {
						String xlinkdata = BaseUtil.byte2HexStr(
								intent.getByteArrayExtra("data"))
								.replace(" ", "").toUpperCase();
						LogHelper.i("xlinkdata=========================="
								+ xlinkdata);
						parsedData(xlinkdata);
					} else if (action.equals("offline")) {
						XLinkUtils.shortTips("当前设备已离线。");
					}
				}

			}

		}
	};

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registerReceiver call in onActivityCreated, which runs once per view.
		getActivity().unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each new instance replaces the static lists, dropping any left by an earlier instance.
		data = new ArrayList<DeviceBean>();
		switchOrHostDataOrSwitchPanel = new ArrayList<DeviceBean>();
		scenePanelData = new ArrayList<DeviceBean>();
		switchPanelData = new ArrayList<DeviceBean>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_devicelist, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		device = MainActivity.device;

		mlistview = (CustomListView) view.findViewById(R.id.devicelist);
		mlistview.setOnScrollListener(this);
		btn_right = (ImageButton) view.findViewById(R.id.right);
		btn_right.setOnClickListener(this);

		DisplayMetrics dm = new DisplayMetrics();
		// 获取屏幕信息
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int mScreenWidth = dm.widthPixels;
		// The swipe offset leaves 100 px scaled by densityDpi/220 visible; for example, a 1080 px
		// wide screen at 440 dpi gives px = 200 and an offset of 880.
		int px = (int) (100 * (dm.densityDpi / 220f));
		mlistview.setOffsetLeft(mScreenWidth - px);

	}

	/**
	 * Returns a new array holding byte_1 and then byte_2; inputs of 3 and 2 bytes give 5 bytes,
	 * with byte_2 starting at index 3.
	 */
	public byte[] byteMerger(byte[] byte_1, byte[] byte_2) {
		byte[] byte_3 = new byte[byte_1.length + byte_2.length];
		System.arraycopy(byte_1, 0, byte_3, 0, byte_1.length);
		System.arraycopy(byte_2, 0, byte_3, byte_1.length, byte_2.length);
		return byte_3;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("recv-pipe");
		myIntentFilter.addAction("offline");
		// 注册广播
		getActivity().registerReceiver(mBroadcastReceiver, myIntentFilter);
		// In local mode a module found disconnected here starts a module search through message 5.
		ToConfig();

		adapter = new AllDeviceAdapter(getActivity(), data);
		mlistview.setAdapter(adapter);

		// Every module number gets its own callback, so replies from any module reach parsedData;
		// message 7 goes first so that incoming data cancels a pending refresh timeout.
		if (MainActivity.conntype == ControlType.NOTREMOTECONN) {
			for (int i = 0; i < StartActivity.numberlist.size(); i++) {
				System.out.println(StartActivity.numberlist);
				int modeNumber = StartActivity.numberlist.get(i); // 模块编号
				WifiModuleManager.getinstance().GetWifiModule(modeNumber)
						.SetModuleCallback(new ModuleCallback() {
							@Override
							public void RcvDataNotify(WifiModule receiver,
									byte[] buffer) {
								handler.sendEmptyMessage(7);
								System.out.println("bufferlength222222=================>"
										+ buffer.length);
								System.out.println("receiver2222=================>"
										+ receiver);
								String data = BaseUtil
										.byte2HexStr(buffer)
										.replace(" ", "").toUpperCase();
								LogHelper.i("data=========================="
										+ data);
								parsedData(data);

							}

						});
			}

			// Syncs the host clock once, when the activity is created; the device list is
			// requested in onResume.
			sendTime();

			adapter.setDelListener(new AllDeviceAdapter.OnBtnClickListener() {

				@Override
				public void onClick(int position) {

					DeviceBean device = adapter.getItem(position);
					// Hosts (type 01) are never removed. For other rows, order 17 is sent and the
					// row is dropped from data at once without waiting for a reply, and message 1
					// then refreshes the list.
					if (!device.getType().equals("01")) {
						deleteDevice(
								device.getMac(),
								BaseUtil.getMac(getActivity()).replace(":", ""),
								"17", "");
						data.remove(position);
						handler.sendEmptyMessage(1);
						mlistview.closeOpenedItems();
					}

				}
			});

		} else if (MainActivity.conntype == ControlType.REMOTECONN) {
			// Same flow as local mode, but time sync and deletes go over the remote pipe through
			// controlDevice.
			xlinkSendTime();
			adapter.setDelListener(new AllDeviceAdapter.OnBtnClickListener() {

				@Override
				public void onClick(int position) {

					DeviceBean device = adapter.getItem(position);
					if (!device.getType().equals("01")) {
						xlinkDeleteDevice(
								device.getMac(),
								BaseUtil.getMac(getActivity()).replace(":", ""),
								"17", "");
						data.remove(position);
						handler.sendEmptyMessage(1);
						mlistview.closeOpenedItems();
					}

				}
			});
		}

		/** 点击设备行，进入设备控制面板页面 */
		mlistview.setSwipeListViewListener(new BaseSwipeListViewListener() {

			@Override
			public void onClickFrontView(int position) {
				super.onClickFrontView(position - 1);
				// The adapter index is taken as the reported position minus one, both for the base
				// handler and for the lookup.
				DeviceBean device = adapter.getItem(position - 1);
				// Type 04 opens the edit screen and any other type opens the detail screen, with
				// the same five extras in both cases.
				if (device.getType().equals("04")) { // 只有情景面板可以进行编辑
					Intent mIntent = new Intent(getActivity(),
							EditDeviceInfoActivity.class);
					mIntent.putExtra("device_name", device.getName());
					mIntent.putExtra("device_mac", device.getMac());
					mIntent.putExtra("device_type", device.getType());
					mIntent.putExtra("device_portcount", device.getPortCount());
					mIntent.putExtra("device_picture", device.getPicture());
					startActivity(mIntent);
				} else {
					Intent mIntent = new Intent(getActivity(),
							DeviceDetailActivity.class);
					mIntent.putExtra("device_name", device.getName());
					mIntent.putExtra("device_mac", device.getMac());
					mIntent.putExtra("device_type", device.getType());
					mIntent.putExtra("device_portcount", device.getPortCount());
					mIntent.putExtra("device_picture", device.getPicture());
					startActivity(mIntent);
				}
			}
		});

	}

	/** 启动定时器 */
	public void StartTimer() {
		// Cancelling the old timer keeps at most one timeout pending; message 7 cancels it when
		// data arrives.
		if (timer != null)
			timer.cancel();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// 在此判断是否超时......
				if (progress != null) {
					progress.dismiss();
					isSocketConn = false;
					handler.sendEmptyMessage(8);
				}
			}
		}, 30 * 1000);// 超时设定时间为30s
	}

	
	/**
	 * Takes one reply frame as a hex string. A string that BaseUtil.isNull reports opens Wi-Fi
	 * configuration, a string starting with "error" is only logged, and a frame shorter than 36
	 * characters is ignored.
	 */
	private void parsedData(String data) {

		if (BaseUtil.isNull(data)) {

			/** 跳转配置wifi */
			Intent intent = new Intent(getActivity(),
					WifiConfigureActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.popwin_in,
					R.anim.popwin_out);
		} else if (data.startsWith("error")) {
			LogHelper.i("test", "socket  parse data===========>error");
		} else {

			// Layout in hex characters: 4 flag, 4 version, 12 source MAC, 12 target MAC, 2 order,
			// then the content, then a 2-character checksum. A 40-character frame gives content at
			// characters 34 to 37, which is 2 bytes.
			if (data.length() >= 36) {
				String androidFlag = data.substring(0, 4);
				String ver = data.substring(4, 8);
				String sourceMac = data.substring(8, 20);
				String taggetMac = data.substring(20, 32);
				String order = data.substring(32, 34);
				String content = data.substring(34, data.length() - 2);
				String sumChenc = data
						.substring(data.length() - 2, data.length());

				BaseUtil.getLengthAndChenc(taggetMac,
						sourceMac, order, content, true);
				receiveData(content, order);

			}

		}
	}

	/** 跳转到底层配置界面 */
	private void ToConfig() {
		// Only the last module number in the list is checked; with an empty list, or in remote
		// mode, nothing happens.
		if (MainActivity.conntype == ControlType.NOTREMOTECONN) {
			// 判断是否连接，若无连接，重新搜索模块
			if (StartActivity.numberlist.size() > 0) {
				int i = StartActivity.numberlist.size() - 1;
				int number = StartActivity.numberlist.get(i);
				if (!WifiModuleManager.getinstance().GetWifiModule(number)
						.ConnectOrNot()) {// 连接信号为false时，为连接断开
					LogHelper.i("第" + number + "个模块没有连接，将返回连接页面");
					Toast.makeText(getActivity(), "已于主机断开连接，请重新连接",
							Toast.LENGTH_SHORT).show();
					handler.sendEmptyMessage(5);
				}
			}
		} else {
			// xlink方式连接
		}
	}

	/** 主机连接 */
	private long connectmodle(String ip, int port, int timeout) {
		// Always uses module slot 0; the port is narrowed to a 16-bit char, which holds any port
		// from 0 to 65535.
		return StartActivity.wifiModuleManager.ConnectModule(0, ip,
				(char) port, timeout);
	}

	/**
	 * 删除设备（本地连接）
	 */
	public void deleteDevice(String des, String devicemac, String orderInstr,
			String content) {
		try {
			// FFFFFFFFFFFF is the target that the get-all and time orders use and that the toast
			// treats as the host, so it is refused here. Any other target gets the same frame sent
			// to every module in numberlist.
			if (!des.equals("FFFFFFFFFFFF")) {
				OneOrder order = new OneOrder(des, devicemac, orderInstr,
						content);

				byte[] buffer = DataUtil.SendHexData(order.getFullOrder());
				for (int i = 0; i < StartActivity.numberlist.size(); i++) {
					Log.i("test",
							"SocketConnActivity.modleNumber=="
									+ StartActivity.numberlist.get(i));
					StartActivity.wifiModuleManager.GetWifiModule(
							StartActivity.numberlist.get(i)).SendBytes(buffer,
							0, buffer.length);
				}
			} else {
				Toast.makeText(getActivity(), "主机无法删除", Toast.LENGTH_SHORT)
						.show();
			}

		} catch (NumberFormatException e) {
			Toast.makeText(getActivity(), "指令发送NumberFormatException",
					Toast.LENGTH_SHORT).show();
		} catch (NullPointerException e) {
			Toast.makeText(getActivity(), "指令发送NullPointerException",
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), "指令发送出现异常", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * xlink方式删除设备
	 */
	public void xlinkDeleteDevice(String des, String devicemac,
			String orderInstr, String content) {
		// Same host check as deleteDevice, but the frame goes to the single remote device through
		// the pipe.
		if (des.equals("FFFFFFFFFFFF")) {
			Toast.makeText(getActivity(), "主机无法删除", Toast.LENGTH_SHORT).show();
		} else {
			OneOrder order = new OneOrder(des, devicemac, orderInstr, content);
			byte[] buffer = DataUtil.SendHexData(order.getFullOrder());
			controlDevice(buffer);
		}
	}

	/**
	 * 获取所有设备
	 * */
	private void getAllDevices() {

		try {
			// Order 04 with empty content is addressed to FFFFFFFFFFFF with this phone's MAC,
			// colons removed, as the source.
			OneOrder order = new OneOrder("FFFFFFFFFFFF", BaseUtil.getMac(
					getActivity()).replace(":", ""), "04",
					BaseUtil.str2HexStr(""));

			byte[] buffer = DataUtil.SendHexData(order.getFullOrder());
			for (int i = 0; i < StartActivity.numberlist.size(); i++) {
				Log.i("test",
						"SocketConnActivity.modleNumber=="
								+ StartActivity.numberlist.get(i));
				StartActivity.wifiModuleManager.GetWifiModule(
						StartActivity.numberlist.get(i)).SendBytes(buffer, 0,
						buffer.length);
			}

		} catch (NumberFormatException e) {
			Toast.makeText(getActivity(), "指令发送NumberFormatException",
					Toast.LENGTH_SHORT).show();
		} catch (NullPointerException e) {
			Toast.makeText(getActivity(), "指令发送NullPointerException",
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), "指令发送出现异常", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * xlink方式获取所有设备
	 */
	private void getXlinkAllDevices() {
		OneOrder order = new OneOrder("FFFFFFFFFFFF", BaseUtil.getMac(
				getActivity()).replace(":", ""), "04", BaseUtil.str2HexStr(""));
		byte[] buffer = DataUtil.SendHexData(order.getFullOrder());
		controlDevice(buffer);
	}

	/** 发送时间 */
	public void sendTime() {
		try {
			// Order 32 carries BaseUtil.getSendTime as hex text, in the same local fan-out as
			// getAllDevices.
			OneOrder oneOrder = new OneOrder("FFFFFFFFFFFF", BaseUtil.getMac(
					getActivity()).replace(":", ""), "32",
					BaseUtil.str2HexStr(BaseUtil.getSendTime()));
			byte[] buffer = DataUtil.SendHexData(oneOrder.getFullOrder());
			for (int i = 0; i < StartActivity.numberlist.size(); i++) {
				Log.i("test",
						"SocketConnActivity.modleNumber=="
								+ StartActivity.numberlist.get(i));
				StartActivity.wifiModuleManager.GetWifiModule(
						StartActivity.numberlist.get(i)).SendBytes(buffer, 0,
						buffer.length);
			}
		} catch (NumberFormatException e) {
			Toast.makeText(getActivity(), "指令发送NumberFormatException",
					Toast.LENGTH_SHORT).show();
		} catch (NullPointerException e) {
			Toast.makeText(getActivity(), "指令发送NullPointerException",
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), "指令发送出现异常", Toast.LENGTH_SHORT).show();
		}

	}
	
	/**
	 * xlink方式时间同步
	 */
	public void xlinkSendTime(){
		OneOrder oneOrder = new OneOrder("FFFFFFFFFFFF", BaseUtil.getMac(
				getActivity()).replace(":", ""), "32",
				BaseUtil.str2HexStr(BaseUtil.getSendTime()));
		byte[] buffer = DataUtil.SendHexData(oneOrder.getFullOrder());
		controlDevice(buffer);
	}

	/** 获取所有设备 */
	public void getAllDevice() {
		// The dialog is shown and the timeout started before sending, so a reply that arrives
		// quickly can still dismiss the dialog (message 2) and cancel the timer (message 7).
		handler.sendEmptyMessage(4);// 显示刷新
		StartTimer();
		getAllDevices();
	}
	
	/** xlink方式获取所有设备 */
	public void getXlinkAllDevice(){
		handler.sendEmptyMessage(4);// 显示刷新
		StartTimer();
		getXlinkAllDevices();
	}

	/**
	 * 解析设备从底层socket获取的消息并添加到集合中，刷新界面显示
	 * 
	 * */
	private List<DeviceBean> setDeviceData(String content) {
		// The list is rebuilt from scratch, so a failed or empty parse leaves data empty.
		data.clear();

		List<String> list = new ArrayList<String>();
		String dataLength = "";// 已解析的设备数据
		String deviceNumber = "";// 当前设备数据的长度（字节数）
		// Runs at most once and only peeks at the first length byte; the loop below reads it
		// again.
		for (int i = 0; i < 1 && content.length() >= 2; i++) {
			deviceNumber = content.substring(dataLength.length() + 2 * i,
					dataLength.length() + 2 * i + 2);
		}

		String deviceInstruction = "";
		// Each record is one length byte N followed by N bytes; start adds 2 characters per length
		// byte already read to the record bodies collected in dataLength. For "03AABBCC02DDEE",
		// start 0 gives "AABBCC", start 8 gives "DDEE", and at start 14 the loop ends; a truncated
		// record stops the scan.
		for (int i = 0; deviceNumber != null
				&& 2 * i + dataLength.length() < content.length(); i++) {
			int start = 2 * i + dataLength.length();
			if (start + 2 > content.length()) {
				break;
			}
			deviceNumber = content.substring(start, start + 2);
			int end = start + 2 + 2 * Integer.parseInt(deviceNumber, 16);
			if (end > content.length()) {
				break;
			}
			deviceInstruction = content.substring(start + 2, end);
			dataLength = dataLength + deviceInstruction;
			list.add(deviceInstruction);
		}
		System.out.println("设备个数：" + list.size());
		for (int i = 0; i < list.size(); i++) {
			String deviceInstr = list.get(i);
			// The last 18 characters of a record are the 12-character MAC and one byte each of
			// type, port count and picture; anything before them is the hex-encoded name. A
			// 22-character record has a 2-byte name, and records shorter than 18 characters are
			// skipped.
			if (deviceInstr.length() < 18) {
				continue;
			}
			String deviceNameInstr = deviceInstr.substring(0, deviceInstr
					.length() - 18);
			String deviceMacInstr = deviceInstr.substring(deviceNameInstr
					.length(), deviceInstr.length() - 6);
			String deviceTypeInstr = deviceInstr.substring(deviceInstr.length()
					- 6, deviceInstr.length() - 4);
			String devicePortCountInstr = deviceInstr.substring(deviceInstr
					.length() - 4, deviceInstr.length() - 2);

			String devicePictureInstr = deviceInstr.substring(deviceInstr
					.length() - 2, deviceInstr.length());
			LogHelper.i("deviceInstr==========================>" + deviceInstr
					+ "deviceNameInstr======================>"
					+ deviceNameInstr + "deviceMacInstr=======================>"
					+ deviceMacInstr + "deviceTypeInstr======================>"
					+ deviceTypeInstr + "devicePortCountInstr=================>"
					+ devicePortCountInstr + "devicePictureInstr===================>"
					+ devicePictureInstr);

			DeviceBean deviceBean = new DeviceBean();
			deviceBean.setName(BaseUtil.hexStr2Str(deviceNameInstr));
			deviceBean.setMac(deviceMacInstr);
			deviceBean.setType(deviceTypeInstr);
			deviceBean.setPortCount(Integer.parseInt(devicePortCountInstr, 16));
			deviceBean.setPicture(Integer.parseInt(devicePictureInstr, 16));
			data.add(deviceBean);

		}
		// 分类
		switchOrHostDataOrSwitchPanel.clear();
		switchPanelData.clear();
		scenePanelData.clear();
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).getType().equals("01")) { // 主机
				switchOrHostDataOrSwitchPanel.add(data.get(i));
			} else if (data.get(i).getType().equals("02")) { // 开关控制器

				switchOrHostDataOrSwitchPanel.add(data.get(i));

			} else if (data.get(i).getType().equals("03")
					|| data.get(i).getType().equals("05")
					|| data.get(i).getType().equals("06")) { // 3:六开关4路

				// 5:一路三位开关

				// 6:一路一位开关

				switchPanelData.add(data.get(i));
				switchOrHostDataOrSwitchPanel.add(data.get(i));
			} else if (data.get(i).getType().equals("04")) { // 4:情景面板
				scenePanelData.add(data.get(i));

			} else if (data.get(i).getType().equals("07")
					|| data.get(i).getType().equals("08")) {
				// 7:排插
				// 8:单犁插座
				switchOrHostDataOrSwitchPanel.add(data.get(i));

			}
		}
		// The adapter shares data with this method, so notifying it is enough to redraw the list.
		adapter.notifyDataSetChanged();
		if (getDeviceCallback != null) {
			getDeviceCallback.getDataOver(data);
		}
		return data;
	}

	/**
	 * 处理主机返回的指令
	 * @param content 指令内容
	 * @param order 指令类型
	 */
	public void receiveData(String content, String order) {
		LogHelper.i("test", "data==" + content);
		// Any parsed reply dismisses the refresh dialog, whatever its order code.
		handler.sendEmptyMessage(2);// 取消刷新框
		this.ccontent = content;
		// Order 02 starts a new full device request, which shows the dialog and restarts the timer
		// again.
		if ("02".equals(order)) {
			LogHelper.i("test", "ORDER_LEARN_RES==" + order);
			getAllDevice();
		} else if ("05".equals(order)) {
			LogHelper.i("test", "ORDER_DEVICES_RES==" + order);
			// Non-empty order 05 content is parsed as the device list by message 3; content of
			// exactly "01", "02" or "03" also shows a learn-success toast.
			if (!content.equals("")) {
				handler.sendEmptyMessage(3);
				if ("01".equals(content)) {
					Toast.makeText(getActivity(), "开关控制器学习成功",
							Toast.LENGTH_SHORT).show();
				} else if ("02".equals(content)) {
					Toast.makeText(getActivity(), "开关面板学习成功",
							Toast.LENGTH_SHORT).show();
				} else if ("03".equals(content)) {
					Toast.makeText(getActivity(), "情景面板学习成功",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
		else if ("06".equals(order)) {
			LogHelper.i("test", "ORDER_SWITCH==" + order);
		}
	}

	/**
	 * Module callbacks, the timer and search results post these codes rather than touching views
	 * directly: 0 and 1 refresh, 2 hides the dialog, 3 parses ccontent, 4 shows the dialog, 5 and
	 * 8 search, 6 connects, 7 marks data received, and 9 opens Wi-Fi setup.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				adapter.notifyDataSetChanged();
				break;
			case 1:
				adapter.notifyDataSetChanged();
				break;
			case 2:
				if (progress != null)
					progress.dismiss();
				break;
			case 3:
				setDeviceData(ccontent);
				break;
			case 4:
				if (progress != null)
					progress.dismiss();
				// Any earlier dialog is dismissed first, so only one refresh dialog is on screen
				// at a time.
				progress = ProgressDialog.show(getActivity(), null, "正在刷新...");
				progress.setCanceledOnTouchOutside(true);
				break;
			case 5:
				// Registers actResultCallback before searching, so search results go through the
				// branches below; the 500 passed is handed straight to SearchModule.
				StartActivity.wifiModuleManager.SetExecuteResultNotify(actResultCallback);
				StartActivity.wifiModuleManager.SearchModule(500);
				break;
			case 6:
				// Uses newip and newport stored by the search callback, with a timeout argument of
				// 3000.
				connectmodle(newip, newport, 3000);
				break;
			case 7:// 收到主机数据
				// Receiving any data proves the link works, so the flag is set and the pending
				// timeout is dropped.
				isSocketConn = true;
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				break;
			case 8:
				// Checked again here because data that arrives between the timeout and this
				// message sets the flag back and skips the search.
				if (!isSocketConn) {
					StartActivity.wifiModuleManager.SetExecuteResultNotify(actResultCallback);
					StartActivity.wifiModuleManager.SearchModule(500);
				}
				break;

			case 9: {
				/** 跳转配置wifi */
				Intent intent = new Intent(getActivity(),
						WifiConfigureActivity.class);
				TabDeviceFragment.this.startActivity(intent);
			}
				break;

			default:
				break;
			}
		};
	};

	/**
	 * Written by the search result (act 40, result 1) and read by handler message 6.
	 */
	String newip;
	int newport;
	// 主机信息获取的回调函数
	ActResultCallback actResultCallback = new ActResultCallback() {
		@Override
		public void ActResultNotify(ActResultData resultData) {
			Log.i("LibTest", "ssssssssssssssss"
					+ "--App--Act Execute end! actName ="
					+ resultData.getActName() + "\n");
			switch (resultData.getActName()) {
			// Result 0 searches again, result 1 connects to the module found, and results 2 and 3
			// send the user to Wi-Fi configuration.
			case 40: { // 搜索模块
				if (resultData.getActResult() == 0) {
					handler.sendEmptyMessage(5);// 重新搜索
					Log.i("LibTest",
							"--App--ACT_NAME_SEARCH_MODULE success,Result info:");
				} else if (resultData.getActResult() == 1) {
					Log.i("LibTest",
							"--App--ACT_NAME_SEARCH_MODULE success,Result info:");
					// The result info is read as "ip:port,type": the part before the comma is
					// split on ":" into the IP and a decimal port.
					String searchInfo = resultData.getResultInfo();
					String IPandport = searchInfo.split(",")[0];// 存放IP和端口
					String s = searchInfo.split(",")[1]; // 存放modle类型
					String ip = IPandport.split(":")[0];
					String port = IPandport.split(":")[1];

					newip = ip;
					newport = Integer.parseInt(port);
					Log.i("LibTest", "ip:" + ip + ",port:~~" + port);
					handler.sendEmptyMessage(6);// 连接主机
				} else if (resultData.getActResult() == 2) {
					handler.sendEmptyMessage(9);// 搜索失败返回配置主机网络
					Log.i("LibTest",
							"--App--ACT_NAME_SEARCH_MODULE fail!");
				} else if (resultData.getActResult() == 3) {
					handler.sendEmptyMessage(9);// 超时返回配置主机网络
					Log.i("LibTest",
							"--App--ACT_NAME_SEARCH_MODULE timeout!");
				}
				break;
			}

			// Connect results are only logged; parsing starts when the module's data callback
			// fires.
			case 42: { // 连接模块
				if (resultData.getActResult() == 0
						|| resultData.getActResult() == 1) {

				} else if (resultData.getActResult() == 2) {
					Log.i("LibTest", "--App--ACT_NAME_CONNECT_MODULE fail!");
				} else if (resultData.getActResult() == 3) {
					Log.i("LibTest",
							"--App--ACT_NAME_CONNECT_MODULE timeout!");
				}
				break;
			}

			default: {
				if (resultData.getActResult() == 0) { // ACT_RESULT_INITIALIZE
					Log.i("LibTest",
							"--App--ResultNotify--DEFAULT--ACT_RESULT_INITIALIZE,number = "
									+ resultData.getWifiModule().GetNumber());
					if (resultData.getActName() == 43) {
						Log.i("LibTest",
								"--App--ResultNotify--DEFAULT--ACT_NAME_TCP_DISCONNECT_NOTIFY");
					}
				} else if (resultData.getActResult() == 1) {

				} else if (resultData.getActResult() == 2) { // failed

				} else if (resultData.getActResult() == 3) { // timeout
					Log.i("LibTest", "--App--ResultNotify--DEFAULT--timeout!");
				}
				break;
			}
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right:
			Intent intent = new Intent(getActivity(), AddDeviceActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	/**
	 * A later call replaces any earlier listener; only one is kept.
	 */
	public void setGetDeviceCallback(GetDeviceCallback getDeviceCallback) {
		this.getDeviceCallback = getDeviceCallback;
	}

	/**
	 * Receives the full device list after each successful parse.
	 */
	public interface GetDeviceCallback {
		public void getDataOver(List<DeviceBean> dataList);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Callbacks are set again on resume and a full device list is requested each time the
		// screen comes back, in local and remote modes alike.
		device = MainActivity.device;
		if (MainActivity.conntype == ControlType.NOTREMOTECONN) {
			for (int i = 0; i < StartActivity.numberlist.size(); i++) {
				int modeNumber = StartActivity.numberlist.get(i); // 模块编号
				WifiModuleManager.getinstance().GetWifiModule(modeNumber)
						.SetModuleCallback(new ModuleCallback() {
							@Override
							public void RcvDataNotify(WifiModule receiver,
									byte[] buffer) {
								handler.sendEmptyMessage(7);
								System.out
										.println("receiver=================>"
												+ receiver);
								String data = BaseUtil
										.byte2HexStr(buffer)
										.replace(" ", "").toUpperCase();
								LogHelper.i("data=========================="
										+ data);
								parsedData(data);
							}
						});

			}

			getAllDevice();

		} else if (MainActivity.conntype == ControlType.REMOTECONN) {
			// xlink方式连接
			getXlinkAllDevice();
		}

	};

	@Override
	public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
		// Any scroll closes an opened swipe row so that its delete button does not stay visible.
		mlistview.closeOpenedItems();
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {

	}


	/**
	 * xlink反向主动控制
	 */
	public void controlDevice(byte[] data) {

		// A negative return from sendPipeData means the send was not started, and its code is
		// shown to the user.
		int controlret = XlinkAgent.getInstance().sendPipeData(
				device.getXDevice(), data, sendPideListner);
		if (controlret < 0) {
			XLinkUtils.shortTips("调用发送命令失败!" + controlret);
		}

	}

	/**
	 * Result 0 is silent, -100 reports a timeout, 5 drops this account's subscription to the
	 * device, and any other code is logged with the device MAC.
	 */
	SendPipeListener sendPideListner = new SendPipeListener() {

		@Override
		public void onSendLocalPipeData(XDevice xDevice, int result) {
			if (result == 0) {

			} else if (result == -100) {
				XLinkUtils.shortTips("发送命令超时");
			} else if (result == 5) {
				// Removes the device from the account's subscribed devices under the application's
				// app id, before asking the user to subscribe again.
				UserManage.getInstance().removeSubDevice(
						myApplication.getIns().getAppid(),
						xDevice.getMacAddress());
				XLinkUtils.shortTips("控制设备失败,当前帐号未订阅此设备，请重新订阅");
			} else {
				Log.e(TAG,
						"pipe设备:" + xDevice.getMacAddress() + " code:"
								+ result);
			}
		}
	};
}
