/*
 * Serializable holder for Wi-Fi add settings: the add method, the SSID with a separate length
 * field, and a password method. All are Strings with plain accessors and no checks.
 */
package com.example.tophome_android.bean;

import java.io.Serializable;

public class WifiBean implements Serializable{
	/**
	 * 0)广播添加，此方式下设备无密码1)本地输入添加，此方式下设备有密码
	 */

	private static final long serialVersionUID = 8746227071635983202L;
	/**
	 * The meaning of its values follows the class comment; nothing here restricts them to those
	 * codes.
	 */
	private String addpassmethod;

	/**
	 * Stored apart from ssid; neither setter keeps the two in step.
	 */
	private String ssidlength;
	private String ssid;
	private String passwordmethod;
	public String getAddpassmethod() {
		return addpassmethod;
	}
	public void setAddpassmethod(String addpassmethod) {
		this.addpassmethod = addpassmethod;
	}
	public String getSsidlength() {
		return ssidlength;
	}
	public void setSsidlength(String ssidlength) {
		this.ssidlength = ssidlength;
	}
	public String getSsid() {
		return ssid;
	}
	public void setSsid(String ssid) {
		this.ssid = ssid;
	}
	public String getPasswordmethod() {
		return passwordmethod;
	}
	public void setPasswordmethod(String passwordmethod) {
		this.passwordmethod = passwordmethod;
	}
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	
	
}
