/*
 * Shows a themed dialog that asks for a device password and, on confirm, stores the text through
 * DeviceManage.setAuth under the device's MAC.
 */
package com.example.tophome_android.xlink.manager;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.example.tophome_android.R;
import com.example.tophome_android.xlinkutil.CustomDialog;
import com.example.tophome_android.xlinkutil.XLinkUtils;

import io.xlink.wifi.sdk.XDevice;

public class DialogManage {
	private static DialogManage instance;

	public static synchronized DialogManage getInstance() {
		if (instance == null) {
			instance = new DialogManage();
		}
		return instance;
	}

	/** Asks a new device's password; the device keeps it and its next connect uses it. */
	public void showSetpwdDialog(Activity activity, final XDevice xDevice) {
		final CustomDialog dialog = new CustomDialog(activity, R.layout.setpwd_dialog, R.style.Theme_dialogw);
		dialog.show();
		final EditText newpwd = (EditText) dialog.findViewById(R.id.newpwd_ed);
		Button sure = (Button) dialog.findViewById(R.id.surepwd_btn);
		sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String pwd = newpwd.getText().toString();
				// A null or empty field shows a tip and leaves the dialog open for another try.
				if (!XLinkUtils.isNotNull(pwd)) {
					XLinkUtils.shortTips("请输入密码");
					return;
				}
				// setAuth ignores a MAC that DeviceManage has not seen, so for such a device the
				// password is dropped while the dialog still closes.
				DeviceManage.getInstance().setAuth(xDevice.getMacAddress(), pwd);
				dialog.dismiss();
			}
		});
	}
}
