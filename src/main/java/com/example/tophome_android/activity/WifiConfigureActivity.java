/*
 * Lets the user enter a Wi-Fi SSID and password and hands them to WifiConfiguringActivity. The
 * fields are prefilled from the connected network and from a per-SSID store in the "WIFINAMEPASS"
 * preferences, and the values are also kept in static fields so WifiConfigureFailActivity can
 * retry with them. It also offers remote control: tapping that row starts the XlinkAgent SDK, and
 * a receiver registered in onCreate reacts to "onStart" and "onLogin" broadcasts. On a successful
 * start it fetches an app id and auth key over HTTP with the stored uid and password, logs in with
 * them, and on login success opens the device list. Failures along that chain fall back to
 * ToRemoteConn, and Back needs two presses within 3 seconds to stop the SDK and exit.
 */
package com.example.tophome_android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tophome_android.R;
import com.example.tophome_android.base.AppManager;
import com.example.tophome_android.base.myApplication;
import com.example.tophome_android.util.NetUtil;
import com.example.tophome_android.xlink.http.HttpAgent;
import com.example.tophome_android.xlink.http.PacketListener;
import com.example.tophome_android.xlinkutil.SharedPreferenceUtil;
import com.example.tophome_android.xlinkutil.XLinkUtils;

import io.xlink.wifi.sdk.XlinkAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiConfigureActivity extends Activity implements View.OnClickListener

{

    private TextView btn_right;// 帮助
    private EditText et_ssid;// wifi名称
    private EditText et_password;// wifi密码
    private RadioButton isshowpass;// 是否显示密码
    private Button btn_start_config;// 启动配置按钮
    private ImageButton btn_clearpass;// 清除wifi密码
    private RelativeLayout btn_remoteConn;// 连接远程控制
    private String TAG = "WifiConfigureActivity";

    /**
     * Static so they outlive this screen and can be read by WifiConfigureFailActivity; each
     * start-config tap overwrites them, and they stay empty strings until the first tap in the
     * current process.
     */
    public static String finalssid="";
    public static String finalpass="";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The application object is given the SDK callbacks; the receiver registered next is
        // paired with the unregister in onDestroy.
        XlinkAgent.getInstance().addXlinkListener(myApplication.getIns());
        registerBoradcastReceiver();
        setContentView(R.layout.activity_wificonfigure);
        AppManager.getInstance().addActivity(this);
        initView();
        initData();
        initListener();
    }

    /**
     * 动态注册广播
     */
    private void registerBoradcastReceiver()
    {
        IntentFilter myIntentFilter = new IntentFilter();

        // The receiver compares actions against exactly these two strings, so any sender must use
        // the same names.
        myIntentFilter.addAction("onLogin");
        myIntentFilter.addAction("onStart");
        registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    /**
     * 广播接收器
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String uid = SharedPreferenceUtil.queryValue("uid", "");
            String userpwd = SharedPreferenceUtil.queryValue("userpwd", "");
            // A missing extra yields -1, so a broadcast without a code is treated as a failure.
            int code = intent.getIntExtra("broadcast-code", -1);
            if (action.equals("onLogin"))
            {
                if (code == 0)
                {

                    SharedPreferenceUtil.keepShared("uid", uid);
                    SharedPreferenceUtil.keepShared("userpwd", userpwd);
                    WifiConfigureActivity.this.finish();
                    openDevicesListActivity();

                } else
                {

                    XLinkUtils.shortTips("登录失败");
                    ToRemoteConn();

                }

            } else if (action.equals("onStart"))
            {
                // A nonzero start code is ignored here: no tip and no fallback.
                if (code == 0)
                {
                    // Both values must be non-empty here, while the remote-control click needs
                    // only one of them to try starting the SDK.
                    if (XLinkUtils.isNotNull(uid) && XLinkUtils.isNotNull(userpwd))
                    {

                        getAppIdandAuthKey(uid, userpwd);

                    } else
                    {
                        XLinkUtils.shortTips("无账户名和密码！");
                        ToRemoteConn();
                    }

                }

            } else
            {

                WifiConfigureActivity.this.finish();
                openDevicesListActivity();
            }

        }
    };
    private boolean isExit = false;

    // 获取APPID和AUTHKEY
    private void getAppIdandAuthKey(String uid, String pwd)
    {
        Log.e(TAG, "getAppIdandAuthKey ");
        HttpAgent.getInstance().getAppId(uid, pwd, new PacketListener()
        {

            @Override
            public void onSucceed(String msg)
            {
                try
                {
                    JSONObject object = new JSONObject(msg);
                    int status = object.getInt("status");
                    // Each known error status maps to its own tip; any other non-200 value, such
                    // as 403, shows the unknown-error tip.
                    if (status != 200)
                    {
                        if (status == 201)
                        {

                            XLinkUtils.shortTips("用户名已被注册");

                        } else if (status == 400)
                        {

                            XLinkUtils.shortTips("请求参数或者格式不对");

                        } else if (status == 401)
                        {

                            XLinkUtils.shortTips("没有相关的权限");

                        } else if (status == 500)
                        {

                            XLinkUtils.shortTips("内部数据出现错误");
                        } else
                        {

                            XLinkUtils.shortTips("未知错误");
                        }

                    } else
                    {
                        JSONObject value = object.getJSONObject("user");
                        int appId = value.getInt("id");
                        String authKey = value.getString("key");
                        Log.e(TAG, "getAppIdandAuthKey succeeded");
                        login(appId, authKey);
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    XLinkUtils.shortTips("未知错误");
                }

            }

            @Override
            public void onFail(int code)
            {
                XLinkUtils.shortTips("进入远程控制失败");
                ToRemoteConn();
            }
        });

    }

    /**
     * 登录接口
     */
    private void login(int appId, String authKey)
    {

        // 保存 app id
        myApplication.getIns().setAppid(appId);
        // 保存 auth key
        myApplication.getIns().setAuth(authKey);
        int loginret = XlinkAgent.getInstance().login(appId, authKey);
        if (loginret != 0)
        {
            if (loginret < 0)
                XLinkUtils.shortTips("登录失败!");

        }

    }

    public void openDevicesListActivity()
    {
        Intent intent = new Intent(WifiConfigureActivity.this, XLinkDevicesListActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registers this screen as the current activity on every resume, so it is reset after
        // returning from another screen.
        myApplication.getIns().setCurrentActivity(WifiConfigureActivity.this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Must balance registerReceiver in onCreate; an unmatched unregister throws
        // IllegalArgumentException.
        unregisterReceiver(mBroadcastReceiver);
        AppManager.getInstance().finishActivity(this);
    }

    /**
     * 初始化监听事件
     */
    private void initListener()
    {
        // A RadioButton stays checked once tapped, so this click handler toggles selected and
        // checked together; this lets a second tap uncheck it and fire the checked-change listener
        // below.
        isshowpass.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if (isshowpass.isSelected()){
                    isshowpass.setSelected(false);
                    isshowpass.setChecked(false);
                }else{
                    isshowpass.setSelected(true);
                    isshowpass.setChecked(true);
                }
            }
        });


        isshowpass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Plain text input shows the password; adding the password variation masks it
                // again.
                if (isChecked){
                    et_password.setInputType(InputType.TYPE_CLASS_TEXT);
                }else{
                    et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        // 设备配置界面
        btn_start_config.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// Both values are trimmed and stripped of every double quote, so a typed ` my"net
            	// ` becomes `mynet` before it is saved or sent.
            	String ssid = et_ssid.getText().toString().trim().replace("\"", "");                
            	String password = et_password.getText().toString().trim().replace("\"", "");
            	Intent intent = new Intent(WifiConfigureActivity.this, WifiConfiguringActivity.class);
            	
            	finalssid=ssid;
            	finalpass=password;
            	
            	// Mode 0 is MODE_PRIVATE. The password is keyed by the SSID itself, so each
            	// network keeps only its last password, and the prefill in initData reads it back
            	// by the same key.
            	SharedPreferences sp=getSharedPreferences("WIFINAMEPASS",0);
            	SharedPreferences.Editor edit=sp.edit();
            	edit.putString(ssid, password);
            	edit.commit();
            	
        		intent.putExtra("SSID", ssid);
        		intent.putExtra("PASSWORD", password);
        		startActivity(intent);
            	
            }
        });
    }

    /**
     * 初始化数据
     */
    private void initData()
    { // 自动填充原来保存的帐号密码
        // Prefills only when Wi-Fi is connected with a non-empty SSID. Quotes are stripped the
        // same way as on save, so the lookup key matches the stored key, and an SSID never saved
        // yields an empty password.
        if (NetUtil.IsWiFiConnected(this) && !NetUtil.getWifiSsid(this).equals(""))
        {
            String ssid = NetUtil.getWifiSsid(WifiConfigureActivity.this).replace("\"", "");
            et_ssid.setText(ssid);
            
            SharedPreferences  sp=getSharedPreferences("WIFINAMEPASS", 0);
            String pass=sp.getString(ssid, "");
            
            et_password.setText(pass);
        }
    }

    /**
     * 初始化控件
     */
    private void initView()
    {
        btn_right = (TextView) findViewById(R.id.right);
        btn_right.setOnClickListener(this);
        et_ssid = (EditText) findViewById(R.id.wifi_ssid);
        et_password = (EditText) findViewById(R.id.wifi_password);
        isshowpass = (RadioButton) findViewById(R.id.radio_bt_showpass);
        btn_start_config = (Button) findViewById(R.id.btn_start_wificonfig);
        btn_clearpass = (ImageButton) findViewById(R.id.id_clearpass);
        btn_clearpass.setOnClickListener(this);
        btn_remoteConn = (RelativeLayout) findViewById(R.id.id_toremoteconn);
        btn_remoteConn.setOnClickListener(this);

    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.right:
                startActivity(new Intent(WifiConfigureActivity.this, MoreHelpActivity.class));
                break;
            case R.id.id_clearpass:
                et_password.setText("");
                break;
            case R.id.id_toremoteconn:
                String uid = SharedPreferenceUtil.queryValue("uid", "");
                String userpwd = SharedPreferenceUtil.queryValue("userpwd", "");

                // Either stored value is enough to try starting the SDK; with neither stored, it
                // goes straight to ToRemoteConn.
                if (XLinkUtils.isNotNull(uid) || XLinkUtils.isNotNull(userpwd))
                {

                    start();

                } else
                {

                    ToRemoteConn();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Always shows the entry toast, then opens StartXlinkSDKActivity only when the network is
     * connected; this screen is not finished either way.
     */
    private void ToRemoteConn()
    {
        Toast.makeText(this, "进入远程控制", Toast.LENGTH_SHORT).show();
        if (!NetUtil.netConnetced(WifiConfigureActivity.this))
        {
            Toast.makeText(this, "网络没有连接", Toast.LENGTH_SHORT).show();
        } else
        {
            Intent intent = new Intent(WifiConfigureActivity.this, StartXlinkSDKActivity.class);
            startActivity(intent);
        }
    }

    private void start()
    {
        int sdkret = XlinkAgent.getInstance().start();
        // Only negative returns are handled here; zero and positive results leave the next steps
        // to the receiver's onStart branch.
        if (sdkret != 0 && sdkret < 0)
        {

            // For -7, this follows the same path as a successful onStart broadcast: it fetches
            // credentials directly when both stored values exist. Any other negative code falls
            // back to ToRemoteConn.
            if (sdkret == -7)
            {
                String uid = SharedPreferenceUtil.queryValue("uid", "");
                String userpwd = SharedPreferenceUtil.queryValue("userpwd", "");
                if (XLinkUtils.isNotNull(uid) && XLinkUtils.isNotNull(userpwd))
                {
                    getAppIdandAuthKey(uid, userpwd);
                } else
                {
                    XLinkUtils.shortTips("无账户名和密码!");
                    ToRemoteConn();
                }
            } else
            {
                ToRemoteConn();
                XLinkUtils.shortTips("SDK调用失败!");
            }

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean isHandled = false;

        // Back is always consumed and routed to exit, so it never finishes this activity directly.
        if (KeyEvent.KEYCODE_BACK == keyCode)
        {

            exit();
            isHandled = true;

        } else
        {
            isHandled = super.onKeyDown(keyCode, event);
        }
        return isHandled;
    }

    /**
     * The first press sets isExit and schedules its reset after 3000 ms. A press at 0 s and again
     * at 2 s stops the SDK and exits through AppManager, while a second press at 4 s only shows
     * the toast again.
     */
    public void exit()
    {
        if (!isExit)
        {

            isExit = true;

            Toast.makeText(this, "再按一次返回键退出", Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    isExit = false;
                }
            }, 3000);

        } else
        {
            XlinkAgent.getInstance().stop();
            AppManager.getInstance().AppExit(this);

        }

    }
}
