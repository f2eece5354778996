/*
 * Plain holder for a module's IP, port and MAC, with the port kept as text rather than a number.
 */
package com.example.tophome_android.bean;

public class ModelBean {
	private String ip;
	private String port;
	private String mac;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

}
