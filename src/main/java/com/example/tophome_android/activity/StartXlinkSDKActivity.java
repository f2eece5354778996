/*
 * Drives the startup screen that starts the XLink SDK, obtains an app id and auth key over HTTP,
 * logs in and then opens the device list. A tap on the start button (or the login dialog's confirm
 * button) calls start(), and the chain then moves through the "onStart" broadcast,
 * getAppIdandAuthKey(), login() and the "onLogin" broadcast. Each of these steps hands over to the
 * next. The uid and userpwd fields hold the credentials for the whole chain, and they are saved to
 * shared preferences once login or registration succeeds. Any failure along the way calls
 * showContext(), which swaps the progress bar back for the buttons.
 */
package com.example.tophome_android.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.tophome_android.R;
import com.example.tophome_android.base.myApplication;
import com.example.tophome_android.xlink.http.HttpAgent;
import com.example.tophome_android.xlink.http.PacketListener;
import com.example.tophome_android.xlinkutil.CustomDialog;
import com.example.tophome_android.xlinkutil.SharedPreferenceUtil;
import com.example.tophome_android.xlinkutil.XLinkUtils;

import io.xlink.wifi.sdk.XlinkAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class StartXlinkSDKActivity extends Activity implements View.OnClickListener{
    private static final String TAG = "StartXlinkSDKActivity";
    private Button btn_start_xlink;
    private TextView btn_login, btn_register;
    private RelativeLayout rl_register_login, rl_start_content;
    private ProgressBar mProgressbar;
    CustomDialog loginDialog, registerDialog;
    Button surebtn;

    EditText uid_edt, pwd_edt, name_edt;
    int appId;
    String authKey;
    private String uid, userpwd;

    /**
     * Receives the SDK results that arrive as broadcasts, with the result in the "broadcast-code"
     * extra (-1 when it is missing). It relies on the uid and userpwd fields that onClick set
     * before start() was called.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int code = intent.getIntExtra("broadcast-code", -1);
            if (action.equals("onLogin")) {
                // A code of 0 means login succeeded, so the credentials are saved before the
                // device list opens; on the next start they are read back in onClick.
                if (code == 0) {
                    SharedPreferenceUtil.keepShared("uid", uid);
                    SharedPreferenceUtil.keepShared("userpwd", userpwd);

                    StartXlinkSDKActivity.this.finish();
                    openDevicesListActivity();
                } else {
                    XLinkUtils.shortTips("登录失败.");
                    showContext();
                }
            } else if (action.equals("onStart")) {
                // The SDK started, so login goes on with the credentials held in the fields; the
                // login dialog is closed whether or not they are present.
                if (code == 0) {
                    if (XLinkUtils.isNotNull(uid) && XLinkUtils.isNotNull(userpwd)) {
                        getAppIdandAuthKey(uid, userpwd);
                    } else {
                        XLinkUtils.shortTips("无账户名和密码！");
                        showContext();
                    }

                    if (loginDialog != null) {
                        loginDialog.dismiss();
                    }
                } else {
                    showContext();
                }
            } else {
                StartXlinkSDKActivity.this.finish();
                openDevicesListActivity();
            }
        }
    };

    /**
     * Handles the register HTTP reply as JSON with an integer "status". A 200 stores the new
     * credentials so that the start button can use them, and 201 means the name is taken.
     */
    PacketListener registerListener = new PacketListener() {

        @Override
        public void onSucceed(String result) {
            Log.e(TAG, result);
            try {
                JSONObject obj = new JSONObject(result);
                int status = obj.getInt("status");
                if (status == 200) {
                    SharedPreferenceUtil.keepShared("uid", uid);
                    SharedPreferenceUtil.keepShared("userpwd", userpwd);
                    XLinkUtils.shortTips("注册成功,请登录");
                } else if (status == 201) {
                    XLinkUtils.shortTips("用户名已存在，请重试");
                } else {
                    XLinkUtils.shortTips("注册失败，请重新尝试");
                }

            } catch (Exception e) {
                e.printStackTrace();
                XLinkUtils.shortTips("注册失败，请重新尝试");
            }
        }

        @Override
        public void onFail(int code) {
            XLinkUtils.shortTips("注册失败，请重新尝试");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The application object is added as the SDK listener before anything else is started, so
        // that it is in place for the broadcasts this screen listens for.
        XlinkAgent.getInstance().addXlinkListener(myApplication.getIns());
        setContentView(R.layout.activity_startxlink);
        registerBoradcastReceiver();
        initView();
        initData();
        initListener();

        showContext();
    }

    @Override
    protected void onResume() {

        myApplication.getIns().setCurrentActivity(this);
        super.onResume();

        // Resetting to the buttons on each resume means a screen that returns while a request is
        // running shows the buttons, not the progress bar.
        showContext();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This matches the registration in onCreate, so the receiver is removed only once.
        unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Asks the HTTP service for the credentials that the SDK login needs. A 200 reply must hold a
     * "user" object with an integer "id" and a string "key", and these are passed straight to
     * login(). Every other status, a JSON error or a network failure ends in showContext().
     */
    private void getAppIdandAuthKey(String uid, String userpwd) {
        Log.e(TAG, "getAppIdandAuthKey ");
        HttpAgent.getInstance().getAppId(uid, userpwd, new PacketListener() {
                    @Override
                    public void onSucceed(final String result) {
                        try {
                            JSONObject obj = new JSONObject(result);
                            int status = obj.getInt("status");
                            if (status == 200) {
                                JSONObject subobj = obj.getJSONObject("user");
                                appId = subobj.getInt("id");
                                authKey = subobj.getString("key");

                                login(appId, authKey);
                            } else if (status == 201) {
                                XLinkUtils.shortTips("用户名已被注册");
                                showContext();
                            } else if (status == 400) {
                                XLinkUtils.shortTips("请求参数或者格式不对");
                                showContext();
                            } else if (status == 401) {
                                XLinkUtils.shortTips("没有相关的权限");
                                showContext();
                            } else if (status == 500) {
                                XLinkUtils.shortTips("内部数据出现错误");
                                showContext();
                            } else {
                                XLinkUtils.shortTips("未知错误");
                                showContext();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showContext();
                        }
                    }

                    @Override
                    public void onFail(int code) {
                        showContext();
                    }
                }
        );
    }

    /**
     * Stores the id and key on the application object and then calls the SDK login. A return of 0
     * or more leaves the progress view up until the "onLogin" broadcast comes in.
     */
    private void login(int appid, String authKey) {
        myApplication.getIns().setAppid(appid);
        myApplication.getIns().setAuth(authKey);
        int loginret = XlinkAgent.getInstance().login(appid, authKey);       // 用户登录
        if (loginret != 0) {       //小于0表示调用失败
            if (loginret < 0) {
                XLinkUtils.shortTips("登录调用失败!");
                showContext();
            }
        }
    }

    private void showContext() {
        mProgressbar.setVisibility(View.GONE);
        rl_start_content.setVisibility(View.VISIBLE);
        rl_register_login.setVisibility(View.VISIBLE);
    }

    private void showProgress() {
        mProgressbar.setVisibility(View.VISIBLE);
        rl_start_content.setVisibility(View.GONE);
        rl_register_login.setVisibility(View.GONE);
    }

    private void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("onLogin");            //登录通知
        myIntentFilter.addAction("onStart");            //启动通知

        // 注册广播
        if (Build.VERSION.SDK_INT >= 33) {
            // The overload that takes receiver flags is used from API 33 on, so that the receiver
            // is not exported; older versions use the two-argument form.
            registerReceiver(mBroadcastReceiver, myIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, myIntentFilter);
        }
    }

    public void openDevicesListActivity() {
        Intent intent = new Intent(this, XLinkDevicesListActivity.class);
        startActivity(intent);
        finish();
    }

    private void initView() {
        rl_start_content = (RelativeLayout) findViewById(R.id.start_content_rl);
        rl_register_login = (RelativeLayout) findViewById(R.id.login_register_rl);
        mProgressbar = (ProgressBar) findViewById(R.id.progressbar);
        btn_start_xlink = (Button) findViewById(R.id.startbtn);
        btn_start_xlink.setOnClickListener(this);
        btn_login = (TextView) findViewById(R.id.login_txt);
        btn_login.setOnClickListener(this);

        btn_register = (TextView) findViewById(R.id.register_txt);
        btn_register.setOnClickListener(this);
    }

    private void initData() {

    }

    private void initListener() {

    }

    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()) {
            case R.id.startbtn:
                Log.e(TAG, "启动SDK");
                // The stored credentials default to empty strings, and these fail the isNotNull
                // check below, so a first run with no saved account shows a tip and does not start
                // the SDK.
                uid = SharedPreferenceUtil.queryValue("uid", "");
                userpwd = SharedPreferenceUtil.queryValue("userpwd", "");
                if (XLinkUtils.isNotNull(uid) && XLinkUtils.isNotNull(userpwd)) {
                    showProgress();
                    start();
                } else {
                    XLinkUtils.shortTips("无账户名和密码！");
                }
                break;
            case R.id.login_txt:
                showLoginDialog();
                break;
            case R.id.register_txt:
                showRegisterDialog();
                break;
            case R.id.surerlogin_btn:
                // The typed credentials are saved before start() runs, so they stay stored even if
                // the login later fails.
                loginDialog.dismiss();
                showProgress();
                uid = uid_edt.getText().toString();
                userpwd = pwd_edt.getText().toString();
                SharedPreferenceUtil.keepShared("uid", uid);
                SharedPreferenceUtil.keepShared("userpwd", userpwd);
                start();
                break;
            case R.id.sureregister_btn:
                uid = name_edt.getText().toString();
                // pwd_edt is shared by both dialogs and points to the field of whichever dialog
                // was shown last.
                userpwd = pwd_edt.getText().toString();

                // The password must have at least four characters: for example "abc" (length 3) is
                // rejected with a tip, while "abcd" is accepted.
                if (XLinkUtils.isNotNull(uid) && userpwd.length() >= 4 && XLinkUtils.isNotNull(userpwd)) {
                    // The user name is passed as the first two arguments. The dialog closes at
                    // once, and the outcome is reported later through registerListener.
                    HttpAgent.getInstance().onRegister(
                            uid, uid, userpwd,
                            registerListener
                    );
                    registerDialog.dismiss();
                } else {
                    XLinkUtils.shortTips("用户名及密码不可为空,密码长度不得低于四位,请检查后重试");
                }
                break;
        }
    }

    /**
     * 启动SDK
     */
    private void start() {
        // A return of 0 leaves the next step to the receiver's "onStart" branch. A positive return
        // does nothing here.
        int sdkret = XlinkAgent.getInstance().start();

        if (sdkret != 0) {              //小于0表示调用失败
            // The code -7 is handled like a successful start and goes straight on to fetch the app
            // id and key. Any other negative code restores the buttons.
            if (sdkret == -7) {
                if (XLinkUtils.isNotNull(uid) && XLinkUtils.isNotNull(userpwd)) {
                    getAppIdandAuthKey(uid, userpwd);
                } else {
                    XLinkUtils.shortTips("无账户名和密码!");
                    showContext();
                }

                if (loginDialog != null) {
                    loginDialog.dismiss();
                }
            } else if (sdkret < 0) {
                showContext();
                XLinkUtils.shortTips("SDK调用失败!");
            }
        }
    }

    private void showRegisterDialog() {
        // A new dialog is made on each tap, and its fields replace name_edt, pwd_edt and surebtn,
        // which the sureregister_btn case reads.
        registerDialog = new CustomDialog(this, R.layout.register_dialog, R.style.Theme_dialogw, 0.75, 0.4);
        registerDialog.show();

        name_edt = (EditText) registerDialog.findViewById(R.id.username_ed);
        pwd_edt = (EditText) registerDialog.findViewById(R.id.userpwd_ed);
        surebtn = (Button) registerDialog.findViewById(R.id.sureregister_btn);
        surebtn.setOnClickListener(this);
    }

    private void showLoginDialog() {
        loginDialog = new CustomDialog(this, R.layout.login_dialog, R.style.Theme_dialogw
        );
        loginDialog.show();
        String uid = SharedPreferenceUtil.queryValue("uid");
        String pswd = SharedPreferenceUtil.queryValue("userpwd");

        uid_edt = (EditText) loginDialog.findViewById(R.id.uid_ed);
        pwd_edt = (EditText) loginDialog.findViewById(R.id.userpwd_ed);
        // The stored values are placed in the fields so the user can confirm them or edit them
        // before surerlogin_btn calls start().
        uid_edt.setText(uid + "");
        pwd_edt.setText(pswd + "");
        surebtn = (Button) loginDialog.findViewById(R.id.surerlogin_btn);
        surebtn.setOnClickListener(this);
    }
}
