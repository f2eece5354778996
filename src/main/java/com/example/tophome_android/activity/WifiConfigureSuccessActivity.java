/*
 * Drives the step after Wi-Fi configuration: it scans for the configured device and then finds,
 * registers and connects the Wi-Fi module before opening MainActivity. Startup queues code 106,
 * which clicks the button and starts an XLink product scan; each device it finds triggers module
 * searches through code 101. Module search, add and connect results come back through
 * actResultCallback and are passed on as handler codes. Search hits fill modelList, which is
 * deduplicated by MAC. Each is then added (102) or connected (104), and a success (103) records
 * the module number in StartActivity.numberlist.
 */
package com.example.tophome_android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.tophome_android.R;
import com.example.tophome_android.base.AppManager;
import com.example.tophome_android.base.ControlType;
import com.example.tophome_android.base.myApplication;
import com.example.tophome_android.bean.ModelBean;
import com.example.tophome_android.xlink.manager.DeviceManage;
import com.example.tophome_android.xlinkutil.XLinkConstants;
import com.velrivik.wificontrol.ActResultCallback;
import com.velrivik.wificontrol.ActResultData;

import io.xlink.wifi.sdk.XDevice;
import io.xlink.wifi.sdk.XlinkAgent;
import io.xlink.wifi.sdk.listener.ScanDeviceListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 配置成功页面
 */
public class WifiConfigureSuccessActivity extends Activity {

    /**
     * 模块编号
     */
    private int modleNumber;

    /**
     * 结束
     **/
    private RelativeLayout rl_btnsure;

    /**
     * True only when the latest addModelList call appended a new MAC. Code 102 registers modules
     * only while it is set, so a repeated search hit registers nothing.
     */
    private boolean ischanged = false;

    private List<ModelBean> modelList = new ArrayList<ModelBean>();

    /**
     * Budget for code 101: each handled 101 with count above 0 uses one. Starting at 4, this gives
     * at most four module searches.
     */
    int count = 4;//重试次数

    /**
     * The order matters: initView queues code 106, which is handled only after onCreate returns.
     * By then initData has attached the click listener that 106 triggers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /**去除title**/
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_configure_success);

        AppManager.getInstance().addActivity(this);

        initView();
        initData();
        initListener();

        // Routes every module search, add and connect result for this screen to actResultCallback.
        StartActivity.wifiModuleManager.SetExecuteResultNotify(actResultCallback);

    }

    @Override
    protected void onResume() {
        super.onResume();
        myApplication.getIns().setCurrentActivity(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getInstance().finishActivity(this);
    }

    /**
     * 获取布局
     **/

    private void initView() {

        // Empties the shared module number list, so a number from an earlier session does not
        // reach MainActivity. Code 103 refills it.
        StartActivity.numberlist.clear();

        /**获取结束按钮**/
        rl_btnsure = (RelativeLayout) findViewById(R.id.rl_btn_sure);

        // Kept disabled until code 106 enables it just before clicking it.
        rl_btnsure.setEnabled(false);

        /**自动触发按钮点击，发起设备扫描**/
        handler.sendEmptyMessage(106);


    }

    private void initData() {

        rl_btnsure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                xlinkScanDevices();
            }
        });
    }

    private void initListener() {

    }

    // 接收WiFi模块操作结果。
    ActResultCallback actResultCallback = new ActResultCallback() {

        @Override
        public void ActResultNotify(ActResultData result) {
            Log.i("LibTest", "ssssssssssssssss--App--Act Execute end! actName ="
                    + result.getActName() + "\n");

            // The action codes are logged as module search (40), add (41) and connect (42). Each
            // result is turned into a handler code rather than handled here.
            switch (result.getActName()) {

                case 40:

                    // Result 0 only re-enables the button. Result 1 is a found module, and results
                    // 2 and 3 are failure and timeout.
                    if (result.getActResult() == 0) {
                        handler.sendEmptyMessage(100);
                        Log.i("LibTest", "--App--ACT_NAME_SEARCH_MODULE success,Result info:");

                    } else if (result.getActResult() == 1) {
                        Log.i("LibTest", "--App--ACT_NAME_SEARCH_MODULE success,Result info:");

                        // 结果格式: "ip:port,mac"
                        String searchInfo = result.getResultInfo();
                        // For "h:80,m" this gives ip "h", port "80" and mac "m". A string without
                        // a comma or colon throws ArrayIndexOutOfBoundsException here.
                        String IPandport = searchInfo.split(",")[0];
                        String Mac = searchInfo.split(",")[1];
                        String ip = IPandport.split(":")[0];
                        String port = IPandport.split(":")[1];

                        ModelBean modle = new ModelBean();
                        modle.setIp(ip);
                        modle.setPort(port);
                        modle.setMac(Mac);
                        addModelList(modle);

                        Log.i("LibTest", "ip:" + ip + ",port:~~" + port);
                        handler.sendEmptyMessage(102);


                    } else if (result.getActResult() == 2) {

                        // Asks for another search while budget remains. The button is enabled
                        // either way, but code 101 disables it again if a search actually runs.
                        if (count > 0) {
                            handler.sendEmptyMessage(101);
                        }
                        handler.sendEmptyMessage(100);

                        Log.i("LibTest", "--App--ACT_NAME_SEARCH_MODULE fail!");

                    } else if (result.getActResult() == 3) {

                        if (count > 0) {
                            handler.sendEmptyMessage(101);
                        }
                        handler.sendEmptyMessage(100);
                        Log.i("LibTest", "--App--ACT_NAME_SEARCH_MODULE timeout!");
                    }
                    break;
                case 41:
                    if (result.getActResult() == 1) {

                        // Keeps the number of the module that was just added. Code 103 puts it in
                        // numberlist.
                        modleNumber = result.getWifiModule().GetNumber();
                        Log.i("LibTest", "modleNumber=============================>" + modleNumber);
                        handler.sendEmptyMessage(103);
                    } else if (result.getActResult() == 2) {
                        Log.i("LibTest", "--App--ACT_NAME_ADD_MODULE fail!");
                        handler.sendEmptyMessage(104);

                    } else if (result.getActResult() == 3) {
                        Log.i("LibTest", "--App--ACT_NAME_ADD_MODULE timeout!");
                        handler.sendEmptyMessage(104);
                    }
                    break;
                case 42:
                    if (result.getActResult() == 1) {
                        modleNumber = result.getWifiModule().GetNumber();
                        handler.sendEmptyMessage(103);
                    } else if (result.getActResult() == 2) {
                        Log.i("LibTest", "--App--ACT_NAME_CONNECT_MODULE fail!");
                        // A failed connect goes back to searching, whereas a timeout retries
                        // connecting through 104.
                        handler.sendEmptyMessage(101);

                    } else if (result.getActResult() == 3) {
                        Log.i("LibTest", "--App--ACT_NAME_CONNECT_MODULE timeout!");
                        handler.sendEmptyMessage(104);
                    }
                    break;

                default:
                    // Other action codes are only logged. Result 0 also logs the module number,
                    // and action 43 is logged as a TCP disconnect notice.
                    if (result.getActResult() == 0) {
                        Log.i("LibTest", "--App--ResultNotify--DEFAULT--ACT_RESULT_INITIALIZE,number = "
                                + result.getWifiModule().GetNumber());
                        if (result.getActName() == 43) {
                            Log.i("LibTest", "--App--ResultNotify--DEFAULT--ACT_NAME_TCP_DISCONNECT_NOTIFY");
                        }
                    } else if (result.getActResult() == 3) {
                        Log.i("LibTest", "--App--ResultNotify--DEFAULT--timeout!");
                    }
                    break;
            }
        }
    };

    /**
     * Created on the UI thread, so every code below runs there and can safely change rl_btnsure.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    rl_btnsure.setEnabled(true);
                    break;
                case 101://重新查找模块
                    // Each pass spends one retry, searches for 500 ms and reschedules itself 500
                    // ms later. With count at 4 this loops four times, and after count reaches 0
                    // further 101 messages do nothing.
                    if (count > 0) {
                        count--;
                        StartActivity.wifiModuleManager.SearchModule(500);
                        handler.sendEmptyMessageDelayed(101, 500);
                        rl_btnsure.setEnabled(false);
                    }
                    break;
                case 102:
                    rl_btnsure.setEnabled(true);
                    // Loops over the whole list, not just the new entry, so earlier modules are
                    // added again. Each pass overwrites IP_STR, which leaves the last module's IP
                    // saved.
                    if (ischanged) {
                        //配置参数
                        for (int i = 0; i < modelList.size(); i++) {
                            addmodle(modelList.get(i).getIp(),
                                    Integer.parseInt(modelList.get(i).getPort()), 3000);
                            //将IP地址存到文件中

                            SharedPreferences sp = getSharedPreferences("IP", MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("IP_STR", modelList.get(i).getIp());
                            editor.commit();

                        }
                    }
                    break;
                case 103:
                    rl_btnsure.setEnabled(true);
                    //跳转到主页面
                    StartActivity.numberlist.clear();
                    // Leaves exactly one entry, the number from the last successful add or
                    // connect.
                    StartActivity.numberlist.add(modleNumber);
                    Intent intent = new Intent(WifiConfigureSuccessActivity.this, MainActivity.class);
                    intent.putExtra(ControlType.CONNTYPE, ControlType.NOTREMOTECONN);
                    startActivity(intent);
                    break;
                case 104:
                    rl_btnsure.setEnabled(true);
                    // Code 104 connects to every known module with a 3000 timeout and saves each
                    // IP over the previous one, as code 102 does.
                    for (int i = 0; i < modelList.size(); i++) {
                        connectmodle(modelList.get(i).getIp(),
                                Integer.parseInt(modelList.get(i).getPort()), 3000);
                        //将IP地址存到文件中

                        SharedPreferences sp = getSharedPreferences("IP", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("IP_STR", modelList.get(i).getIp());
                        editor.commit();
                    }
                    break;
                case 105:
                    // Shows a short toast asking the user to exit and retry.
                    Toast.makeText(WifiConfigureSuccessActivity.this, "初始化失败，请退出重试。", 0).show();
                    break;
                case 106:
                    // Enables the button first so that performClick runs its listener, which
                    // starts the XLink scan.
                    rl_btnsure.setEnabled(true);
                    rl_btnsure.performClick();
                    break;
            }
        }

    };

    private List<ModelBean> addModelList(ModelBean Bean) {
        // An empty list always accepts the bean. Otherwise the bean is added only when no entry
        // has the same MAC, and ischanged records the outcome for code 102.
        if (modelList.size() <= 0) {
            modelList.add(Bean);
            ischanged = true;
        } else {
            // 只添加MAC地址尚未存在的模块
            boolean exists = false;
            for (int i = 0; i < modelList.size(); i++) {
                // Throws NullPointerException if the new bean has no MAC.
                if (Bean.getMac().equals(modelList.get(i).getMac())) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                modelList.add(Bean);
                ischanged = true;
            } else {
                ischanged = false;
            }
        }
        return modelList;
    }

    private long addmodle(String ip, int port, int timeout) {
        // The cast to char keeps the low 16 bits of the port. 8080 passes unchanged, but 70000
        // becomes 4464.
        return StartActivity.wifiModuleManager.AddModule(ip, (char) port, timeout);
    }

    private long connectmodle(String ip, int port, int timeout) {
        // Sends the same 16-bit port as addmodle, with 0 as the first argument.
        return StartActivity.wifiModuleManager.ConnectModule(0, ip, (char) port, timeout);
    }

    public void xlinkScanDevices() {
        // Scans for devices that match XLinkConstants.PRODUCTID and reports each one to
        // scanListener. A return of zero or below is logged with its value.
        int ret = XlinkAgent.getInstance().scanDeviceByProductId(XLinkConstants.PRODUCTID, scanListener);
        if (ret == 0) {
            Log.e("WifiConfigureSuccessActivity", "scan error:" + ret);
        } else
            if (ret < 0) {
            Log.e("WifiConfigureSuccessActivity", "scan error:" + ret);
        }

    }

    ScanDeviceListener scanListener = new ScanDeviceListener() {
        @Override
        public void onGotDeviceByScan(XDevice device) {
            // Each device found queues a module search, so several hits share the one retry budget
            // in count.
            handler.sendEmptyMessage(101);
            Log.e("WifiConfigureSuccessActivity", "XLink扫描到设备:" + device);
            Log.e("WifiConfigureSuccessActivity",device.toString());
            // Passes the scanned device to DeviceManage's shared device list.
            DeviceManage.getInstance().addDevice(device);

        }
    };

}
