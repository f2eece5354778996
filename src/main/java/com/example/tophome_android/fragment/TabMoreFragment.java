/*
 * Shows the "more" tab, where six rows open the question, help, connection, scene-panel and
 * settings screens, or a notice dialog. Once the host activity is created, it checks in
 * direct-connection mode whether the most recent Wi-Fi module is still connected and warns if it
 * is not. It reads static state from MainActivity, StartActivity and TabDeviceFragment, so those
 * must be filled before this tab shows.
 */
package com.example.tophome_android.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.tophome_android.R;
import com.example.tophome_android.activity.MainActivity;
import com.example.tophome_android.activity.MoreConnectActivity;
import com.example.tophome_android.activity.MoreHelpActivity;
import com.example.tophome_android.activity.MoreQuestionActivity;
import com.example.tophome_android.activity.MoreScenePanelActivity;
import com.example.tophome_android.activity.MoreSettingActivity;
import com.example.tophome_android.activity.StartActivity;
import com.example.tophome_android.base.ControlType;
import com.velrivik.wificontrol.WifiModuleManager;

/**
 * 更多
 */
public class TabMoreFragment extends Fragment implements OnClickListener {
	/**
	 * Bound in onViewCreated, each with this fragment as its click listener.
	 */
	private RelativeLayout rl01, rl02, rl03, rl04, rl05, rl06;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// With a null parent, the root layout's XML layout parameters are not resolved against the
		// container.
		return inflater.inflate(R.layout.fragment_more, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		rl01 = (RelativeLayout) view.findViewById(R.id.rl01);
		rl01.setOnClickListener(this);
		rl02 = (RelativeLayout) view.findViewById(R.id.rl02);
		rl02.setOnClickListener(this);
		rl03 = (RelativeLayout) view.findViewById(R.id.rl03);
		rl03.setOnClickListener(this);
		rl04 = (RelativeLayout) view.findViewById(R.id.rl04);
		rl04.setOnClickListener(this);
		rl05 = (RelativeLayout) view.findViewById(R.id.rl05);
		rl05.setOnClickListener(this);
		rl06 = (RelativeLayout) view.findViewById(R.id.rl06);
		rl06.setOnClickListener(this);
		
	}	

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after the host activity exists, so getActivity is usable for the warning toast.
		ToConfig();
	}


	private void ToConfig() {

		// Only the direct-connection mode checks the module; the remote branch does nothing.
		if (MainActivity.conntype == ControlType.NOTREMOTECONN) {
			if (StartActivity.numberlist.size() > 0) {

				// The last number in the list is taken as the current module; with a list of [3,
				// 7], module 7 is checked.
				int i = StartActivity.numberlist.size() - 1;

				int number = StartActivity.numberlist.get(i);
				if (!WifiModuleManager.getinstance().GetWifiModule(number).ConnectOrNot()) {
					Toast.makeText(getActivity(), "已于主机断开连接，请重新连接", Toast.LENGTH_SHORT).show();
				}
			}
		} else if (MainActivity.conntype == ControlType.REMOTECONN) { // 远程

		}
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.rl01:
			openActivity(MoreQuestionActivity.class);
			break;

		case R.id.rl02:
			openActivity(MoreHelpActivity.class);
			break;

		case R.id.rl03:
			openActivity(MoreConnectActivity.class);
			break;

		case R.id.rl04:
			// This row only shows a fixed notice dialog whose button dismisses it.
			new AlertDialog.Builder(getActivity()).setTitle("温馨提示").setMessage("此功能正在完善，请耐心等待").setPositiveButton("关闭", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
			break;

		case R.id.rl05:
			// A null or empty scene-panel list gives a toast instead of opening the screen.
			if (TabDeviceFragment.scenePanelData == null || TabDeviceFragment.scenePanelData.size() < 1) {
				Toast.makeText(getActivity(), "您还没有添加情景面板", Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(getActivity(), MoreScenePanelActivity.class);
				// device_mac is passed as an empty string.
				intent.putExtra("device_mac", "");
				startActivity(intent);
			}
			break;

		case R.id.rl06:
			openActivity(MoreSettingActivity.class);
			break;
		}

	}

	/**
	 * Starts a screen with no extras; it is used by every row except the dialog and scene-panel
	 * rows.
	 */
	public void openActivity(Class<?> pClass) {
		startActivity(new Intent(getActivity(), pClass));
	}
}
