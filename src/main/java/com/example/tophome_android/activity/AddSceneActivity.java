/*
 * Shows, creates and edits a scene, which is a name, an icon index, an optional time block and a
 * list of device port states, all held as hex strings and sent to the hub as one order. In edit
 * mode initData requests the stored scene (order "23") over the LAN Wi-Fi modules or the XLink
 * pipe, chosen by MainActivity.conntype. Replies arrive through the module callback or the
 * "recv-pipe" broadcast, pass through parsedData and receiveData, and setSceneData decodes them
 * into fields that the handler puts on screen. The right button's text acts as the mode (添加 add,
 * 编辑 view-only, 保存 editing), and changeStatus, onClick and toDevicesSelectActivity all read it.
 * Icon, device and time screens return through onActivityResult, which updates picture,
 * devicesinfo and timepackage; onClick joins these into an order "19" payload, and a reply "20"
 * closes the screen.
 */
package com.example.tophome_android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tophome_android.R;
import com.example.tophome_android.adapter.SelectedDeviceAdapter;
import com.example.tophome_android.base.AppManager;
import com.example.tophome_android.base.ControlType;
import com.example.tophome_android.base.myApplication;
import com.example.tophome_android.bean.DeviceBean;
import com.example.tophome_android.bean.OneOrder;
import com.example.tophome_android.bean.SceneBean;
import com.example.tophome_android.fragment.TabDeviceFragment;
import com.example.tophome_android.util.BaseUtil;
import com.example.tophome_android.util.Constant;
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

import java.io.IOException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own click listener; onClick dispatches on view id for the back button, the
 * mode button and the three editable rows.
 */
public class AddSceneActivity extends Activity implements View.OnClickListener {

	/**
	 * Used as the log tag in sendPideListner.
	 */
	private String Tag = "AddSceneActivity";

	/**
	 * Taken from MainActivity.device in initView and again in onResume. The broadcast receiver
	 * compares MACs against it, and controlDevice sends to its XDevice.
	 */
	Device device;

	private ImageButton btn_left;
	private TextView btn_right;

	private EditText et_scenename;// 名称

	private RelativeLayout btn_rl_addicon;// 图标
	private ImageView img_icon;

	private RelativeLayout btn_rl_adddevice;// 添加设备
	private ListView lv_selecteddevice;// 设备列表
	private SelectedDeviceAdapter selectedDeviceAdapter;

	private RelativeLayout btn_rl_settime;// 设置时间
	private TextView tv_starttime;
	private TextView tv_stoptime;
	private TextView tv_repeattime;
	private TextView tv_open_close;

	/**
	 * Empty means the scene has no time block. Otherwise it holds 52 hex characters, either built
	 * in onActivityResult case 2 or copied from a reply in setSceneData.
	 */
	private String timepackage = "";// 时间data

	private String name = "";// 名称name
	/**
	 * Two decimal digits that index Constant.sceneicons. They are sent unchanged and parsed back
	 * the same way by setSceneData.
	 */
	private String picture = "00";// 图片picture
	/**
	 * One record per device: a 12-character MAC, a 2-character port count, then 4 characters per
	 * port (port index plus state). It must be non-empty before onClick will send anything.
	 */
	private String devicesinfo = "";// 设备信息:MAC+数量+1路状态+2路状态+3路状态

	private TextView tv_title;

	private SceneBean scene;
	/**
	 * Two hex characters taken from a scene-info reply. Saving an edit prefixes the payload with
	 * it, while adding a scene uses "ff" instead.
	 */
	private String sceneNum = "";
	/**
	 * Shown when an order is sent and dismissed by handler message 1, either on a reply or by the
	 * 10-second delayed message.
	 */
	ProgressDialog progress;
	private byte[] AllBuffer;

	/**
	 * These fields are filled by setSceneData and read only by the handler (cases 3 and 5), so the
	 * view updates happen on the handler's thread.
	 */
	private String editstarttime;
	private String editstoptime;
	private String editReset;
	private String editisOpen;
	private String editName;
	private int picNum;
	private List<DeviceBean> editDevices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_addscene);
		// Paired with finishActivity in onDestroy.
		AppManager.getInstance().addActivity(this);
		// initView must run first, because initData writes to tv_title and btn_right, and
		// changeStatus reads views that initView looks up.
		initView();
		initData();
		initListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed here so that controlDevice and the receiver use the device current when the
		// screen returns to the front.
		device = MainActivity.device;
		myApplication.getIns().setCurrentActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the single registerReceiver call in initView.
		unregisterReceiver(mBroadcastReceiver);
		AppManager.getInstance().finishActivity(this);
	}

	public void initView() {
		// The receiver stays registered from initView until onDestroy and reacts only to the two
		// actions listed here.
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("recv-pipe");
		myIntentFilter.addAction("offline");
		registerReceiver(mBroadcastReceiver, myIntentFilter);

		device = MainActivity.device;
		btn_left = (ImageButton) findViewById(R.id.left);
		btn_left.setOnClickListener(this);

		tv_title = (TextView) findViewById(R.id.title_text);
		btn_right = (TextView) findViewById(R.id.right);
		btn_right.setOnClickListener(this);

		et_scenename = (EditText) findViewById(R.id.et_secenename);

		btn_rl_addicon = (RelativeLayout) findViewById(R.id.scene_addicon);
		btn_rl_addicon.setOnClickListener(this);
		img_icon = (ImageView) findViewById(R.id.scene_icon);

		btn_rl_adddevice = (RelativeLayout) findViewById(R.id.scene_adddevice);
		btn_rl_adddevice.setOnClickListener(this);
		lv_selecteddevice = (ListView) findViewById(R.id.selecteddevices_lv);

		btn_rl_settime = (RelativeLayout) findViewById(R.id.scene_set_time);
		btn_rl_settime.setOnClickListener(this);
		tv_starttime = (TextView) findViewById(R.id.start_time);
		tv_stoptime = (TextView) findViewById(R.id.stop_time);
		tv_repeattime = (TextView) findViewById(R.id.repeat_time);
		tv_open_close = (TextView) findViewById(R.id.open_close);

	}

	public void initData() {

		Intent intent = getIntent();
		// The launching intent must carry SCENE_TYPE. Any value other than "scene_edit" opens the
		// empty add form.
		if (intent.getStringExtra("SCENE_TYPE").equals("scene_edit")) { // 编辑情景
			scene = (SceneBean) intent.getSerializableExtra("EDIT_SCENE");
			tv_title.setText("查看情景");
			btn_right.setText("编辑");
			// Only the two known connection types send the info request; any other conntype leaves
			// the form empty.
			if (MainActivity.conntype == ControlType.NOTREMOTECONN) {// 局域网连接
				getSceneInfo(scene.getNum());
			} else if (MainActivity.conntype == ControlType.REMOTECONN) {
				getXlinkSceneInfo(scene.getNum());
			}
		} else {
			tv_title.setText("添加情景");
			btn_right.setText("添加");
		}
		// Must run after the button text is set, since the text decides whether the fields are
		// locked.
		changeStatus();

		if (MainActivity.conntype == ControlType.NOTREMOTECONN) {// 局域网连接

			/** 设置模块的TCP通信回调接口 **/
			for (int i = 0; i < StartActivity.numberlist.size(); i++) {
				WifiModuleManager.getinstance().GetWifiModule(StartActivity.numberlist.get(i))
						.SetModuleCallback(new ModuleCallback() {
							@Override
							public void RcvDataNotify(
									WifiModule module_wifiEn,
									byte[] buffer) {
								System.out.println("receiver=================>"
										+ module_wifiEn);
								String data = BaseUtil.byte2HexStr(buffer)
										.replace(" ", "").toUpperCase();
								LogHelper.i("data=========================="
										+ data);
								// An empty reply counts as failure: the progress dialog closes (1)
								// and a retry toast is shown (2).
								if (data.equals("")) {
									handler.sendEmptyMessage(1);
									handler.sendEmptyMessage(2);
								} else {
									parsedData(data);
								}
							}
						});
			}

		}
	}

	/** 设置界面状态 */
	private void changeStatus() {
		// "编辑" means view-only. Both "添加" and "保存" unlock the name field and the three rows.
		if (btn_right.getText().toString().trim().equals("编辑")) {// 不可编辑状态
			et_scenename.setEnabled(false);
			et_scenename.setFocusable(false);
			btn_rl_addicon.setClickable(false);
			btn_rl_adddevice.setClickable(false);
			btn_rl_settime.setClickable(false);
		} else {// 可编辑状态
			et_scenename.setEnabled(true);
			et_scenename.setFocusable(true);
			// setFocusable(false) also clears focusable-in-touch-mode, so both must be restored
			// for the EditText to take touch focus again.
			et_scenename.setFocusableInTouchMode(true);
			btn_rl_addicon.setClickable(true);
			btn_rl_adddevice.setClickable(true);
			btn_rl_settime.setClickable(true);
		}

	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only broadcasts that carry a Device whose MAC matches the current device are
			// handled; all others are ignored.
			final String action = intent.getAction();
			Device dev = (Device) intent.getSerializableExtra("device");
			if (dev == null) {
				return;
			}

			if (dev != null && dev.getMacAddress().equals(device.getMacAddress())) {
				// Pipe data comes as bytes and is turned into the same uppercase, space-free hex
				// string that the LAN callback produces, so parsedData sees one format.
				if (action.equals("recv-pipe")) { // 收到设备数据
					byte[] databuff = intent.getByteArrayExtra("data");
					String xlinkdata = BaseUtil.byte2HexStr(databuff)
							.replace(" ", "").toUpperCase();
					LogHelper.i("xlinkdata=========================="
							+ xlinkdata);
					parsedData(xlinkdata);
				} else if (action.equals("offline")) {
					XLinkUtils.shortTips("当前设备已离线。");
				}
			}
		}
	};

	/** 解析返回的数据 */
	private void parsedData(String data) {
		// 36 is the smallest frame: 4 flag + 4 order + 12 destination + 12 source + 2 instruction,
		// plus 2 trailing characters with empty content.
		if (BaseUtil.isNull(data) || data.length() < 36) {
			return;
		}

		if (data.startsWith("error")) {
			LogHelper.i("test", "socket  parse data===========>error");
		} else {

			// Fixed hex offsets. For a 40-character frame, the instruction is at 32–34, the
			// content at 34–38 and the last 2 characters at 38–40.
			String flag = data.substring(0, 4);
			String order = data.substring(4, 8);
			String des = data.substring(8, 20);
			String source = data.substring(20, 32);

			String ins = data.substring(32, 34);
			String content = data.substring(34, data.length() - 2);
			String chenc = data.substring(data.length() - 2, data.length());
			String[] orderString = BaseUtil.getLengthAndChenc(source, des, ins,
					content, true);
			LogHelper.i("testaaaaaaaaaaaaaaaaaa",
					"order======================>" + ins);
			// Only the instruction code and the content are passed on; the other header fields are
			// not used beyond this point.
			receiveData(content, ins);
		}

	}

	/**
	 * 处理接收到的数据
	 * 
	 * @param data
	 * @param order
	 */
	public void receiveData(String data, String order) {
		LogHelper.i("test", "data===============>" + data);
		LogHelper.i("test", "order==================>" + order);
		// "20" answers an add/edit order: message 0 leaves the screen and message 1 closes the
		// progress dialog.
		if ("20".equals(order)) {
			LogHelper.i("test", "ORDER_ADDSCENES_RES==" + order);
			handler.sendEmptyMessage(0);
			handler.sendEmptyMessage(1);
		} else if ("22".equals(order)) {
			// 不做处理
		} else if ("24".equals(order)) { // 获取情景
			setSceneData(data);
		}
	}

	/**
	 * Content layout: scene number (2), name length in bytes (2), name, icon (2), time marker (4),
	 * optional 52-character time block, then device records. Each length is checked before the
	 * substring it guards, and fields are assigned only after the icon and time checks pass.
	 */
	private void setSceneData(String data) {
		LogHelper.i("test", "data===============>" + data);
		// 解析情景信息
		// 情景号 名称长度 名称 图标 时间长度 时间段 设备信息
		if (data == null || data.length() < 4) {
			return;
		}
		String length = data.substring(2, 4);
		// The length byte counts bytes, so it is doubled into hex characters. For example, "03"
		// gives 6.
		int namelength = Integer.parseInt(length, 16) * 2;
		// Offset just past the icon digits. With a name length of 6, the icon sits at 10–12 and
		// the time marker at 12–16.
		int mobanlength = namelength + 4 + 2;
		if (data.length() < mobanlength + 4) {
			return;
		}
		String picnum = data.substring(namelength + 4, mobanlength);
		int parsedPicNum;
		try {
			// The icon is read as decimal, not hex, matching the "00"–"08" values written by
			// onActivityResult.
			parsedPicNum = Integer.parseInt(picnum);
		} catch (NumberFormatException e) {
			return;
		}
		// This bounds check keeps handler case 5 from indexing outside Constant.sceneicons.
		if (parsedPicNum < 0 || parsedPicNum >= Constant.sceneicons.length) {
			return;
		}
		String timesection = data.substring(mobanlength,
				mobanlength + 4);
		// A "1A00" marker needs 52 more characters for the time block; shorter content is dropped.
		if (timesection.equals("1A00")
				&& data.length() < mobanlength + 4 + 52) {
			return;
		}
		sceneNum = data.substring(0, 2);
		String name = data.substring(4, 4 + namelength);
		editName = BaseUtil.hexStr2Str(name);
		picture = picnum;
		picNum = parsedPicNum;
		int timelength = 0;
		// "0000" means no time block. Message 4 clears the time labels.
		if (timesection.equals("0000")) {// 无时间段
			timepackage = "";
			timelength = 0;
			handler.sendEmptyMessage(4);
		} else if (timesection.equals("1A00")) {// 有时间段
			timelength = 52;
			String edittimepackage = data.substring(mobanlength + 4,
					mobanlength + 4 + timelength);// 26byte获取
			timepackage = edittimepackage;
			// Time block layout: start time 0–24, stop time 24–48, on/off flag 48–50, weekday mask
			// 50–52.
			editstarttime = BaseUtil.getTime3(BaseUtil.hexStr2Str(edittimepackage
					.substring(0, 24)));
			editstoptime = BaseUtil.getTime3(BaseUtil.hexStr2Str(edittimepackage
					.substring(24, 24 + 24)));
			editisOpen = edittimepackage.substring(48, 50);
			editReset = "重置";
			String modle = edittimepackage.substring(50, 52);
			String mo = BaseUtil.strto2str(modle);
			String[] date = BaseUtil.strtoarray(mo);
			// Mask positions 1 to 7 are mapped in reverse onto Constant.perweek, so position 7
			// gives perweek[0]. Position 0 is not read.
			for (int i = 1; i < 8; i++) {
				if (date[i].equals("1")) {
					editReset += Constant.perweek[7 - i];
				}
			}

			handler.sendEmptyMessage(3);
		}
		// Any marker other than "0000" or "1A00" leaves timelength at 0, so device parsing starts
		// straight after the marker.
		int start = mobanlength + 4 + timelength;
		String datainfo = data.substring(
				start, data.length());
		// The raw device records are kept so that saving without reselecting devices resends them
		// unchanged.
		devicesinfo = datainfo;

		if (datainfo.equals("")) {
			// 无设备信息
		} else {// 设备数量>=1

			int deviceNum = 0;
			String macterminal = "";
			List<String> allDevice = new ArrayList<String>();
			editDevices = new ArrayList<DeviceBean>();
			String end = datainfo.length() >= 2 ? datainfo.substring(
					macterminal.length(), macterminal.length() + 2) : null;
			// macterminal is never used as a value. It only collects the consumed records, so its
			// length works as the read cursor into datainfo.
			while (end != null
					&& macterminal.length() < datainfo.length()) {
				// Fewer than 14 characters cannot hold a MAC plus a port count, so parsing stops.
				if (datainfo.length() - macterminal.length() < 14) {
					break;
				}
				end = datainfo.substring(
						macterminal.length(), macterminal.length() + 14);
				String end2 = end.substring(end.length() - 2, end.length());
				// Each port takes 4 hex characters. A count of "02" gives 8, so the whole record
				// is 14 + 8 = 22 characters, e.g. MAC + "02" + "00E4" + "01E5".
				int length2 = Integer.parseInt(end2, 16) * 4;
				// A record cut short stops the loop, and the records already read are kept.
				if (datainfo.length() - macterminal.length() - end.length() < length2) {
					break;
				}
				String macallinfo = datainfo.substring(
						macterminal.length(), macterminal.length()
								+ end.length() + length2);
				macterminal += macallinfo;

				Log.e("test========>", macallinfo);
				allDevice.add(macallinfo);
				deviceNum++;
			}

			// Only records whose MAC appears in TabDeviceFragment.switchOrHostDataOrSwitchPanel
			// become list rows. A MAC that matches several entries is added once per match.
			if (TabDeviceFragment.switchOrHostDataOrSwitchPanel.size() > 0) {
				/** 即需要展示在listview上的设备 */
				for (int i = 0; i < allDevice.size(); i++) {

					for (int j = 0; j < TabDeviceFragment.switchOrHostDataOrSwitchPanel
							.size(); j++) {
						if (allDevice.get(i).substring(0, 12)
								.equals(TabDeviceFragment.switchOrHostDataOrSwitchPanel
										.get(j).getMac())) {
							DeviceBean d = new DeviceBean();
							d.setMac(allDevice.get(i).substring(0, 12));
							d.setPortCount(Integer.parseInt(
									allDevice.get(i).substring(12, 14)));
							// A single-port record has its one state in the last 2 characters:
							// "E4" is selected and open, "00" is selected and closed.
							if (allDevice.get(i).substring(12, 14).equals("01")) {
								d.setPort("00");
								if (allDevice.get(i)
										.substring(allDevice.get(i).length() - 2,
												allDevice.get(i).length())
										.equals("E4")) {
									d.setIsportselect(true);
									d.setOpen(true);
								} else if (allDevice.get(i)
										.substring(allDevice.get(i).length() - 2,
												allDevice.get(i).length())
										.equals("00")) {
									d.setIsportselect(true);
									d.setOpen(false);
								}
							} else if (allDevice.get(i).substring(12, 14)
									.equals("02")) {
								d.setPort("00");
								d.setPort2("01");
								if (allDevice.get(i)
										.substring(allDevice.get(i).length() - 6,
												allDevice.get(i).length() - 4)
										.equals("E4")) {
									d.setIsportselect(true);
									d.setOpen(true);
								} else if (allDevice.get(i)
										.substring(allDevice.get(i).length() - 6,
												allDevice.get(i).length() - 4)
										.equals("00")) {
									d.setIsportselect(true);
									d.setOpen(false);
								} else if (allDevice.get(i)
										.substring(allDevice.get(i).length() - 6,
												allDevice.get(i).length() - 4)
										.equals("E5")) {
									d.setIsportselect(false);
								}
								if (allDevice.get(i)
										.substring(allDevice.get(i).length() - 2,
												allDevice.get(i).length())
										.equals("E4")) {
									d.setIsportselect2(true);
									d.setOpen2(true);
								} else if (allDevice.get(i)
										.substring(allDevice.get(i).length() - 2,
												allDevice.get(i).length())
										.equals("00")) {
									d.setIsportselect2(true);
									d.setOpen2(false);
								} else if (allDevice.get(i)
										.substring(allDevice.get(i).length() - 2,
												allDevice.get(i).length())
										.equals("E5")) {
									d.setIsportselect2(false);
								}
							} else if (allDevice.get(i).substring(12, 14)
									.equals("03")) {
								d.setPort("00");
								d.setPort2("01");
								d.setPort3("02");
								if (allDevice.get(i)
										.substring(allDevice.get(i).length() - 10,
												allDevice.get(i).length() - 8)
										.equals("E4")) {
									d.setIsportselect(true);
									d.setOpen(true);
								} else if (allDevice.get(i)
										.substring(allDevice.get(i).length() - 10,
												allDevice.get(i).length() - 8)
										.equals("00")) {
									d.setIsportselect(true);
									d.setOpen(false);
								} else if (allDevice.get(i)
										.substring(allDevice.get(i).length() - 10,
												allDevice.get(i).length() - 8)
										.equals("E5")) {
									d.setIsportselect(false);
								}
								if (allDevice.get(i)
										.substring(allDevice.get(i).length() - 6,
												allDevice.get(i).length() - 4)
										.equals("E4")) {
									d.setIsportselect2(true);
									d.setOpen2(true);
								} else if (allDevice.get(i)
										.substring(allDevice.get(i).length() - 6,
												allDevice.get(i).length() - 4)
										.equals("00")) {
									d.setIsportselect2(true);
									d.setOpen2(false);
								} else if (allDevice.get(i)
										.substring(allDevice.get(i).length() - 6,
												allDevice.get(i).length() - 4)
										.equals("E5")) {
									d.setIsportselect2(false);
								}
								if (allDevice.get(i)
										.substring(allDevice.get(i).length() - 2,
												allDevice.get(i).length())
										.equals("E4")) {
									d.setIsportselect3(true);
									d.setOpen3(true);
								} else if (allDevice.get(i)
										.substring(allDevice.get(i).length() - 2,
												allDevice.get(i).length())
										.equals("00")) {
									d.setIsportselect3(true);
									d.setOpen3(false);
								} else if (allDevice.get(i)
										.substring(allDevice.get(i).length() - 2,
												allDevice.get(i).length())
										.equals("E5")) {
									d.setIsportselect3(false);
								}
							}
							editDevices.add(d);
						}
					}
				}
			}

		}
		// Sent whenever the checks above pass, even when there are no device records, so name and
		// icon are always shown.
		handler.sendEmptyMessage(5);
	}

	public void initListener() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			onBackPressed();
			break;
		case R.id.right:

			// The first press in view mode only unlocks the form. Later presses in add or edit
			// mode build and send the order.
			if (btn_right.getText().toString().trim().equals("编辑")) {
				btn_right.setText("保存");
				changeStatus();
			} else {

				name = et_scenename.getText().toString().trim();
				String namehex = BaseUtil.str2HexStr(name);
				// Byte count of the hex-encoded name. For example, "6162" gives 2.
				int lengthstr = namehex.length() / 2;
				String lengthhex = "";
				// 名称长度按两位十六进制发送
				lengthhex = lengthstr < 16 ? "0" + Integer.toHexString(lengthstr) : Integer.toHexString(lengthstr);
				String lengthhexstr = "";
				String length = Integer.toHexString(timepackage.length());
				if (length.length() == 1) {
					lengthhexstr = "000" + length;
				} else if (length.length() == 2) {
					lengthhexstr = "00" + length;
				} else if (length.length() == 3) {
					lengthhexstr = "0" + length;
				} else if (length.length() == 4) {
				}

				// Without device records nothing is sent and only a hint toast appears.
				if (devicesinfo.equals("")) {
					Toast.makeText(AddSceneActivity.this, "请填写相关信息",
							Toast.LENGTH_SHORT).show();
				} else {
					// The delayed message 1 closes the dialog after 10 seconds if no "20" reply
					// has closed it first.
					progress = ProgressDialog.show(this, null, "正在加载数据,请稍候...");
					Message msg = handler.obtainMessage();
					msg.what = 1;
					handler.sendMessageDelayed(msg, 10000L);
					if (timepackage.equals("")) {// 无时间段
						if (btn_right.getText().toString().trim().equals("保存")) {// 修改情景
							// Editing keeps the scene number from the reply, so the hub updates
							// the existing scene.
							String content = sceneNum + lengthhex
									+ BaseUtil.str2HexStr(name) + picture + "0000"
									+ devicesinfo;
							if (MainActivity.conntype == ControlType.NOTREMOTECONN) {// 局域网连接
								addScene("FFFFFFFFFFFF", BaseUtil.getMac(this)
										.replace(":", ""), "19",
										content);
							} else if (MainActivity.conntype == ControlType.REMOTECONN) {
								addXlinkScene("FFFFFFFFFFFF",
										BaseUtil.getMac(this).replace(":", ""),
										"19", content);
							}
						} else {// 增加情景
							// Adding uses "ff" where the scene number would go.
							final String content = "ff" + lengthhex
									+ BaseUtil.str2HexStr(name) + picture + "0000"
									+ devicesinfo;
							if (MainActivity.conntype == ControlType.NOTREMOTECONN) {// 局域网连接
								addScene("FFFFFFFFFFFF", BaseUtil.getMac(this)
										.replace(":", ""), "19",
										content);
							} else if (MainActivity.conntype == ControlType.REMOTECONN) {
								addXlinkScene("FFFFFFFFFFFF",
										BaseUtil.getMac(this).replace(":", ""),
										"19", content);
							}
						}
					} else {// 有时间段

						if (btn_right.getText().toString().trim().equals("保存")) {// 修改情景
							// "1a00" is lowercase here. Incoming replies are uppercased before
							// parsing, which is why setSceneData compares against "1A00".
							String content = sceneNum + lengthhex
									+ BaseUtil.str2HexStr(name) + picture + "1a00"
									+ timepackage + devicesinfo;
							if (MainActivity.conntype == ControlType.NOTREMOTECONN) {// 局域网连接
								addScene("FFFFFFFFFFFF", BaseUtil.getMac(this)
										.replace(":", ""), "19",
										content);
							} else if (MainActivity.conntype == ControlType.REMOTECONN) {
								addXlinkScene("FFFFFFFFFFFF",
										BaseUtil.getMac(this).replace(":", ""),
										"19", content);
							}
						} else {// 增加情景
							final String content = "ff" + lengthhex
									+ BaseUtil.str2HexStr(name) + picture + "1a00"
									+ timepackage + devicesinfo;
							if (MainActivity.conntype == ControlType.NOTREMOTECONN) {// 局域网连接
								addScene("FFFFFFFFFFFF", BaseUtil.getMac(this)
										.replace(":", ""), "19",
										content);
							} else if (MainActivity.conntype == ControlType.REMOTECONN) {
								addXlinkScene("FFFFFFFFFFFF",
										BaseUtil.getMac(this).replace(":", ""),
										"19", content);
							}
						}

					}
				}
				// Runs after every save attempt. It resets the title and button text from the
				// intent's SCENE_TYPE, sets the module callbacks again, and in edit mode sends the
				// info request again.
				initData();
			}
			break;

		case R.id.scene_addicon:
			toIconSelectActivity();
			break;
		case R.id.scene_adddevice:
			toDevicesSelectActivity();
			break;
		case R.id.scene_set_time:
			toTimeSettingActivity();
			break;
		default:
			break;
		}

	}

	/** 获取当前情景信息 */
	private void getSceneInfo(String sceneNum) {
		try {

			OneOrder order = new OneOrder("FFFFFFFFFFFF", BaseUtil
					.getMac(this).replace(":", ""), "23",
					sceneNum);
			byte[] buffer = DataUtil.SendHexData(order.getFullOrder());
			for (int i = 0; i < StartActivity.numberlist.size(); i++) {
				Log.i("AddSceneActivity===>getSceneInfo",
						"SocketConnActivity.modleNumber=="
								+ StartActivity.numberlist.get(i));
				StartActivity.wifiModuleManager
						.GetWifiModule(StartActivity.numberlist.get(i))
						.SendBytes(buffer, 0, buffer.length);
			}
		} catch (NumberFormatException e) {
			Toast.makeText(AddSceneActivity.this, "指令发送NumberFormatException",
					Toast.LENGTH_SHORT).show();
		} catch (NullPointerException e) {
			Toast.makeText(AddSceneActivity.this, "指令发送NullPointerException",
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(AddSceneActivity.this, "指令发送出现异常", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/** 获取当前情景信息 */
	private void getXlinkSceneInfo(String sceneNum) {
		OneOrder order = new OneOrder("FFFFFFFFFFFF", BaseUtil
				.getMac(this).replace(":", ""), "23",
				sceneNum);
		byte[] buffer = DataUtil.SendHexData(order.getFullOrder());
		controlDevice(buffer);
	}

	/**
	 * 外部统一加情景命令接口 des mac发送 order 指令
	 */
	public void addScene(String des, String Sourcemac, String orderInstr,
			String content) {
		try {

			OneOrder oneOrder = new OneOrder(des, Sourcemac, orderInstr,
					content);

			byte[] buffer = DataUtil.SendHexData(oneOrder.getFullOrder());

			for (int i = 0; i < StartActivity.numberlist.size(); i++) {
				Log.i("test", "SocketConnActivity.modleNumber=="
						+ StartActivity.numberlist.get(i));
				StartActivity.wifiModuleManager
						.GetWifiModule(StartActivity.numberlist.get(i))
						.SendBytes(buffer, 0, buffer.length);
			}
		} catch (NumberFormatException e) {
			Toast.makeText(AddSceneActivity.this, "指令发送NumberFormatException",
					Toast.LENGTH_SHORT).show();
		} catch (NullPointerException e) {
			Toast.makeText(AddSceneActivity.this, "指令发送NullPointerException",
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(AddSceneActivity.this, "指令发送出现异常", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * 外部统一加情景命令接口 des mac发送 order 指令
	 */
	public void addXlinkScene(String des, String Sourcemac, String orderInstr,
			String content) {

		OneOrder oneOrder = new OneOrder(des, Sourcemac, orderInstr,
				content);

		byte[] buffer = DataUtil.SendHexData(oneOrder.getFullOrder());
		controlDevice(buffer);
	}

	// 设置各部分的值
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case 5:

				et_scenename.setText(editName);
				// picNum is bounds-checked in setSceneData before this message is sent.
				img_icon.setBackgroundResource(Constant.sceneicons[picNum]);
				selectedDeviceAdapter = new SelectedDeviceAdapter(
						AddSceneActivity.this, editDevices);
				lv_selecteddevice.setAdapter(selectedDeviceAdapter);
				selectedDeviceAdapter.notifyDataSetChanged();

				break;
			case 3:

				tv_starttime.setText(editstarttime);
				tv_stoptime.setText(editstoptime);
				// Flag values other than "00" and "01" leave the label unchanged.
				if (editisOpen.equals("00")) {
					tv_open_close.setText("关闭");
				} else if (editisOpen.equals("01")) {
					tv_open_close.setText("开启");
				}
				tv_repeattime.setText(editReset);
				break;
			case 4:
				tv_starttime.setText("");
				tv_stoptime.setText("");
				tv_repeattime.setText("");
				tv_open_close.setText("");
				break;
			case 1:
				// The null check covers a dismiss request that arrives before any send has created
				// the dialog.
				if (progress != null)
					progress.dismiss();
				break;
			case 2:
				Toast.makeText(AddSceneActivity.this, "创建情景失败，请重试",
						Toast.LENGTH_SHORT).show();
				break;
			case 0:
				onBackPressed();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Request codes 0, 1 and 2 pick the matching branch in onActivityResult.
	 */
	public void toIconSelectActivity() {
		Intent intent = new Intent(AddSceneActivity.this,
				SceneIconselectActivity.class);
		startActivityForResult(intent, 0);
	}

	public void toDevicesSelectActivity() {
		Intent intent = new Intent(AddSceneActivity.this,
				DeviceselectActivity.class);
		// In view mode the text is "编辑", so neither branch runs and no screen opens.
		if (btn_right.getText().toString().trim().equals("添加")) {
			intent.putExtra("EDIT_SCENE_TYPE", "add");
			startActivityForResult(intent, 1);
		} else if (btn_right.getText().toString().trim().equals("保存")) {
			intent.putExtra("EDIT_SCENE_TYPE", "edit");
			intent.putExtra("EDIT_SCENE", (Serializable) editDevices);
			startActivityForResult(intent, 1);
		}

	}

	/**
	 * Always opens with blank defaults and on/off "01", even when a time block is already set.
	 */
	public void toTimeSettingActivity() {
		Intent intent = new Intent(AddSceneActivity.this,
				TimeSettingActivity.class);
		// 传过去默认值

		intent.putExtra("task_isopen", "01");
		intent.putExtra("task_starttime", "");
		intent.putExtra("task_stoptime", "");
		intent.putExtra("task_mode", "");
		intent.putExtra("task_num", "");
		intent.putExtra("task_port", "");
		intent.putExtra("device_mac", "");
		startActivityForResult(intent, 2);

	}

	/** requestCode 用于判断是哪个界面返回的值 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
				// Each scene_radioN sets picture to the two-digit N, which is also its index in
				// Constant.sceneicons.
				int id = data.getIntExtra("RadioButtonID", R.id.radio0);
				if (id == R.id.scene_radio0) {
					img_icon.setBackgroundResource(Constant.sceneicons[0]);
					picture = "00";
				} else if (id == R.id.scene_radio1) {
					img_icon.setBackgroundResource(Constant.sceneicons[1]);
					picture = "01";
				} else if (id == R.id.scene_radio2) {
					img_icon.setBackgroundResource(Constant.sceneicons[2]);
					picture = "02";
				} else if (id == R.id.scene_radio3) {
					img_icon.setBackgroundResource(Constant.sceneicons[3]);
					picture = "03";
				} else if (id == R.id.scene_radio4) {
					img_icon.setBackgroundResource(Constant.sceneicons[4]);
					picture = "04";
				} else if (id == R.id.scene_radio5) {
					img_icon.setBackgroundResource(Constant.sceneicons[5]);
					picture = "05";
				} else if (id == R.id.scene_radio6) {
					img_icon.setBackgroundResource(Constant.sceneicons[6]);
					picture = "06";
				} else if (id == R.id.scene_radio7) {
					img_icon.setBackgroundResource(Constant.sceneicons[7]);
					picture = "07";
				} else if (id == R.id.scene_radio8) {
					img_icon.setBackgroundResource(Constant.sceneicons[8]);
					picture = "08";
				}
			}
			break;
		case 1: {
			if (resultCode == RESULT_OK) {
				// The device list comes back as one serialized string and is rebuilt into
				// DeviceBean objects.
				String selecteddataStr = data.getStringExtra("list");
				List<DeviceBean> selecteddatalist = null;
				try {
					selecteddatalist = BaseUtil.String2SceneList(selecteddataStr);
				} catch (StreamCorruptedException e2) {
					e2.printStackTrace();
				} catch (IOException e2) {
					e2.printStackTrace();
				} catch (ClassNotFoundException e2) {
					e2.printStackTrace();
				}

				ArrayList<DeviceBean> selecteddata = new ArrayList<DeviceBean>();
				for (DeviceBean device : selecteddatalist) {
					selecteddata.add(device);

				}
				selectedDeviceAdapter = new SelectedDeviceAdapter(this,
						selecteddata);
				lv_selecteddevice.setAdapter(selectedDeviceAdapter);
				selectedDeviceAdapter.notifyDataSetChanged();
				// devicesinfo is rebuilt from scratch, so the new selection fully replaces the
				// previous records.
				this.devicesinfo = "";
				for (int i = 0; i < selecteddata.size(); i++) {
					String mac = selecteddata.get(i).getMac();
					// "0" plus the port count gives "01" to "03"; any other count matches no
					// branch and adds an empty record.
					String count = "0" + selecteddata.get(i).getPortCount();
					String pack = "";
					// A single-port device is always written as selected, with state "E4" for open
					// and "00" for closed.
					if (count.equals("01")) {
						String data1 = "00";
						String data2 = "";
						if (selecteddata.get(i).isOpen()) {
							data2 = "E4";
						} else {
							data2 = "00";
						}
						pack = mac + count + data1 + data2;
					} else if (count.equals("02")) {
						String data1 = "00";
						String data2 = "";
						if (selecteddata.get(i).isIsportselect()) {
							if (selecteddata.get(i).isOpen()) {
								data2 = "E4";
							} else {
								data2 = "00";
							}
						} else {
							data2 = "E5";
						}
						String data3 = "01";
						String data4 = "";
						if (selecteddata.get(i).isIsportselect2()) {
							if (selecteddata.get(i).isOpen2()) {
								data4 = "E4";
							} else {
								data4 = "00";
							}
						} else {
							data4 = "E5";
						}
						pack = mac + count + data1 + data2 + data3 + data4;
					} else if (count.equals("03")) {
						String data1 = "00";
						String data2 = "";
						if (selecteddata.get(i).isIsportselect()) {
							if (selecteddata.get(i).isOpen()) {
								data2 = "E4";
							} else {
								data2 = "00";
							}
						} else {
							data2 = "E5";
						}
						String data3 = "01";
						String data4 = "";
						if (selecteddata.get(i).isIsportselect2()) {
							if (selecteddata.get(i).isOpen2()) {
								data4 = "E4";
							} else {
								data4 = "00";
							}
						} else {
							data4 = "E5";
						}
						String data5 = "02";
						String data6 = "";
						if (selecteddata.get(i).isIsportselect3()) {
							if (selecteddata.get(i).isOpen3()) {
								data6 = "E4";
							} else {
								data6 = "00";
							}
						} else {
							data6 = "E5";
						}
						pack = mac + count + data1 + data2 + data3 + data4
								+ data5 + data6;
					}

					this.devicesinfo += pack;
				}

			}
			break;
		}
		case 2: {
			if (resultCode == RESULT_OK) {
				// The mode string is a per-day mask used both for the label and for the time
				// block.
				String isopen = data.getStringExtra("scene_isopen");
				String startTime = data.getStringExtra("scene_starttime");
				String stopTime = data.getStringExtra("scene_stoptime");
				String mode = data.getStringExtra("scene_mode");
				tv_starttime.setText(startTime);
				tv_stoptime.setText(stopTime);

				String showrepeat = "";
				// 翻转
				StringBuffer str = new StringBuffer(mode);
				String[] repeatTime = BaseUtil.strtoarray(new String(str
						.reverse()));
				for (int i = 0; i < repeatTime.length; i++) {
					if (repeatTime[i].equals("1")) {
						showrepeat += Constant.perweek[i] + " ";
					}
				}

				tv_repeattime.setText("重置" + showrepeat);
				if (isopen.equals("01")) {
					tv_open_close.setText("开启");
				} else {
					tv_open_close.setText("关闭");
				}
				// setSceneData reads this block back as 24 + 24 + 2 + 2 hex characters, so each
				// part must keep those widths.
				timepackage = BaseUtil.str2HexStr(BaseUtil
						.selectTimeToStr(startTime))
						+ BaseUtil.str2HexStr(BaseUtil.selectTimeToStr(stopTime))
						+ isopen + BaseUtil.b2h(mode);

			}
			break;

		}
		default:
			break;
		}

	}

	@Override
	public void onBackPressed() {
		// finish is followed by a right-sliding exit animation.
		super.onBackPressed();
		finish();
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	/**
	 * Reports pipe send results. 0 is success and is ignored, -100 is a timeout, and 5 removes the
	 * device from the account's subscriptions before telling the user.
	 */
	SendPipeListener sendPideListner = new SendPipeListener() {

		@Override
		public void onSendLocalPipeData(XDevice device, int code) {
			if (code != 0) {
				if (code == -100) {
					XLinkUtils.shortTips("发送命令超时");
				} else if (code == 5) {
					UserManage.getInstance().removeSubDevice(
							myApplication.getIns().getAppid(),
							device.getMacAddress());
					XLinkUtils.shortTips("控制设备失败,当前帐号未订阅此设备，请重新订阅");
				} else {
					Log.e(Tag, "pipe设备:" + device.getMacAddress() + " code:"
							+ code);
				}
			}
		}
	};

	/**
	 * Sends to the XDevice of the device field, which initView and onResume set. A negative return
	 * means the send call itself failed; delivery results arrive later in sendPideListner.
	 */
	public void controlDevice(byte[] data) {// 通过pipe发送

		int controlret = XlinkAgent.getInstance().sendPipeData(
				AddSceneActivity.this.device.getXDevice(), data, sendPideListner);
		if (controlret < 0) {
			XLinkUtils.shortTips("调用发送命令失败!");
		}
	}
}
