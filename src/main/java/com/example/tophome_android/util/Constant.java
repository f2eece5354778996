/*
 * Fixed resource tables: device and scene icons indexed by a stored picture number, the all-on and
 * all-off icons, and weekday names for the bits of a week mask. Reordering an array changes what
 * already stored indexes show.
 */
package com.example.tophome_android.util;

import com.example.tophome_android.R;

public class Constant {
	/** 设备图标，下标为设备的picture */
	public static final int[] icons = { R.drawable.device1, R.drawable.device2, R.drawable.device3,
			R.drawable.device4, R.drawable.device5, R.drawable.device6, R.drawable.device7, R.drawable.device8,
			R.drawable.device9, R.drawable.device10, R.drawable.device11 };
	/** 情景图标 */
	public static final int[] sceneicons = { R.drawable.scene1, R.drawable.scene2, R.drawable.scene3,
			R.drawable.scene4, R.drawable.scene5, R.drawable.scene6, R.drawable.scene7, R.drawable.scene8,
			R.drawable.scene9 };
	/** 全开、全关 */
	public static final int[] switchIcons = { R.drawable.icon_all_open, R.drawable.icon_all_close };
	/** 周掩码第i位(0为周一)的名字 */
	public static final String[] perweek = { "周一", "周二", "周三", "周四", "周五", "周六", "周日", "" };
}
