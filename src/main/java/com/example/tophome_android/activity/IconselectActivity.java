/*
 * Shows a radio group of eleven scene icons. Picking one returns that RadioButton's view ID to the
 * calling activity and closes this screen. initView looks up the buttons and gives each left
 * drawable the same bounds. initListener maps the checked ID to the matching button and calls
 * toResultBack, which sets RESULT_OK with the ID under RGBTN_ID. Leaving through the back arrow or
 * the back key sets no result, so the caller receives the platform default, RESULT_CANCELED.
 */
package com.example.tophome_android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.example.tophome_android.R;
import com.example.tophome_android.base.AppManager;
import com.example.tophome_android.base.myApplication;

/**
 * 场景图标选择
 */
public class IconselectActivity extends Activity implements View.OnClickListener {

	/**
	 * Intent extra key under which toResultBack returns the chosen button's view ID.
	 */
	public static final String RGBTN_ID = "RadioButtonID";// 单选按钮ID

	private RadioGroup rg_icons;// 图标

	private RadioButton rgbtn_0;
	private RadioButton rgbtn_1;
	private RadioButton rgbtn_2;
	private RadioButton rgbtn_3;
	private RadioButton rgbtn_4;
	private RadioButton rgbtn_5;
	private RadioButton rgbtn_6;
	private RadioButton rgbtn_7;
	private RadioButton rgbtn_8;
	private RadioButton rgbtn_9;
	private RadioButton rgbtn_10;

	private ImageButton btn_left;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题
		setContentView(R.layout.activity_sceneicon_select);
		AppManager.getInstance().addActivity(this);

		initView();
		initData();
		initListener();
	}

	@Override
	protected void onResume() {
		super.onResume();
		myApplication.getIns().setCurrentActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes this activity from the AppManager list that onCreate added it to.
		AppManager.getInstance().finishActivity(this);
	}

	/** 初始化按钮 */
	public void initView() {
		btn_left = (ImageButton) findViewById(R.id.left);
		btn_left.setOnClickListener(this);

		rg_icons = (RadioGroup) findViewById(R.id.radioGroup1);

		rgbtn_0 = (RadioButton) findViewById(R.id.radio0);
		// 通过setBounds()方法设置图片尺寸
		int drawable_top = getResources().getDimensionPixelSize(R.dimen.dp15);
		int drawable_right = getResources().getDimensionPixelSize(R.dimen.dp40);
		int drawable_bottom = getResources().getDimensionPixelSize(R.dimen.dp55);
		Rect rect = new Rect(0, drawable_top, drawable_right, drawable_bottom);
		Drawable[] drawables = rgbtn_0.getCompoundDrawables();
		// Index 0 of getCompoundDrawables is the left drawable. The layout must give every button
		// a left drawable, or setBounds is called on null.
		drawables[0].setBounds(rect);
		rgbtn_1 = (RadioButton) findViewById(R.id.radio1);
		rgbtn_1.getCompoundDrawables()[0].setBounds(rect);
		rgbtn_2 = (RadioButton) findViewById(R.id.radio2);
		rgbtn_2.getCompoundDrawables()[0].setBounds(rect);
		rgbtn_3 = (RadioButton) findViewById(R.id.radio3);
		rgbtn_3.getCompoundDrawables()[0].setBounds(rect);
		rgbtn_4 = (RadioButton) findViewById(R.id.radio4);
		rgbtn_4.getCompoundDrawables()[0].setBounds(rect);
		rgbtn_5 = (RadioButton) findViewById(R.id.radio5);
		rgbtn_5.getCompoundDrawables()[0].setBounds(rect);
		rgbtn_6 = (RadioButton) findViewById(R.id.radio6);
		rgbtn_6.getCompoundDrawables()[0].setBounds(rect);
		rgbtn_7 = (RadioButton) findViewById(R.id.radio7);
		rgbtn_7.getCompoundDrawables()[0].setBounds(rect);
		rgbtn_8 = (RadioButton) findViewById(R.id.radio8);
		rgbtn_8.getCompoundDrawables()[0].setBounds(rect);
		rgbtn_9 = (RadioButton) findViewById(R.id.radio9);
		rgbtn_9.getCompoundDrawables()[0].setBounds(rect);
		rgbtn_10 = (RadioButton) findViewById(R.id.radio10);
		rgbtn_10.getCompoundDrawables()[0].setBounds(rect);
	}

	public void initData() {

	}

	/** 初始化监听 */
	public void initListener() {

		// 点击对应图标，然后返回对应图标ID传给前一个activity
		rg_icons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Checks each button in turn; a checked ID matching none of the eleven buttons
				// returns nothing. The caller receives a layout view ID, so it must compare it
				// against the same R.id constants.
				if (rgbtn_0.getId() == checkedId) {
					toResultBack(rgbtn_0);
				} else if (rgbtn_1.getId() == checkedId) {
					toResultBack(rgbtn_1);
				} else if (rgbtn_2.getId() == checkedId) {
					toResultBack(rgbtn_2);
				} else if (rgbtn_3.getId() == checkedId) {
					toResultBack(rgbtn_3);
				} else if (rgbtn_4.getId() == checkedId) {
					toResultBack(rgbtn_4);
				} else if (rgbtn_5.getId() == checkedId) {
					toResultBack(rgbtn_5);
				} else if (rgbtn_6.getId() == checkedId) {
					toResultBack(rgbtn_6);
				} else if (rgbtn_7.getId() == checkedId) {
					toResultBack(rgbtn_7);
				} else if (rgbtn_8.getId() == checkedId) {
					toResultBack(rgbtn_8);
				} else if (rgbtn_9.getId() == checkedId) {
					toResultBack(rgbtn_9);
				} else if (rgbtn_10.getId() == checkedId) {
					toResultBack(rgbtn_10);
				}

			}
		});
	}

	public void toResultBack(View v) {
		Intent intent = new Intent();
		intent.putExtra(RGBTN_ID, v.getId());
		// RESULT_OK together with the ID is what the caller's onActivityResult sees; finish
		// follows at once, so one tap both selects and closes.
		this.setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			onBackPressed();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
		this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
}
