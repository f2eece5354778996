/*
 * Serializable scene record whose number, name length, name and picture are all kept as strings,
 * unlike DeviceBean's int picture index. The name length is stored alongside the name rather than
 * computed from it.
 */
package com.example.tophome_android.bean;

import java.io.Serializable;

public class SceneBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private String num;
	private String namelength;
	private String name;
	private String picture;

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public void setNamelength(String namelength) {
		this.namelength = namelength;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

}
