/*
 * Shown after a failed Wi-Fi configuration, it offers three buttons: give up, help and retry. Give
 * up returns to MainActivity with the non-remote connection type and closes this screen. Help
 * opens MoreHelpActivity. Retry relaunches WifiConfiguringActivity with the SSID and password held
 * in WifiConfigureActivity's static fields. The screen is registered with AppManager on create and
 * released on destroy.
 */
package com.example.tophome_android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.example.tophome_android.R;
import com.example.tophome_android.base.AppManager;
import com.example.tophome_android.base.ControlType;
import com.example.tophome_android.base.myApplication;

public class WifiConfigureFailActivity extends Activity
{

    private ImageButton btn_failfangqi;
    private ImageButton btn_failhelp;
    private ImageButton btn_failchongxinpeizhi;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_configure_fail);
        AppManager.getInstance().addActivity(this);
        initView();
        initData();
        initListener();
	}
    
	private void initListener()
	{

    }
	@Override
	protected void onResume()
	{
		super.onResume();
		myApplication.getIns().setCurrentActivity(WifiConfigureFailActivity.this);
	}

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        AppManager.getInstance().finishActivity(this);
    }
	
	private void initView()
	{
		btn_failfangqi = (ImageButton) findViewById(R.id.fail_fangqi);
        btn_failhelp = (ImageButton) findViewById(R.id.fail_help);
        btn_failchongxinpeizhi = (ImageButton) findViewById(R.id.fail_chongxinpeizhi);
	}

	/**
	 * Attaches the button listeners, so it must run after initView; before that the button fields
	 * are still null.
	 */
	private void initData()
	{
        
        btn_failfangqi.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
            	// Passes ControlType.NOTREMOTECONN under ControlType.CONNTYPE and finishes this
            	// screen, so Back from MainActivity does not return here.
            	Intent intent=new Intent(WifiConfigureFailActivity.this,MainActivity.class);
            	intent.putExtra(ControlType.CONNTYPE, ControlType.NOTREMOTECONN);
            	startActivity(intent);
                finish();
            }
        });
        btn_failhelp.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(WifiConfigureFailActivity.this,MoreHelpActivity.class));
            }
        });
        btn_failchongxinpeizhi.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                // Reads the static fields last set by a start-config tap in WifiConfigureActivity;
                // in a fresh process they are still empty strings.
                Intent intent = new Intent(WifiConfigureFailActivity.this, WifiConfiguringActivity.class);
                intent.putExtra("SSID", WifiConfigureActivity.finalssid);
                intent.putExtra("PASSWORD", WifiConfigureActivity.finalpass);
                
                startActivity(intent);
                finish();
            }
        });
    }
	
}
