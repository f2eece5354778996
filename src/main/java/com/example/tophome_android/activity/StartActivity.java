/*
 * Launch screen that owns the process-wide WifiModuleManager, initFlag and numberlist used by the
 * other activities. onCreate starts the XLink SDK, posts a limited burst of module searches, and
 * initializes the manager when Wi-Fi is connected. On a search hit, the first module found is
 * added through AddModule and its IP is saved under "IP_STR" in the "IP" preferences. An add
 * failure, or an "onStart" broadcast with code 0, starts an XLink scan by product id; each device
 * found is saved the same way and passed to DeviceManage. About 8 seconds after creation, message
 * 0 opens MainActivity if any module was found, or WifiConfigureActivity if none was.
 */
package com.example.tophome_android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.example.tophome_android.R;
import com.example.tophome_android.base.AppManager;
import com.example.tophome_android.base.ControlType;
import com.example.tophome_android.base.myApplication;
import com.example.tophome_android.bean.ModelBean;
import com.example.tophome_android.util.NetUtil;
import com.example.tophome_android.xlink.manager.DeviceManage;
import com.example.tophome_android.xlinkutil.XLinkConstants;
import com.example.tophome_android.xlinkutil.XLinkUtils;
import com.velrivik.wificontrol.ActResultCallback;
import com.velrivik.wificontrol.ActResultData;
import com.velrivik.wificontrol.WifiModuleManager;

import io.xlink.wifi.sdk.XDevice;
import io.xlink.wifi.sdk.XlinkAgent;
import io.xlink.wifi.sdk.listener.ScanDeviceListener;

import java.util.ArrayList;
import java.util.List;

public class StartActivity extends Activity {

    private static final int M_SYSPARAM_CANCEL = 0;
    private String TAG = "StartActivity";

    /**
     * Shared with SocketConnActivity, which appends to it. Message 103 here replaces its contents
     * with one number.
     */
    public static List<Integer> numberlist = new ArrayList<Integer> ( );
    /**
     * Countdown for message 0. Starting at 1, it gives one 8000 ms wait before navigation.
     */
    private int seconds = 1;

    private List<ModelBean> modelList = new ArrayList<ModelBean> ( );
    private int modleNumber;
    /**
     * Limits searches posted through message 101. Each search uses one unit, so this instance
     * starts at most three.
     */
    private int count = 3;
    private boolean ischanged = false;
    long initdata;

    static {
        // Static blocks and static fields run in source order, so both native libraries are loaded
        // before wifiModuleManager is obtained below.
        System.loadLibrary ("WifiControl");
        System.loadLibrary ("simpleconfiglib");
    }

    public static boolean initFlag = false;
    public static WifiModuleManager wifiModuleManager = WifiModuleManager.getinstance ( );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        requestWindowFeature (Window.FEATURE_NO_TITLE);
        // The application object is registered as the XLink listener before initView calls
        // start().
        XlinkAgent.getInstance ( ).addXlinkListener (myApplication.getIns ( ));
        setContentView (R.layout.startactivity);
        registerBoradcastReceiver ( );
        AppManager.getInstance ( ).addActivity (StartActivity.this);
        initView ( );
        initData ( );
        initListener ( );
        // Starts the message 0 timer that leads to navigation.
        handler.sendEmptyMessage (0);
        // Messages posted from initView are handled only after onCreate returns, so this callback
        // is already registered when the first search runs.
        wifiModuleManager.SetExecuteResultNotify (actResultCallback);
    }

    @Override
    protected void onResume() {
        super.onResume ( );
        myApplication.getIns ( ).setCurrentActivity (this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy ( );
        AppManager.getInstance ( ).finishActivity (StartActivity.this);
        // Drops the pending message 0 and 101 posts so navigation or searches do not run after the
        // activity is destroyed.
        handler.removeCallbacksAndMessages (null);
        unregisterReceiver (mBroadcastReceiver); // XLink监听广播
    }

    public void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter ( );
        myIntentFilter.addAction ("onLogin");
        myIntentFilter.addAction ("onStart");
        registerReceiver (mBroadcastReceiver, myIntentFilter);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver ( ) {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction ( );
            // Defaults to -1 when the extra is missing, so only an explicit code 0 on "onStart"
            // triggers a scan.
            int code = intent.getIntExtra ("broadcast-code", -1);
            if (action.equals ("onStart")) {
                if (code == 0) {
                    handler.sendEmptyMessage (105);
                }
            }
        }
    };

    public void initView() {
        start ( );
        handler.sendEmptyMessage (101);
        if (NetUtil.IsWiFiConnected (StartActivity.this)) {
            if (!initFlag) {
                initdata = wifiModuleManager.Init ( );
                initFlag = true;
            }
        } else {
            Toast.makeText (StartActivity.this, "请打开Wifi，设置网络。", Toast.LENGTH_SHORT).show ( );
        }
        // Resets the shared numberlist and this instance's module list before any search result
        // can arrive.
        numberlist.clear ( );
        modelList.clear ( );
    }

    private List<ModelBean> addModelList(ModelBean model) {
        if (modelList.size ( ) <= 0) {
            modelList.add (model);
            ischanged = true;
        } else {
            //只在列表中没有相同MAC的模组时才添加
            boolean found = false;
            for (int j = 0; j < modelList.size ( ); j++) {
                if (model.getMac ( ).equals (modelList.get (j).getMac ( ))) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                modelList.add (model);
            }
            ischanged = !found;
        }
        return modelList;
    }

    public void initData() {
    }

    public void initListener() {
    }

    //回显搜索结果
    ActResultCallback actResultCallback = new ActResultCallback ( ) {
        @Override
        public void ActResultNotify(ActResultData resultData) {
            Log.i ("LibTest", "ssssssssssssssss--App--Act Execute end! actName =" + resultData.getActName ( ) + "\n");
            switch (resultData.getActName ( )) {
                case 40: {//搜索模组
                    if (resultData.getActResult ( ) == 0) {
                        Log.i ("LibTest", "--App--ACT_NAME_SEARCH_MODULE success,Result info:");
                    } else if (resultData.getActResult ( ) == 1) {
                        Log.i ("LibTest", "--App--ACT_NAME_SEARCH_MODULE success,Result info:");

                        //获取模组ip
                        String searchInfo = resultData.getResultInfo ( );
                        String IPandport = searchInfo.split (",")[0];
                        String Mac = searchInfo.split (",")[1];
                        String ip = IPandport.split (":")[0];
                        String port = IPandport.split (":")[1];
                        ModelBean modle = new ModelBean ( );
                        modle.setIp (ip);
                        modle.setPort (port);
                        modle.setMac (Mac);
                        addModelList (modle);
                        Log.i ("LibTest", "ip:" + ip + ",port:~~" + port);
                        // Posted on every hit, including a MAC already stored, so message 102 runs
                        // again each time.
                        handler.sendEmptyMessage (102);
                    } else if (resultData.getActResult ( ) == 2) {
                        // With searches left, a failed search asks message 101 for another try.
                        // Once count reaches 0 it only posts 100 and logs.
                        if (count > 0) {
                            handler.sendEmptyMessage (101);
                        } else {
                            handler.sendEmptyMessage (100);
                            Log.i ("LibTest", "--App--ACT_NAME_SEARCH_MODULE fail!");
                        }
                    } else if (resultData.getActResult ( ) == 3) {
                        if (count > 0) {
                            handler.sendEmptyMessage (101);
                        } else {
                            handler.sendEmptyMessage (100);
                            Log.i ("LibTest", "--App--ACT_NAME_SEARCH_MODULE timeout!");
                        }
                    }
                }
                break;
                case 41: {//添加模组
                    if (resultData.getActResult ( ) == 1) {
                        modleNumber = resultData.getWifiModule ( ).GetNumber ( );
                        Log.i ("LibTest", "modleNumber=============================>" + modleNumber);
                        handler.sendEmptyMessage (103);

                    } else if (resultData.getActResult ( ) == 2) {
                        Log.i ("LibTest", "--App--ACT_NAME_ADD_MODULE fail!");
                        handler.sendEmptyMessage (104);

                    } else if (resultData.getActResult ( ) == 3) {
                        Log.i ("LibTest", "--App--ACT_NAME_ADD_MODULE timeout!");
                        handler.sendEmptyMessage (104);
                    }
                }
                break;

                // Other action codes are only logged. Code 43 is noted separately under result 0.
                default: {
                    if (resultData.getActResult ( ) == 0) {
                        Log.i ("LibTest", "--App--ResultNotify--DEFAULT--ACT_RESULT_INITIALIZE,number = " + resultData.getWifiModule ( ).GetNumber ( ));
                        if (resultData.getActName ( ) == 43) {
                            Log.i ("LibTest", "--App--ResultNotify--DEFAULT--ACT_NAME_TCP_DISCONNECT_NOTIFY");
                        }

                    } else if (resultData.getActResult ( ) == 3) {
                        Log.i ("LibTest", "--App--ResultNotify--DEFAULT--timeout!");
                    }
                }
                break;
            }
        }
    };

    //设备列表扫描监听
    ScanDeviceListener scanListener = new ScanDeviceListener ( ) {
        @Override
        public void onGotDeviceByScan(XDevice device) {
            // A scan hit also posts 101, which searches again only if count is still above 0.
            handler.sendEmptyMessage (101);
            Log.e (TAG, "XLink扫描到设备:" + device);
            Log.e (TAG, device.toString ( ));
            // 把ip放进去记录
            SharedPreferences sp = getSharedPreferences ("IP", MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit ( );
            // Writes the same key as message 102, so the IP stored last is the one that stays.
            edit.putString ("IP_STR", device.getAddress ( ).toString ( ));
            edit.commit ( );
            //添加设备
            DeviceManage.getInstance ( ).addDevice (device);
        }
    };

    private Handler handler = new Handler ( ) {
        @Override
        @SuppressLint("NewApi")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case M_SYSPARAM_CANCEL: {
                    // Trace: the first message 0 sees seconds 1, drops it to 0 and posts again
                    // after 8000 ms. The second message 0 then navigates.
                    if (seconds > 0) {
                        seconds--;
                        //等待8秒后再跳转
                        handler.sendEmptyMessageDelayed (M_SYSPARAM_CANCEL, 8000);
                    } else {
                        // A nonempty list means at least one module answered a search before the
                        // timer ran out.
                        if (modelList.size ( ) > 0) {
                            Intent intent = new Intent (StartActivity.this, MainActivity.class);
                            intent.putExtra (ControlType.CONNTYPE, ControlType.NOTREMOTECONN);
                            startActivity (intent);
                            finish ( );
                        } else {
                            Intent intent = new Intent (StartActivity.this, WifiConfigureActivity.class);
                            startActivity (intent);
                            finish ( );
                        }
                    }
                }
                break;
                case 101: {
                    // Trace from count 3: it searches and reposts at 2, 1 and 0, then stops. Extra
                    // 101 posts from the callback or scan use the same budget.
                    if (count > 0) {
                        count--;
                        StartActivity.wifiModuleManager.SearchModule (500);
                        handler.sendEmptyMessageDelayed (101, 500);
                    }
                }
                break;
                case 102://搜索, 再次搜索成功后发出
                {
                    // Always uses index 0, the first module found. Each further hit adds that same
                    // module again with a 3000 ms timeout.
                    Log.e (TAG, "ischanged===============>" + ischanged + "modelList.get(i).getIp()" + modelList.get (0).getIp ( ));
                    addmodle (modelList.get (0).getIp ( ), Integer.parseInt (modelList.get (0).getPort ( )), 3000);
                    SharedPreferences sp = getSharedPreferences ("IP", MODE_PRIVATE);
                    SharedPreferences.Editor edit = sp.edit ( );
                    edit.putString ("IP_STR", modelList.get (0).getIp ( ));
                    edit.commit ( );
                }
                break;
                case 103://连接成功后发出
                {
                    // Clearing first leaves numberlist holding only the number from the most
                    // recent successful add.
                    numberlist.clear ( );
                    numberlist.add (modleNumber);
                }
                break;

                // When adding the module fails or times out, the screen falls back to scanning for
                // XLink devices.
                case 104://连接失败后发出
                {
                    //扫描xlink设备
                    xlinkScanDevices ( );
                }
                break;

                case 105://xlink扫描设备
                {
                    xlinkScanDevices ( );
                }
                break;
            }
        }
    };

    public void xlinkScanDevices() {
        int ret = XlinkAgent.getInstance ( ).scanDeviceByProductId (XLinkConstants.PRODUCTID, scanListener);
        // Only negative return values are treated as SDK errors and logged.
        if (ret != 0 && ret < 0) {
            //SDK异常
            Log.e (TAG, "scan error:" + ret);
        }
    }

    private void start() {
        int sdkret = XlinkAgent.getInstance ( ).start ( );
        if (sdkret != 0 && sdkret < 0) {
            // -7 gets its own tip about a repeated call. Any other negative result shows a general
            // failure tip.
            if (sdkret == -7) {
                XLinkUtils.shortTips ("任务重复，正在执行中，不允许重复调用!");
            } else {
                XLinkUtils.shortTips ("SDK调用失败!");
            }
        }
    }

    /**
     * Casts the port to char the same way connectmodle does in SocketConnActivity.
     */
    private long addmodle(String IP, int port, int timeout) {
        return wifiModuleManager.AddModule (IP, (char) port, timeout);
    }

}
