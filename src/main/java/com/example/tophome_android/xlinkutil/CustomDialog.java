/*
 * A dialog whose content is a layout resource; the second constructor sizes the window as
 * fractions of the screen's pixel size.
 */
package com.example.tophome_android.xlinkutil;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/** 以布局为内容的对话框；宽高可按屏幕的比例给出 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int layout, int theme) {
		super(context, theme);
		setContentView(layout);
	}

	public CustomDialog(Context context, int layout, int theme, double width, double height) {
		this(context, layout, theme);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Fractions are truncated to whole pixels, e.g. 0.8 of a 1080-pixel width gives 864.
		params.width = (int) (metrics.widthPixels * width);
		params.height = (int) (metrics.heightPixels * height);
		getWindow().setAttributes(params);
	}
}
