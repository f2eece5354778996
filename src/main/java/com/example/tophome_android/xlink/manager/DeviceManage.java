/*
 * Holds one shared, MAC-keyed table of Device wrappers in the order the MACs were first added, and
 * every method locks the single instance. addDevice wraps a MAC only the first time and afterwards
 * hands the stored Device the newer XDevice, so the same Device object stays in the table across
 * rescans.
 */
package com.example.tophome_android.xlink.manager;

import com.example.tophome_android.xlink.bean.Device;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import io.xlink.wifi.sdk.XDevice;

/** The XLink devices found so far, by MAC. */
public class DeviceManage {
	private static DeviceManage instance;
	private final LinkedHashMap<String, Device> devices = new LinkedHashMap<String, Device>();

	public static synchronized DeviceManage getInstance() {
		if (instance == null) {
			instance = new DeviceManage();
		}
		return instance;
	}

	public synchronized void addDevice(XDevice xDevice) {
		Device device = devices.get(xDevice.getMacAddress());
		if (device == null) {
			devices.put(xDevice.getMacAddress(), new Device(xDevice));
		} else {
			device.setxDevice(xDevice);
		}
	}

	public synchronized Device getDevice(String mac) {
		return devices.get(mac);
	}

	public synchronized ArrayList<Device> getDevices() {
		// Each call returns a new list, so callers can iterate over it while other threads add
		// devices.
		return new ArrayList<Device>(devices.values());
	}

	public synchronized void setAuth(String mac, String auth) {
		Device device = devices.get(mac);
		if (device != null) {
			device.setPassword(auth);
		}
	}

	public synchronized void updateDevice(Device device) {
		devices.put(device.getMacAddress(), device);
	}

	public synchronized void updateDevice(XDevice xDevice) {
		addDevice(xDevice);
	}
}
