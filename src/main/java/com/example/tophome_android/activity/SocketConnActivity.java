/*
 * Runs the module search and connect flow started from the start button, and reports each outcome
 * by opening a success or failure screen. The wifi-control library reports results through
 * actResultCallback as an action code (40 search, 41 add, 42 connect) plus a result code, and
 * every branch that acts posts a numbered message to handler, which does the UI and navigation
 * work. The static manager, init flag and numberlist are owned by StartActivity and shared with
 * it. On success the connected module's number is appended to numberlist before
 * APConfigureSuccessActivity opens.
 */
package com.example.tophome_android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tophome_android.R;
import com.example.tophome_android.base.AppManager;
import com.example.tophome_android.base.myApplication;
import com.example.tophome_android.bean.ModelBean;
import com.example.tophome_android.util.NetUtil;
import com.velrivik.wificontrol.ActResultCallback;
import com.velrivik.wificontrol.ActResultData;

import java.util.ArrayList;
import java.util.List;

public class SocketConnActivity extends Activity implements View.OnClickListener {
    private TextView btn_right;
    private Button btn_startconf;
    /**
     * Holds the value returned by the manager's Init() when this activity ran it in onResume, and
     * stays 0 otherwise. It is never reset, so a nonzero value posts message 105 on every resume.
     */
    long initdata;
    private int modleNumber;
    /**
     * Modules found by searches in this activity, kept unique by MAC through addModelList. Nothing
     * here clears it, so it keeps growing across repeated searches.
     */
    private List<ModelBean> modelList = new ArrayList<ModelBean>();
    private int count = 1;
    /**
     * Set by addModelList to whether the last found module was new. Message 102 connects only when
     * it is true.
     */
    private boolean ischanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        requestWindowFeature (Window.FEATURE_NO_TITLE);
        setContentView (R.layout.activity_socketconn);
        AppManager.getInstance ( ).addActivity (SocketConnActivity.this);
        initView ( );
        initData ( );
        initListener ( );
        // Sends the manager's action results to this activity's actResultCallback.
        StartActivity.wifiModuleManager.SetExecuteResultNotify (actResultCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy ( );
        AppManager.getInstance ( ).finishActivity (SocketConnActivity.this);
    }

    public void initView() {
        btn_right = (TextView) findViewById (R.id.right);
        btn_right.setOnClickListener (this);
        btn_startconf = (Button) findViewById (R.id.btn_startconf);
        btn_startconf.setOnClickListener (this);
        // initView runs from onCreate before onResume, so initdata is still 0 when this line logs
        // it.
        Log.i ("LibTest", "--App--Init ret=" + initdata);
    }

    @Override
    protected void onResume() {
        myApplication.getIns ( ).setCurrentActivity (this);
        super.onResume ( );
        if (NetUtil.IsWiFiConnected (SocketConnActivity.this)) {
            // initFlag is static and shared with StartActivity, so Init is called here only if
            // neither screen has set the flag yet.
            if (!StartActivity.initFlag) {
                initdata = StartActivity.wifiModuleManager.Init ( );
                StartActivity.initFlag = true;
            }
        } else {
            Toast.makeText (SocketConnActivity.this, "请打开Wifi，设置网络。", Toast.LENGTH_SHORT).show ( );
            // Message 100 only re-enables the start button.
            handler.sendEmptyMessage (100);
        }
        // Cleared on each resume, so numberlist holds only module numbers added after the user
        // returns to this screen.
        StartActivity.numberlist.clear ( );
        if (initdata != 0) {
            handler.sendEmptyMessage (105);
        }
    }

    @Override
    protected void onPause() {
        super.onPause ( );
    }

    public void initData() {
    }

    public void initListener() {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId ( )) {
            case R.id.right: {
                Intent intent = new Intent (SocketConnActivity.this, MoreHelpActivity.class);
                startActivity (intent);
            }
            break;
            case R.id.btn_startconf: {
                Toast.makeText (SocketConnActivity.this, "开始AP配置", Toast.LENGTH_SHORT).show ( );
                // Message 101 starts a module search with the argument 500. Results arrive later
                // in actResultCallback.
                handler.sendEmptyMessage (101);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Result codes used here: for a search, 0 only logs, 1 means one module was found, and 2
     * (fail) or 3 (timeout) re-enable the button. For add or connect, 1 is success and 2 or 3 lead
     * to the failure screen.
     */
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
                        // Must run before message 102 is posted, because the handler reads the
                        // ischanged value it sets.
                        addModelList (modle);
                        Log.i ("LibTest", "ip:" + ip + ",port:~~" + port);
                        handler.sendEmptyMessage (102);
                    } else if (resultData.getActResult ( ) == 2) {
                        handler.sendEmptyMessage (100);
                        Log.i ("LibTest", "--App--ACT_NAME_SEARCH_MODULE fail!");
                    } else if (resultData.getActResult ( ) == 3) {
                        handler.sendEmptyMessage (100);
                        Log.i ("LibTest", "--App--ACT_NAME_SEARCH_MODULE timeout!");
                    }
                }
                break;
                case 41: {//添加模组
                    if (resultData.getActResult ( ) == 1) {
                        // Kept in a field because message 103 reads it later on the handler's
                        // thread.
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
                case 42: {//连接模组
                    if (resultData.getActResult ( ) == 1) {
                        // A connect success is handled the same way as an add success: message 106
                        // stores the connected module's number.
                        modleNumber = resultData.getWifiModule ( ).GetNumber ( );
                        handler.sendEmptyMessage (106);
                    } else if (resultData.getActResult ( ) == 2) {
                        // Connect failures reuse the add-failure log text and the same message
                        // 104.
                        Log.i ("LibTest", "--App--ACT_NAME_ADD_MODULE fail!");
                        handler.sendEmptyMessage (104);
                    } else if (resultData.getActResult ( ) == 3) {
                        Log.i ("LibTest", "--App--ACT_NAME_ADD_MODULE timeout!");
                        handler.sendEmptyMessage (104);
                    }
                }
                break;
                // Other action codes are only logged. Code 43 gets an extra log line when its
                // result is 0.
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


    private long addmodle(String IP, int port, int timeout) {
        return StartActivity.wifiModuleManager.AddModule (IP, (char) port, timeout);
    }

    /**
     * The port is cast to char, a 16-bit unsigned value, so ports 0 to 65535 pass unchanged while
     * 70000 would become 4464. The first argument is passed as the constant 0.
     */
    private long connectmodle(String IP, int port, int timeout) {
        return StartActivity.wifiModuleManager.ConnectModule (0, IP, (char) port, timeout);
    }

    private long deletemodle(int number) {
        return StartActivity.wifiModuleManager.DeleteModule (number);
    }

    /**
     * Created on the thread that constructs the activity, so callback results posted here are
     * handled on that thread. Each case number matches a sendEmptyMessage call in this activity.
     */
    Handler handler = new Handler ( ) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100: {
                    btn_startconf.setEnabled (true);
                }
                break;

                case 101: {
                    StartActivity.wifiModuleManager.SearchModule (500);
                }
                break;
                case 102://搜索成功后发出
                {
                    // Each search hit that adds a new MAC reconnects every module in the list, not
                    // just the new one. After the second distinct module is found, connectmodle
                    // runs for both.
                    if (ischanged) {
                        for (int i = 0; i < modelList.size ( ); i++) {
                            connectmodle (modelList.get (i).getIp ( ), Integer.parseInt (modelList.get (i).getPort ( )), 3000);
                        }
                    }
                }
                break;
                case 103://连接成功后发出
                {
                    btn_startconf.setEnabled (true);
                    // Appends the number that the callback stored just before posting this
                    // message.
                    StartActivity.numberlist.add (modleNumber);
                    Intent intent = new Intent (SocketConnActivity.this, APConfigureSuccessActivity.class);
                    startActivity (intent);
                }
                break;
                case 104://连接失败后发出
                {
                    btn_startconf.setEnabled (true);
                    Intent intent = new Intent (SocketConnActivity.this, APConfigureFailActivity.class);
                    startActivity (intent);
                }
                break;

                case 105://SDK初始化失败发出
                {
                    Toast.makeText (SocketConnActivity.this, "初始化失败，请退出重试。", Toast.LENGTH_SHORT).show ( );
                }
                break;
                case 106://连接成功后发出
                {
                    btn_startconf.setEnabled (true);
                    StartActivity.numberlist.add (modleNumber);
                    Intent intent = new Intent (SocketConnActivity.this, APConfigureSuccessActivity.class);
                    startActivity (intent);
                }
                break;
                default:
                    break;
            }
        }
    };

    /***********************************************************
     *Function: onBackPressed
     *Description: 返回事件处理
     *Input: 无
     *Output:无
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed ( );
        finish ( );
        // Runs after finish() so that the popup exit animations apply to closing this screen.
        overridePendingTransition (R.anim.popwin_in, R.anim.popwin_out);
    }

    /**
     * The first module is always added. After that a module is added only if its MAC string
     * differs exactly (String.equals) from every stored MAC, and ischanged records whether it was
     * added. Callers ignore the returned list.
     */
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


}
