package com.example.tophome_android.xlink.bean;

import java.io.Serializable;

import io.xlink.wifi.sdk.XDevice;

/** An XLink device as the app keeps it: the SDK's handle and the password used with it. */
public class Device implements Serializable {
	private static final long serialVersionUID = 1L;
	private XDevice xDevice;
	private String password;

	public Device(XDevice xDevice) {
		this.xDevice = xDevice;
	}

	public String getMacAddress() {
		return xDevice.getMacAddress();
	}

	public XDevice getXDevice() {
		return xDevice;
	}

	public void setxDevice(XDevice xDevice) {
		this.xDevice = xDevice;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String toString() {
		return "Device[" + xDevice + "]";
	}
}
