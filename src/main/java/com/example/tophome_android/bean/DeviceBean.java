/*
 * Serializable record of one device: name, MAC, type, port count and an icon index, plus per-port
 * text, on/off and selection flags for up to three ports. Lists of it are Java-serialized to
 * Base64 by BaseUtil.SceneList2String. With serialVersionUID fixed at 1, renaming a field loses
 * its value in stored strings, and changing a field's type makes reading them fail.
 */
package com.example.tophome_android.bean;

import java.io.Serializable;

public class DeviceBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String mac;
	private String type;
	private int portCount;
	/**
	 * Index into Constant.icons; SelectedDeviceAdapter shows no icon for an index at or past
	 * icons.length.
	 */
	private int picture;
	/**
	 * port, port2 and port3 hold one value per port, and the open and isportselect flags follow
	 * the same numbering.
	 */
	private String port;
	private String port2;
	private String port3;
	private boolean open;
	private boolean open2;
	private boolean open3;
	private boolean isportselect;
	private boolean isportselect2;
	private boolean isportselect3;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getPortCount() {
		return portCount;
	}

	public void setPortCount(int portCount) {
		this.portCount = portCount;
	}

	public int getPicture() {
		return picture;
	}

	public void setPicture(int picture) {
		this.picture = picture;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void setPort2(String port2) {
		this.port2 = port2;
	}

	public void setPort3(String port3) {
		this.port3 = port3;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public boolean isOpen2() {
		return open2;
	}

	public void setOpen2(boolean open2) {
		this.open2 = open2;
	}

	public boolean isOpen3() {
		return open3;
	}

	public void setOpen3(boolean open3) {
		this.open3 = open3;
	}

	public boolean isIsportselect() {
		return isportselect;
	}

	public void setIsportselect(boolean isportselect) {
		this.isportselect = isportselect;
	}

	public boolean isIsportselect2() {
		return isportselect2;
	}

	public void setIsportselect2(boolean isportselect2) {
		this.isportselect2 = isportselect2;
	}

	public boolean isIsportselect3() {
		return isportselect3;
	}

	public void setIsportselect3(boolean isportselect3) {
		this.isportselect3 = isportselect3;
	}

}
