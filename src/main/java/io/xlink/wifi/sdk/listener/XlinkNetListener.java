/*
 * Callbacks an app registers with addXlinkListener for agent-wide events: start, login,
 * disconnects, received pipe data, device state changes and data point updates.
 */
package io.xlink.wifi.sdk.listener;

import io.xlink.wifi.sdk.XDevice;

public interface XlinkNetListener {
	void onStart(int code);

	void onLogin(int code);

	void onLocalDisconnect(int code);

	void onDisconnect(int code);

	void onRecvPipeData(XDevice device, byte[] data);

	void onRecvPipeSyncData(XDevice device, byte[] data);

	void onDeviceStateChanged(XDevice device, int state);

	void onDataPointUpdate(XDevice device, int key, Object value, int channel, int code);
}
