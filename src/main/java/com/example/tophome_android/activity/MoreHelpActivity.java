/*
 * Shows a title-less screen of static content with a back button. Subclasses override layout() to
 * pick their layout, onCreate registers the activity on the AppManager stack, and onDestroy
 * removes it.
 */
package com.example.tophome_android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.example.tophome_android.R;
import com.example.tophome_android.base.AppManager;

/** 帮助；常见问题、联系我们同样只显示一段文字和返回按钮 */
public class MoreHelpActivity extends Activity {

	/**
	 * Read once in onCreate; an overriding layout must still contain a view with id left, or the
	 * click setup fails.
	 */
	protected int layout() {
		return R.layout.activity_morehelp;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because window features can't be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layout());
		AppManager.getInstance().addActivity(this);
		findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getInstance().finishActivity(this);
	}
}
