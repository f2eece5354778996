/*
 * Common-questions screen, reusing the help screen's setup and back button with its own layout.
 */
package com.example.tophome_android.activity;

import com.example.tophome_android.R;

/** 常见问题 */
public class MoreQuestionActivity extends MoreHelpActivity {

	@Override
	protected int layout() {
		return R.layout.activity_morequestion;
	}
}
