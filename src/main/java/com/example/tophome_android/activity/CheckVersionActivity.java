/*
 * Checks the app's own version and a connected Wi-Fi device's hardware version, and can push an
 * upgrade file to the device. Tapping the hardware row sends order 3F to every module in
 * StartActivity.numberlist. Replies come back through the callbacks set in initData, are checked
 * in parsedData and dispatched by order code in receiveData, which posts numbered messages to the
 * shared handler. Message 2 asks the user to confirm and then sends order 41. A 41 reply shows a
 * progress dialog and starts a thread that uploads an asset over TCP to the address saved in
 * preferences. The fields socket, progress and ServerIP are shared between the main thread and
 * that upload thread.
 */
package com.example.tophome_android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tophome_android.R;
import com.example.tophome_android.base.myApplication;
import com.example.tophome_android.bean.OneOrder;
import com.example.tophome_android.util.BaseUtil;
import com.example.tophome_android.util.DataUtil;
import com.example.tophome_android.util.LogHelper;
import com.velrivik.wificontrol.ModuleCallback;
import com.velrivik.wificontrol.WifiModule;
import com.velrivik.wificontrol.WifiModuleManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Locale;

public class CheckVersionActivity extends Activity implements View.OnClickListener {
	private ImageButton btn_left;
	private RelativeLayout rl_soft,rl_hard;
	private TextView  tv_soft_version;
	/**
	 * Threshold for the upgrade prompt: a reported hardware version below 8 leads to message 2,
	 * and 8 or higher leads to message 3.
	 */
	public final static int hardVersion=8;
	private ProgressDialog progress;
	/**
	 * Set and closed only by the upload thread started from handler message 0.
	 */
	private Socket socket = null;
	/**
	 * Filled by initData from preferences and read later by the upload thread as the TCP host.
	 */
	private String ServerIP = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_moreset_versioncheck);
		btn_left=(ImageButton) findViewById(R.id.left);
		btn_left.setOnClickListener(this);
		rl_soft = (RelativeLayout) findViewById(R.id.soft_check);
		rl_soft.setOnClickListener(this);
		rl_hard = (RelativeLayout) findViewById(R.id.hard_check);
		rl_hard.setOnClickListener(this);
		tv_soft_version = (TextView) findViewById(R.id.id_tv_soft_version);
		
		// If the package lookup fails, versionName stays empty and the label ends in "()".
		String versionName="";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		tv_soft_version.setText(getResources().getString(R.string.checksoftversion)+"("+versionName+")");
		// Runs after the views are bound, so device replies can already reach parsedData when the
		// user taps a row.
		initData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		myApplication.getIns().setCurrentActivity(this);
	}
	private void initData() {
		// The address comes from the "IP" preferences under key "IP_STR"; when it is missing,
		// ServerIP is the empty string.
		SharedPreferences sp_ip = getSharedPreferences("IP", Context.MODE_PRIVATE);
		ServerIP = sp_ip.getString("IP_STR", "");
		// Every "/" is removed, so a stored value such as "/host" becomes "host" before it is used
		// as a socket host.
		if (ServerIP.contains("/")) {
			ServerIP = ServerIP.replace("/", "");
		}
		for (int i = 0; i < StartActivity.numberlist.size(); i++) {
			// Each listed module gets a new callback that replaces whatever callback it had
			// before, so replies from every module now come to this activity.
			WifiModuleManager.getinstance().GetWifiModule(StartActivity.numberlist.get(i)).SetModuleCallback(new ModuleCallback() {
				@Override
				public void RcvDataNotify(WifiModule receiver, byte[] buffer) {
					System.out.println("receiver=================>" + receiver);
					// The frame becomes one continuous upper-case hex string, two characters per
					// byte, which the fixed offsets in parsedData depend on.
					String data = BaseUtil.byte2HexStr(buffer).replace(" ", "").toUpperCase();
					LogHelper.i("data==========================" + data);
					parsedData(data);
				}
			});
		}
	}

	private void parsedData(String data) {
		// Frames shorter than 35 hex characters are dropped without any message.
		if (!BaseUtil.isNull(data) && data.length() >= 35) {
			if (data.startsWith("error")) {
				LogHelper.i("test", "socket  parse data===========>error");
			}else {
				// Fixed hex-character offsets: 4 start, 4 length, 12 source MAC, 12 target MAC, 2
				// order, a variable content field, and 2 end. For a 40-character frame, content is
				// characters 34 to 37, which is two bytes.
				String start_data = data.substring(0,4);
				String length = data.substring(4,8);
				String mac_sour = data.substring(8,20);
				String mac_target = data.substring(20,32);
				String order = data.substring(32,34);
				String content=data.substring(34,data.length()-2);
				String end_data = data.substring(data.length()-2,data.length());
				String[] chend_length=BaseUtil.getLengthAndChenc(mac_target,mac_sour,order,content,true);
			
				// The frame is acted on only when its length field matches the first value
				// computed by BaseUtil.getLengthAndChenc from the same fields; compared
				// case-insensitively.
				if (length.toUpperCase(Locale.getDefault()).equals(chend_length[0].toUpperCase(Locale.getDefault()))) {
					receiveData(content,order);
				}
			}
		}
		
	}
	
	
	public void receiveData(String content, String order) {
		LogHelper.i("test", "data==" + content);
		// Reply 41 posts messages in this order: show the progress dialog, start the upload
		// thread, and dismiss the dialog after 80*10000 = 800000 ms, which is 800 s, if nothing
		// else has dismissed it by then.
		if ("41".equals(order)) {
			handler.sendEmptyMessage(1);
			handler.sendEmptyMessage(0);
			handler.sendEmptyMessageDelayed(4, 80*10000);
		} else if ("40".equals(order)) {
			// parseInt throws NumberFormatException if the decoded content is not a decimal
			// integer, and nothing in this method catches it.
			int curversion = Integer.parseInt(BaseUtil.hexStr2Str(content));
			LogHelper.i("curversion", "curversion=====================>" + curversion);
			if (curversion < hardVersion) {
				handler.sendEmptyMessage(2);
			} else {
				handler.sendEmptyMessage(3);
			}
		}
		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.left:
			onBackPressed();
			break;
		case R.id.soft_check:
			Toast.makeText(CheckVersionActivity.this, "当前为最新版本", Toast.LENGTH_LONG).show();
			break;
		case R.id.hard_check:
			// The device's own MAC, with its colons removed, is passed as both address arguments;
			// order 3F with empty content requests the hardware version, and the answer comes back
			// as order 40.
			getCurHardVersion(BaseUtil.getMac(CheckVersionActivity.this).replace(":", ""),
					BaseUtil.getMac(CheckVersionActivity.this).replace(":", ""), "3F", "");
			break;
		}
	}
	
	/**
	 * Created while the activity is being constructed, so its messages run on that thread's
	 * looper. This lets the upload thread post toasts safely through message 5.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:

				new Thread() {
					@Override
					public void run() {
						DataOutputStream dataout = null;
						InputStream is = null;
						DataInputStream datain = null;
						// 读取传送文件数据
						try {
							LogHelper.i("ServerIP", "ServerIP=====================>" + ServerIP);
							// Port 10010 is fixed; an empty or unreachable ServerIP throws here
							// and leads to message 5.
							socket = new Socket(ServerIP, 10010);
							String From="TCP";
							String str_send = "---Test_Socket_Android---";
							Log.d(From, "C: Sending: '" + str_send + "'");

							// Autoflush is on, so println sends the info line right away.
							PrintWriter out = new PrintWriter(new BufferedWriter(
									new OutputStreamWriter(socket.getOutputStream())), true);
							
							// The second field is passed through unchanged. The device must answer
							// this line before any file bytes are sent.
							String info="AT+FILEINFO=wifiapp.tar.gz,9707F269C8227227D654CCE9340AE5C6,358400";
							out.println(info);
							BufferedReader in = new BufferedReader(new InputStreamReader(
									socket.getInputStream()));
							String mesg = in.readLine();
							System.out.println(mesg);
							// The file is streamed only after the device answers this exact line;
							// another answer, or an error in the catch block, shows message 5.
							// A closed connection makes readLine return null, which ends in the
							// catch block.
							if(mesg.equals("+OK FILEINFO")) {
									is = getResources().getAssets().open("abc.cb");
									dataout = new DataOutputStream(socket.getOutputStream());
									final int BUFFER_SIZE = 360240;
									byte[] buffer = new byte[BUFFER_SIZE];
									
									int bytesRead;
									while (true) {
										// Copies the asset in chunks of up to 360240 bytes until
										// read returns -1 at end of stream.
										bytesRead = is.read(buffer, 0, buffer.length);
										
										if(bytesRead==-1)
											break;
									
										dataout.write(buffer, 0, bytesRead);
									}
									
								
									Log.i("传输文件", "socket执行完成");
									dataout.flush();
									// Half-closes the socket so the device sees the end of the
									// file while the input side stays open.
									socket.shutdownOutput();
									datain = new DataInputStream(socket.getInputStream());
							} else {
								handler.sendEmptyMessage(5);
							}
							out.flush();
							
						} catch (Exception e) {
							Log.e("TCP", "S: Error", e);
							e.printStackTrace();
							handler.sendEmptyMessage(5);
						} finally {
							try {
								
								if (progress!=null) {
									progress.dismiss();
								}
								if (dataout != null) {
									dataout.close();
								}
								if (datain != null) {
									datain.close();
								}
								if (is != null) {
									is.close();
								}
								
								socket.close();
								if (socket != null) {
									socket.close();
								}
							} catch (Exception e2) {
								e2.printStackTrace();
							}
						}
					}
				}.start();

				
				break;

			case 1:
				if (progress!=null) {
					progress.dismiss();
				}
				// Any earlier dialog is dismissed first, so only one progress dialog is tracked in
				// the field. Touches outside the dialog do not close it.
				progress = ProgressDialog.show(CheckVersionActivity.this, null, "正在升级，请耐心等待，勿做其他操作。");
				progress.setCanceledOnTouchOutside(false);
				break;

			case 2:
				new AlertDialog.Builder(CheckVersionActivity.this).setMessage("确定硬件升级？")
				.setPositiveButton("Sure", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Order 41 uses the same addressing as the version query; the device's 41
						// reply is what starts the upload.
						StartUpgrade(BaseUtil.getMac(CheckVersionActivity.this).replace(":", ""),
								BaseUtil.getMac(CheckVersionActivity.this).replace(":", ""), "41", "");

					}
				}).setNegativeButton("Cancel", null).show();
				break;
				
			case 3:
				Toast.makeText(CheckVersionActivity.this, "当前为最新版本", Toast.LENGTH_LONG).show();
				break;
				
			case 4:
				if (progress!=null) {
					progress.dismiss();
				}
				break;

			case 5:
				Toast.makeText(CheckVersionActivity.this, "升级失败，请重试", Toast.LENGTH_LONG).show();
				break;
			}
		};
	};
	
	
	/**
	 * Builds one order frame and writes the same bytes to every module in the list. A failure is
	 * shown as a short toast instead of being thrown.
	 */
	private void getCurHardVersion(String des, String devicemac, String orderInstr, String content) {

		try {
			OneOrder oneOrder = new OneOrder(des, devicemac, orderInstr, content);
			byte[] buffer = DataUtil.SendHexData(oneOrder.getFullOrder());
			for (int i = 0; i < StartActivity.numberlist.size(); i++) {
				Log.i("test", "SocketConnActivity.modleNumber==" + String.valueOf(StartActivity.numberlist.get(i)));
				StartActivity.wifiModuleManager.GetWifiModule(StartActivity.numberlist.get(i)).SendBytes(buffer, 0,
						buffer.length);
			}

		} catch (NumberFormatException e) {
			Toast.makeText(CheckVersionActivity.this, "指令发送NumberFormatException", Toast.LENGTH_SHORT).show();
		} catch (NullPointerException e) {
			Toast.makeText(CheckVersionActivity.this, "指令发送NullPointerException", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(CheckVersionActivity.this, "指令发送出现异常", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * 硬件升级
	 */
	public void StartUpgrade(String des, String devicemac, String orderInstr, String content) {

		try {
			OneOrder oneOrder = new OneOrder(des, devicemac, orderInstr, content);
			byte[] buffer = DataUtil.SendHexData(oneOrder.getFullOrder());
			for (int i = 0; i < StartActivity.numberlist.size(); i++) {
				Log.i("test", "SocketConnActivity.modleNumber==" + String.valueOf(StartActivity.numberlist.get(i)));
				StartActivity.wifiModuleManager.GetWifiModule(StartActivity.numberlist.get(i)).SendBytes(buffer, 0,
						buffer.length);
			}

		} catch (NumberFormatException e) {
			Toast.makeText(CheckVersionActivity.this, "指令发送NumberFormatException", Toast.LENGTH_SHORT).show();
		} catch (NullPointerException e) {
			Toast.makeText(CheckVersionActivity.this, "指令发送NullPointerException", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(CheckVersionActivity.this, "指令发送出现异常", Toast.LENGTH_SHORT).show();
		}
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Adds a slide-out animation to the normal back-press close.
		this.finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
}
