package io.xlink.wifi.sdk.listener;

import io.xlink.wifi.sdk.XDevice;

public interface ConnectDeviceListener {
	/** 0 内网, 1 外网, 102 认证失败, 110 设备不在线, 111 局域网未找到且无公网, 200 超时 */
	void onConnectDevice(XDevice device, int result);
}
