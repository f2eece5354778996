/*
 * Receives the result code of one sendPipeData request.
 */
package io.xlink.wifi.sdk.listener;

import io.xlink.wifi.sdk.XDevice;

public interface SendPipeListener {
	/** 0 成功, -100 超时, 5 当前帐号未订阅此设备 */
	void onSendLocalPipeData(XDevice device, int code);
}
