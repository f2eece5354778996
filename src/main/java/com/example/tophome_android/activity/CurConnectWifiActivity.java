/*
 * Shows which Wi-Fi network the connected modules currently use, lists the other networks they can
 * see, and lets the user switch them to one of those. initData registers a receive callback on
 * every module in StartActivity.numberlist and sends order 29. Each incoming frame becomes an
 * uppercase hex string, which parsedData splits and receiveData routes by order code. An order-30
 * frame sets the current SSID and lock icon and then triggers a scan request (order 27). An
 * order-28 frame fills the list, and tapping a network sends order 25. The parsers hand all UI
 * work to handler by message code.
 */
package com.example.tophome_android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tophome_android.R;
import com.example.tophome_android.adapter.AllWifiAdapter;
import com.example.tophome_android.base.AppManager;
import com.example.tophome_android.base.myApplication;
import com.example.tophome_android.bean.OneOrder;
import com.example.tophome_android.bean.WifiBean;
import com.example.tophome_android.util.BaseUtil;
import com.example.tophome_android.util.DataUtil;
import com.example.tophome_android.util.LogHelper;
import com.velrivik.wificontrol.ModuleCallback;
import com.velrivik.wificontrol.WifiModule;
import com.velrivik.wificontrol.WifiModuleManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements View.OnClickListener only for the back button; the list and the dialogs use their own
 * listeners.
 */
public class CurConnectWifiActivity extends Activity implements View.OnClickListener {
	private ImageButton btn_left;
	private TextView tv_wifiname;
	private ImageView img_wifilock;
	private ListView lv_otherswifi;
	private RelativeLayout rl_curwifi;
	/**
	 * Name of the network the modules report as current, set by setLocalWifiData. It is shown in
	 * the top row, passed to the adapter, and compared on item click so the current network is not
	 * selected again.
	 */
	private String ssid;
	/**
	 * wifiContent keeps the last order-28 content so that handler message 7 can rebuild the list
	 * from it.
	 */
	private String wifiContent, localwifiContent;
	/**
	 * Replaced by a new list on each scan reply; the adapter built in message 4 holds whichever
	 * list existed at that time.
	 */
	private List<WifiBean> data;
	private AllWifiAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_more_settingwifi);
		// Registers with AppManager here and is paired with finishActivity in onDestroy.
		AppManager.getInstance().addActivity(this);
		// Views are looked up first because initListener and the handler cases use these fields,
		// and a reply may arrive once initData sends its query.
		initView();
		initData();
		initListener();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getInstance().finishActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Records this as the app's current activity each time it returns to the foreground.
		myApplication.getIns().setCurrentActivity(this);
	}

	public void initView() {
		btn_left = (ImageButton) findViewById(R.id.left);
		btn_left.setOnClickListener(this);
		tv_wifiname = (TextView) findViewById(R.id.tv_wifiname);
		lv_otherswifi = (ListView) findViewById(R.id.wifi_others);
		rl_curwifi = (RelativeLayout) findViewById(R.id.rl_curwifi);
		img_wifilock = (ImageView) findViewById(R.id.img_wifilock);
	}

	public void initData() {
		// Every module gets the same callback, so a frame from any of them goes through
		// parsedData.
		for (int i = 0; i < StartActivity.numberlist.size(); i++) {
			WifiModuleManager.getinstance()
					.GetWifiModule(StartActivity.numberlist.get(i))
					.SetModuleCallback(
							new ModuleCallback() {

								@Override
								public void RcvDataNotify(WifiModule receiver,
										byte[] buffer) {
									System.out
											.println("receiver=================>"
													+ receiver);

									// Bytes become hex text with spaces removed and letters
									// uppercased, which is the form parsedData slices by fixed
									// offsets.
									String data = BaseUtil.byte2HexStr(buffer)
											.replace(" ", "").toUpperCase();
									LogHelper
											.i("data=========================="
													+ data);
									parsedData(data);

								}

							});
		}
		// The query is sent only after every callback is set, so the frame that comes back can be
		// handled.
		getLocalWifiInfo();
	}

	/**
	 * Asks the modules for their scan of visible networks with order 27. Handler cases 0 and 1
	 * call it once the current-network data has been applied, and order-28 frames carry the
	 * result.
	 */
	private void getAllWifiInfo() {
		try {
			// The command is built from a fixed address of twelve F digits, this device's MAC with
			// colons removed, the order code and a payload made from an empty string. getFullOrder
			// gives the hex text, and SendHexData turns it into bytes.
			OneOrder oneOrder = new OneOrder("FFFFFFFFFFFF", BaseUtil.getMac(
					CurConnectWifiActivity.this).replace(":", ""),
					"27", BaseUtil.str2HexStr(""));
			byte[] by = DataUtil.SendHexData(oneOrder.getFullOrder());// 组成完整指令
			// The same byte array is sent to each module in turn.
			for (int i = 0; i < StartActivity.numberlist.size(); i++) {
				Log.i("test", "SocketConnActivity.modleNumber=="
						+ String.valueOf(StartActivity.numberlist.get(i)));
				StartActivity.wifiModuleManager
						.GetWifiModule(StartActivity.numberlist.get(i))
						.SendBytes(by, 0, by.length);
			}

		} catch (NumberFormatException e) {
			Toast.makeText(CurConnectWifiActivity.this, "指令发送NumberFormatException",
					Toast.LENGTH_SHORT).show();
		} catch (NullPointerException e) {
			Toast.makeText(CurConnectWifiActivity.this, "指令发送NullPointerException",
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(CurConnectWifiActivity.this, "指令发送出现异常",
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Asks for the current network with order 29. initData sends it once, and the order-30 frame
	 * that comes back is handled by setLocalWifiData.
	 */
	private void getLocalWifiInfo() {
		try {
			OneOrder oneOrder = new OneOrder("FFFFFFFFFFFF", BaseUtil.getMac(
					CurConnectWifiActivity.this).replace(":", ""),
					"29", BaseUtil.str2HexStr(""));
			byte[] by = DataUtil.SendHexData(oneOrder.getFullOrder());// 组成完整指令
			for (int i = 0; i < StartActivity.numberlist.size(); i++) {
				Log.i("test", "SocketConnActivity.modleNumber=="
						+ String.valueOf(StartActivity.numberlist.get(i)));
				StartActivity.wifiModuleManager
						.GetWifiModule(StartActivity.numberlist.get(i))
						.SendBytes(by, 0, by.length);
			}

		} catch (NumberFormatException e) {
			Toast.makeText(CurConnectWifiActivity.this, "指令发送NumberFormatException",
					Toast.LENGTH_SHORT).show();
		} catch (NullPointerException e) {
			Toast.makeText(CurConnectWifiActivity.this, "指令发送NullPointerException",
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(CurConnectWifiActivity.this, "指令发送出现异常",
					Toast.LENGTH_SHORT).show();
		}
	}

	private void parsedData(String data) {
		// Null input and frames shorter than 35 hex characters are dropped.
		if (!BaseUtil.isNull(data) && data.length() >= 35) {// 去除数据不合法字符串
			if (data.startsWith("error")) {
				LogHelper.i("test", "socket  parse data===========>error");
			} else {
				// Field widths in hex characters are 4 head, 4 source ID, 12 source MAC, 12 target
				// MAC and 2 order. The content follows, and the last 2 characters are a check
				// value. Example: a 40-character frame has its order at 32–33, content at 34–37
				// and check at 38–39.
				String head = data.substring(0, 4);
				String sourceID = data.substring(4, 8);
				String sourceMac = data.substring(8, 20);
				String taggetMac = data.substring(20, 32);
				String order = data.substring(32, 34);
				String content = data.substring(34, data.length() - 2);
				String chenc = data.substring(data.length() - 2, data.length());
				String[] l_chenc = BaseUtil.getLengthAndChenc(taggetMac,
						sourceMac, order, content, true);
				receiveData(content, order);
			}
		}
	}

	/**
	 * Dispatch works by order code: 30 is the current network, 28 the scan list, and 26 a connect
	 * result. Empty content in a 26 is taken as failure and posts message 5. Other orders are only
	 * logged.
	 */
	public void receiveData(String content, String order) {
		LogHelper.i("test", "data==" + "content" + "==>>" + content);
		LogHelper.i("datatest=====>", "data==" + "order" + "==>>" + order);
		if ("30".equals(order)) {
			LogHelper.i("test", "ORDER_ROUTECONN_RES====>" + order);
			setLocalWifiData(content);
		} else if ("28".equals(order)) {
			LogHelper.i("test", "ORDER_SEARCHWIFI_RES====>" + order);
			wifiContent = content;
			setWifiData(content);
		} else if ("26".equals(order)) {
			LogHelper.i("test", "ORDER_CONNECTWIFI_RES====>" + order);
			if (content.equals("")) {
				handler.sendEmptyMessage(5);
			}
		}
	}

	/**
	 * Scan content is a run of entries. Each has a length byte L (2 hex characters), L name bytes
	 * (2L characters), a password-method byte and an add-password-method byte. The parsed list is
	 * handed to the view through message 4.
	 */
	private List<WifiBean> setWifiData(String content) {
		data = new ArrayList<WifiBean>();

		String data_wideip = "";
		List<String> list = new ArrayList<String>();
		String temp = "";
		// data_wideip gathers entries without their length prefixes, so the read position is its
		// length plus 2 for each prefix already read (2*i). The loop ends through a break when a
		// prefix or an entry would run past the end. Example: "034142430102" reads "03", so L=3
		// and end=0+2+6+4=12, giving the entry "4142430102". The next position is 10+2=12, and
		// 12+2>12 stops the loop.
		for (int i = 0; temp != null; i++) {
			if (data_wideip.length() + 2 * i + 2 > content.length()) {
				break;
			}
			temp = content.substring(data_wideip.length() + 2 * i,
					data_wideip.length() + 2 * i + 2);
			// A prefix that isn't hex makes parseInt throw NumberFormatException out of this
			// method.
			int templenght = Integer.parseInt(temp, 16);
			templenght *= 2;
			int end = data_wideip.length() + 2 * i + 2 + templenght + 2 + 2;
			if (end > content.length()) {
				break;
			}
			String as = content.substring(data_wideip.length() + 2 * i + 2,
					end);
			data_wideip += as;
			list.add(as);
		}
		for (int i = 0; i < list.size(); i++) {
			String wifiInstr = list.get(i);
			// The last 4 characters of each entry are the two method bytes; the rest is the name
			// in hex.
			String wifiNameInstr = wifiInstr.substring(0,
					wifiInstr.length() - 4);
			int wifiNameLength_int = wifiNameInstr.length() / 2;
			String passwordmethod = wifiInstr.substring(wifiInstr.length() - 4,
					wifiInstr.length() - 2);
			String addpassmethod = wifiInstr.substring(wifiInstr.length() - 2,
					wifiInstr.length());
			// The length byte is rebuilt from the name and padded to 2 digits, so 3 bytes gives
			// "03" and 20 gives "14". It is sent back unchanged when connecting.
			String namelength = Integer.toHexString(wifiNameLength_int);
			if (namelength.length() < 2) {
				namelength = "0" + namelength;
			}

			WifiBean bean = new WifiBean();
			bean.setSsidlength(namelength);
			bean.setSsid(BaseUtil.hexStr2Str(wifiNameInstr));
			bean.setPasswordmethod(passwordmethod);
			bean.setAddpassmethod(addpassmethod);
			data.add(bean);
		}
		handler.sendEmptyMessage(4);
		return data;
	}

	/**
	 * Content is a length byte and the SSID in hex, and its last 4 characters are a password byte
	 * and a status byte. Content under 4 characters, or shorter than the declared SSID, is
	 * ignored. Example: "0241420101" gives SSID hex "4142", password "01" and status "01", which
	 * posts messages 1 and 3.
	 */
	private void setLocalWifiData(String content) {
		if (content == null || content.length() < 4) {
			return;
		}
		int ssidlength = Integer.parseInt(content.substring(0, 2), 16);
		if (ssidlength * 2 + 2 > content.length()) {
			return;
		}
		String ssidstr = content.substring(2, ssidlength * 2 + 2);
		ssid = BaseUtil.hexStr2Str(ssidstr);
		String password = content
				.substring(content.length() - 4, content.length() - 2);
		String status = content
				.substring(content.length() - 2, content.length());
		// Status 00 hides the current-network row and 01 shows it; both then request a scan. Any
		// other status posts nothing, so no scan is requested.
		if (status.equals("00")) {
			handler.sendEmptyMessage(0);
		} else if (status.equals("01")) {
			handler.sendEmptyMessage(1);
		}
		// Password byte 00 hides the lock icon; any other value shows it.
		if (password.equals("00")) {
			handler.sendEmptyMessage(2);
		} else {
			handler.sendEmptyMessage(3);
		}

	}

	/**
	 * Created as a field, so it uses the looper of the thread constructing the activity. Parsers
	 * called from module callbacks change views only through these message codes.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				rl_curwifi.setVisibility(View.GONE);
				getAllWifiInfo();
				break;
			case 1:
				rl_curwifi.setVisibility(View.VISIBLE);
				tv_wifiname.setText(ssid);
				getAllWifiInfo();
				break;
			case 2:
				img_wifilock.setVisibility(View.GONE);
				break;
			case 3:
				img_wifilock.setVisibility(View.VISIBLE);
				break;
			case 4:
				// A new adapter is built for every scan and is given the current ssid.
				adapter = new AllWifiAdapter(CurConnectWifiActivity.this, data,
						ssid);
				lv_otherswifi.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				break;
			// Rebuilds the list from the saved wifiContent, which posts message 4 again.
			case 7:
				setWifiData(wifiContent);
				break;
			case 5:
				Toast.makeText(CurConnectWifiActivity.this, "连接不成功，请核对密码是否正确",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	private AlertDialog.Builder builder;
	/**
	 * Seconds left on the wait dialog; showtips resets it to 50.
	 */
	private int mNegativeCount = 50;
	/**
	 * dlg and tv_tips are set by showtips and read by the countdown in handlertime.
	 */
	AlertDialog dlg;
	TextView tv_tips;

	/**
	 * Each message 100 takes one second off, updates the tip text and posts itself again one
	 * second later. At zero it dismisses the dialog. Because the decrement comes before the text,
	 * the first value shown is 49.
	 */
	private Handler handlertime = new Handler() {
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			String text;
			switch (msg.what) {
			case 100:

				if (mNegativeCount > 0) {
					mNegativeCount--;
					if (dlg != null) {
						text = "请耐心等待" + mNegativeCount + "s" + "后重新扫描主机";
						tv_tips.setText(text);
					}
					handlertime.sendEmptyMessageDelayed(100, 1000);
				} else {
					dlg.dismiss();
				}

				break;

			}
		}
	};

	public void initListener() {
		lv_otherswifi.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent,
					View view, final int position, long id) {
				// only proceed when every module is connected
				for (int i = 0; i < StartActivity.numberlist.size(); i++) {
					boolean connectedornot = WifiModuleManager.getinstance()
							.GetWifiModule(StartActivity.numberlist.get(i)).ConnectOrNot();
					if (!connectedornot) {
						return;
					}
				}
				final WifiBean wifi = (WifiBean) parent.getAdapter().getItem(
						position);
				// Tapping the current network does nothing.
				if (!wifi.getSsid().equals(ssid)) {
					if (wifi.getPasswordmethod().equals("00")) {
						// The open-network payload is the length byte, the SSID in hex, "00", and
						// then a fixed "0000".
						String content = wifi.getSsidlength()
								+ BaseUtil.str2HexStr(wifi.getSsid())
								+ wifi.getPasswordmethod() + "0000";
						LogHelper
								.i("wificonncontent=====================>"
										+ content);
						ConnectOtherWifi(content);
						showtips();

					} else {
						LayoutInflater factory = LayoutInflater
								.from(CurConnectWifiActivity.this);// 提示框
						final View editview = factory.inflate(
								R.layout.wifipassview, null);
						new AlertDialog.Builder(CurConnectWifiActivity.this)
								.setTitle("输入密码").setView(editview)
								.setPositiveButton("加入", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										EditText password = (EditText) editview
												.findViewById(R.id.pass_input);
										String passString = password.getText()
												.toString();
										String passStringIns = BaseUtil
												.str2HexStr(passString);
										// The password length byte counts hex pairs and is padded
										// to 2 digits, so an 8-character password gives 16 hex
										// characters and "08".
										int passlength = passStringIns.length() / 2;
										String passlengthIns = Integer
												.toHexString(passlength);
										if (passlengthIns.length() < 2) {
											passlengthIns = "0"
													+ passlengthIns;
										}
										String addpassMath = wifi
												.getAddpassmethod();
										// Payload order is SSID length, SSID hex, password method,
										// add-password method, password length and password hex.
										String content = wifi.getSsidlength()
												+ BaseUtil.str2HexStr(wifi
														.getSsid())
												+ wifi.getPasswordmethod()
												+ addpassMath
												+ passlengthIns
												+ passStringIns;
										ConnectOtherWifi(content);
										showtips();
									}
								})
								.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).show();
					}
				}
			}
		});

	}

	/**
	 * Opens a wait dialog that can't be cancelled and starts the countdown from 50. The shown code
	 * dismisses it only when the count reaches zero.
	 */
	public void showtips() {
		LayoutInflater factory = LayoutInflater
				.from(CurConnectWifiActivity.this);// 提示框
		View tv_tipsview = factory.inflate(
				R.layout.wificonntipsview, null);
		tv_tips = (TextView) tv_tipsview.findViewById(R.id.tv_tips);
		builder = new AlertDialog.Builder(CurConnectWifiActivity.this);
		builder.setTitle("提示").setCancelable(false).setView(tv_tipsview);
		dlg = builder.create();
		dlg.show();
		mNegativeCount = 50;
		handlertime.sendEmptyMessage(100);
	}

	/**
	 * Sends order 25 with the payload built from the tapped entry to every module. A failed result
	 * arrives as an order-26 frame with empty content.
	 */
	private void ConnectOtherWifi(String content) {
		try {
			OneOrder oneOrder = new OneOrder("FFFFFFFFFFFF", BaseUtil.getMac(
					CurConnectWifiActivity.this).replace(":", ""),
					"25", content);
			byte[] by = DataUtil.SendHexData(oneOrder.getFullOrder());// 组成完整指令
			for (int i = 0; i < StartActivity.numberlist.size(); i++) {
				Log.i("test", "SocketConnActivity.modleNumber=="
						+ String.valueOf(StartActivity.numberlist.get(i)));
				StartActivity.wifiModuleManager
						.GetWifiModule(StartActivity.numberlist.get(i))
						.SendBytes(by, 0, by.length);
			}

		} catch (NumberFormatException e) {
			Toast.makeText(CurConnectWifiActivity.this, "指令发送NumberFormatException",
					Toast.LENGTH_SHORT).show();
		} catch (NullPointerException e) {
			Toast.makeText(CurConnectWifiActivity.this, "指令发送NullPointerException",
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(CurConnectWifiActivity.this, "指令发送出现异常",
					Toast.LENGTH_SHORT).show();
		}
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
		// Finishes after the default back handling, then plays a slide-in-left, slide-out-right
		// transition.
		finish();
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

}
