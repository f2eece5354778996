/*
 * Mutable static strings: the default product id, the preference key it is saved under, and the
 * preferences file name.
 */
package com.example.tophome_android.xlinkutil;

public class XLinkConstants {
	/** 产品ID，可被保存的KEY_PID值替换 */
	public static String PRODUCTID = "tophome0000000000000000000000001";
	/** 保存产品ID的键 */
	public static String KEY_PID = "pid";
	/** 保存帐号的SharedPreferences文件名 */
	public static String XLinkUser = "XLinkUser";
}
