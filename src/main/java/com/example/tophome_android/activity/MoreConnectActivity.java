/*
 * Contact-us screen, reusing the help screen's setup and back button with its own layout.
 */
package com.example.tophome_android.activity;

import com.example.tophome_android.R;

/** 联系我们 */
public class MoreConnectActivity extends MoreHelpActivity {

	@Override
	protected int layout() {
		return R.layout.activity_moreconnect;
	}
}
