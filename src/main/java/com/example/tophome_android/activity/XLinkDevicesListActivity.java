/*
 * Shows the devices held by DeviceManage, connects to the one the user taps through the XLink SDK,
 * and opens MainActivity for it once a connection succeeds. A tap either uses the stored password
 * or first asks for one in a dialog. connectDevice then starts an asynchronous connect whose
 * result comes back in connectListener. Three fields carry state between these steps:
 * isConnectDevice blocks a second tap while a connect is pending, currentDevice tells the callback
 * which device it expects, and pwd keeps the last password used.
 */
package com.example.tophome_android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.tophome_android.R;
import com.example.tophome_android.base.ControlType;
import com.example.tophome_android.base.myApplication;
import com.example.tophome_android.xlink.adapter.DeviceAdapter;
import com.example.tophome_android.xlink.bean.Device;
import com.example.tophome_android.xlink.manager.DeviceManage;
import com.example.tophome_android.xlink.manager.DialogManage;
import com.example.tophome_android.xlink.manager.UserManage;
import com.example.tophome_android.xlinkutil.CustomDialog;
import com.example.tophome_android.xlinkutil.XLinkUtils;

import io.xlink.wifi.sdk.XDevice;
import io.xlink.wifi.sdk.XlinkAgent;
import io.xlink.wifi.sdk.listener.ConnectDeviceListener;

import java.util.ArrayList;

public class XLinkDevicesListActivity extends Activity implements View.OnClickListener{

    private ListView lv_devices;
    private DeviceAdapter deviceAdapter;
    private ArrayList<Device> devices;
    private TextView tv_nodevice;
    private String TAG = XLinkDevicesListActivity.class.getSimpleName();
    private Device currentDevice;
    /**
     * True from the moment a connect is started until its callback runs, the call fails at once,
     * or the password dialog is cancelled.
     */
    private boolean isConnectDevice = false;
    CustomDialog pwdDialog;
    EditText pwd_ed;
    Button sureinputpwd_btn;
    /**
     * Last password typed or passed to connectDevice; the LAN branch of the callback saves it with
     * setAuth.
     */
    String pwd = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_xlinkdevices);
        initView();
        initData();
        initListener();
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen as the current activity in the application singleton each time it
        // comes to the foreground.
        myApplication.getIns().setCurrentActivity(this);
    }

    private void initView(){
        tv_nodevice = (TextView) findViewById(R.id.id_nodevicetips);
        lv_devices = (ListView) findViewById(R.id.id_devices_list);
        // The adapter and the click handler index into this same list, so a list position maps
        // directly to a device.
        devices = DeviceManage.getInstance().getDevices();
        if(devices.size()>0){
            tv_nodevice.setVisibility(View.GONE);
            lv_devices.setVisibility(View.VISIBLE);
            for(int i=0;i<devices.size();i++){
                // Every listed device is registered with the SDK before any connect is tried on
                // it.
                XlinkAgent.getInstance().initDevice(devices.get(i).getXDevice());
            }
            deviceAdapter = new DeviceAdapter(XLinkDevicesListActivity.this, devices);
            lv_devices.setAdapter(deviceAdapter);
        }else{
            tv_nodevice.setVisibility(View.VISIBLE);
            lv_devices.setVisibility(View.GONE);
        }
    }
    private void initData(){
        
    }
    private ConnectDeviceListener connectListener = new ConnectDeviceListener() {
        @Override
        public void onConnectDevice(final XDevice xDevice,int resultCode) {
            // The flag is cleared before any branch runs, so after a failure code the user can tap
            // again, and the password dialog in the 102 branch is not blocked.
            isConnectDevice = false;
            // A result for any MAC other than currentDevice is logged and ignored, so it cannot
            // open the wrong device.
            if(!currentDevice.getMacAddress().equals(xDevice.getMacAddress())){
                Log.e(TAG, "？？？当前设备不登录连接成功的设备？");
                return;
            }
            
            switch (resultCode) {
            case 0://内网
                DeviceManage.getInstance().updateDevice(xDevice);
                String tips = "Device:"+xDevice.getMacAddress()+ "处于内网状态,可控制设备";
                XLinkUtils.shortTips(tips);
                Log.e(TAG, tips);
                toControlDeviceActivity(currentDevice);
                // finish() does not stop this method, so the password is still saved after
                // navigation has begun; it is skipped when pwd is null.
                if(XLinkUtils.isNotNull(pwd)){
                    DeviceManage.getInstance().setAuth(currentDevice.getMacAddress(), pwd);
                }
                break;
            case 1://外网
                tips = "Device:"+xDevice.getMacAddress()+ "处于外网状态,可控制设备";
                XLinkUtils.shortTips(tips);
                DeviceManage.getInstance().updateDevice(xDevice);
                Log.e(TAG, tips);
                // Unlike the LAN branch, this one also refreshes the stored device and adds it as
                // a sub-device for the app id before navigating.
                DeviceManage.getInstance().updateDevice(currentDevice);
                UserManage.getInstance().addSubDevice(myApplication.getIns().getAppid(), currentDevice.getMacAddress());
                toControlDeviceActivity(currentDevice);
                break;
            case 102://auth error
                Log.e(TAG, "Device:"+xDevice.getMacAddress()+ "设备认证失败");
                XLinkUtils.shortTips("设备认证失败");
                // An authentication failure reopens the password prompt; the password typed there
                // goes into a new connect call for this same device.
                showInputPwdDialog(currentDevice);
                break;
            case 110://设备不在线
                Log.e(TAG, "Device:"+xDevice.getMacAddress()+ "设备不在线");
                XLinkUtils.shortTips("设备不在线");
                break;
            case 200://连接超时
                Log.e(TAG, "Device:"+xDevice.getMacAddress()+ "连接设备超时");
                XLinkUtils.shortTips("连接设备超时");
                break;
            case 109://id error
                Log.e(TAG, "Device:"+xDevice.getMacAddress()+ "id错误");
                break;
            case 111://局域网内未找到设备，且当前无公网环境。
                XLinkUtils.shortTips("局域网内未找到设备，且当前无公网环境。");
                break;
            default:
                break;
            }
            
        }

        

    };
    /**
     * 跳转到设备控制页面
     * 
     * @param device
     */
    @SuppressLint("NewApi")
    private void toControlDeviceActivity(Device device) {
        // Cleared again because this path is also reached straight from a tap, without any connect
        // callback.
        isConnectDevice = false;
        Intent intent = new Intent(XLinkDevicesListActivity.this, MainActivity.class);
        // The connection type passed is always REMOTECONN, whichever result code led here.
        intent.putExtra(ControlType.CONNTYPE, ControlType.REMOTECONN);
        intent.putExtra("device", device);
        startActivity(intent);
        // Finishing removes the list from the back stack, so Back from MainActivity does not come
        // back to it.
        finish();
    }
    
    

    /**
     * 显示输入密码dialog
     */
    public void showInputPwdDialog(final Device device) {
    	// Each call builds a new dialog and replaces the field, together with the EditText and
    	// Button looked up from it.
    	pwdDialog = new CustomDialog(this, R.layout.setnewpwd_dialog, R.style.Theme_dialogw);
    	pwdDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			// Cancelling by touching outside or by Back releases the tap guard; no connect is
			// started.
			@Override public void onCancel(DialogInterface dialog) {isConnectDevice = false;}
		});
    	pwdDialog.show();
    	pwdDialog.setCancelable(true);
    	pwdDialog.setCanceledOnTouchOutside(true);
    	pwd_ed = (EditText) pwdDialog.findViewById(R.id.pwd_ed);
		sureinputpwd_btn =  (Button) pwdDialog.findViewById(R.id.sureinputpwd_btn);
		sureinputpwd_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String auth = pwd_ed.getText().toString();
				// An empty entry is not rejected here and is passed to connectDevice unchanged.
				pwd = auth;
				isConnectDevice = true;
				connectDevice(device, auth);
				pwdDialog.dismiss();
			}
		});
    }
    private void initListener() {
        lv_devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A connect is still waiting for its callback, so the tap only shows a tip naming
                // the pending device.
                if(isConnectDevice){
                    XLinkUtils.shortTips("正在连接设备: " + currentDevice.getMacAddress() + "请等待");
                    return;
                }
                isConnectDevice=true;
                
                currentDevice = devices.get(position);
                String auth = currentDevice.getPassword();
                if (currentDevice.getXDevice().getDevcieConnectStates() == -1) {//if the device has not been connected.
                	if(!TextUtils.isEmpty(auth))
					{
						connectDevice(currentDevice, auth);
					}
					else{
						// With no stored password, an initialised device gets the password prompt
						// and any other device gets DialogManage's set-password dialog; neither
						// starts a connect, so the guard is dropped.
						if(currentDevice.getXDevice().isInit()){
						    isConnectDevice=false;
							showInputPwdDialog(currentDevice);
						}else{
						    isConnectDevice=false;
						    DialogManage.getInstance().showSetpwdDialog(XLinkDevicesListActivity.this, currentDevice.getXDevice());
						}
					}
                        
                } else {
                    // A device whose state is not -1 skips connecting and opens the control screen
                    // at once.
                    toControlDeviceActivity(currentDevice);
                }
            }
        });
    }

    /**
     * 连接设备
     * @param device 【设备】
     * @param auth 【认证】
     */
    protected void connectDevice(Device device, String auth) {
         // The password is stored on the device before the state check, so it is recorded even
         // when no connect happens.
         device.setPassword(auth);
         if (device.getXDevice().getDevcieConnectStates() == -1) {//if the device has not been connected.
         	pwd= auth;
                Log.e(TAG, "连接设备： device:"+device.toString());
                // On a non-negative handle the outcome arrives later in connectListener, which
                // clears the flag.
                int rethand = XlinkAgent.getInstance().connectDevice(device.getXDevice(),auth, connectListener);
                // A negative return means the SDK refused the call and no callback will follow, so
                // the flag is reset here and the code is shown in the tip.
                if(rethand < 0){
                    isConnectDevice = false;
                    XLinkUtils.shortTips("连接设备调用失败！"+rethand);
                }
         } else {
                 toControlDeviceActivity(device);
         }
    }


    

    @Override
    public void onClick(View v) {
        // Every view id falls through to default, so a click routed here does nothing.
        switch(v.getId()){
           
            default:
                break;
        }
        
    }
    
}
