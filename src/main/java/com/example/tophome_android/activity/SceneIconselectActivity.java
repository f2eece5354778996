/*
 * Shows nine radio buttons for picking a scene icon and hands the picked one back to the calling
 * screen. onCreate registers the screen with AppManager and then runs initView, initData and
 * initListener in that order. initView sizes each button's left icon. initListener listens on the
 * RadioGroup, so a check calls toResultBack, which puts the checked button's view id under
 * RGBTN_ID with RESULT_OK and closes the screen with a slide animation. The title-bar back button
 * and the system back key close the screen without setting a result.
 */
package com.example.tophome_android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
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
 * 选择情景图标
 *
 */
public class SceneIconselectActivity extends Activity implements
		View.OnClickListener {

    /**
     * Key of the Intent extra that carries the chosen button's view id; the caller must read it
     * back under the same string.
     */
    public static final String RGBTN_ID = "RadioButtonID";

	// 返回
	private ImageButton btn_left;
	// 情景图标列表容器, 图标单选按钮
	private RadioGroup rg_icons;
	private RadioButton rgbtn_0;
	private RadioButton rgbtn_1;
	private RadioButton rgbtn_2;
	private RadioButton rgbtn_3;
	private RadioButton rgbtn_4;
	private RadioButton rgbtn_5;
	private RadioButton rgbtn_6;
	private RadioButton rgbtn_7;
	private RadioButton rgbtn_8;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sceneicon_select2);

		// Registered here and removed in onDestroy, so the two AppManager calls stay paired over
		// the screen's life.
		AppManager.getInstance().addActivity(this);

		// initListener uses rg_icons and the nine button fields, so initView must run before it.
		initView();
		initData();
		initListener();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		AppManager.getInstance().finishActivity(this);
	}

    @Override
    protected void onResume() {
        super.onResume();

        // Marks this screen as current each time it comes to the foreground, not only when it is
        // created.
        myApplication.getIns().setCurrentActivity(this);
    }

	public void initView() {
        // 返回
		btn_left = (ImageButton) findViewById(R.id.left);
		btn_left.setOnClickListener(this);

		// 情景图标列表容器
		rg_icons = (RadioGroup) findViewById(R.id.scene_radioGroup1);
		// 情景图标, 单选按钮
		rgbtn_0 = (RadioButton) findViewById(R.id.scene_radio0);
		// The Rect gets left 0, top from dp15, right from dp40 and bottom from dp55, so the icon
		// is as wide as dp40 and as tall as dp55 minus dp15.
		int iconWidth = getResources().getDimensionPixelSize(R.dimen.dp15);
		int iconTop = getResources().getDimensionPixelSize(R.dimen.dp40);
		int iconHeight = getResources().getDimensionPixelSize(R.dimen.dp55);
		Rect iconSize = new Rect(0, iconWidth, iconTop, iconHeight);
		// Index 0 of getCompoundDrawables is the left drawable, so each button needs a left
		// drawable in the layout or setBounds throws a NullPointerException; all nine buttons
		// share this one Rect.
		rgbtn_0.getCompoundDrawables()[0].setBounds(iconSize);
		rgbtn_1 = (RadioButton) findViewById(R.id.scene_radio1);
		rgbtn_1.getCompoundDrawables()[0].setBounds(iconSize);
		rgbtn_2 = (RadioButton) findViewById(R.id.scene_radio2);
		rgbtn_2.getCompoundDrawables()[0].setBounds(iconSize);
		rgbtn_3 = (RadioButton) findViewById(R.id.scene_radio3);
		rgbtn_3.getCompoundDrawables()[0].setBounds(iconSize);
		rgbtn_4 = (RadioButton) findViewById(R.id.scene_radio4);
		rgbtn_4.getCompoundDrawables()[0].setBounds(iconSize);
		rgbtn_5 = (RadioButton) findViewById(R.id.scene_radio5);
		rgbtn_5.getCompoundDrawables()[0].setBounds(iconSize);
		rgbtn_6 = (RadioButton) findViewById(R.id.scene_radio6);
		rgbtn_6.getCompoundDrawables()[0].setBounds(iconSize);
		rgbtn_7 = (RadioButton) findViewById(R.id.scene_radio7);
		rgbtn_7.getCompoundDrawables()[0].setBounds(iconSize);
		rgbtn_8 = (RadioButton) findViewById(R.id.scene_radio8);
        rgbtn_8.getCompoundDrawables()[0].setBounds(iconSize);
	}

	public void initData() {

	}

	public void initListener() {
        // RadioGroup rg_icons选中监听
		rg_icons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup arg0, int checkedId) {
                // checkedId is the view id of the newly checked button. It is matched against the
                // nine fields in order, and any other id, such as -1 when the group is cleared,
                // matches none and does nothing.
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
                }
            }
		});
	}

	/**
	 * 返回情景设置界面
	 *
	 * @param v
	 *            被选中的图标单选按钮, 其ID作为结果返回父Activity
	 */
	public void toResultBack(View v) {
		Intent data = new Intent();
		// The result is the view id itself, not a 0–8 index, so the caller must compare it with
		// the same R.id values.
		data.putExtra(RGBTN_ID, v.getId());
		setResult(RESULT_OK, data);

		finish();
		// Runs after finish so that closing this screen uses the slide-in-left and slide-out-right
		// pair.
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:// 返回到来源界面
			onBackPressed();
			break;
		}
	}

	/**
	 * 返回键监听
	 */
	@Override
	public void onBackPressed() {
		// No setResult happens on this path, so the caller gets the default RESULT_CANCELED with
		// no data.
		super.onBackPressed();

		finish();
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}
}
