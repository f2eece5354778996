/*
 * A serializable record of one device. The MAC and product id are fixed, while the location, init
 * flag and connection state change through package-private setters that XlinkAgent calls as scan
 * and connect replies arrive.
 */
package io.xlink.wifi.sdk;

import java.io.Serializable;
import java.net.InetAddress;

/** A device found by a scan or registered with initDevice. */
public class XDevice implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int NOT_CONNECTED = -1;
	public static final int CONNECTED_LOCAL = 0;
	public static final int CONNECTED_CLOUD = 1;

	private final String macAddress;
	private final String productId;
	private InetAddress address;
	private int port;
	private boolean init;
	private int deviceId;
	/**
	 * New devices start unconnected, and located leaves this state alone, so a rescan does not
	 * reset a connection.
	 */
	private int connectState = NOT_CONNECTED;

	public XDevice(String productId, String macAddress, InetAddress address, int port, boolean init) {
		this.productId = productId;
		this.macAddress = macAddress;
		this.address = address;
		this.port = port;
		this.init = init;
		// The id is the MAC's hashCode, so the same MAC always gives the same id, while distinct
		// MACs may collide; a null MAC throws here.
		this.deviceId = macAddress.hashCode();
	}

	public String getMacAddress() {
		return macAddress;
	}

	public InetAddress getAddress() {
		return address;
	}

	int getPort() {
		return port;
	}

	public int getDeviceId() {
		return deviceId;
	}

	/** -1 not connected, 0 on the LAN, 1 through the cloud. */
	public int getDevcieConnectStates() {
		return connectState;
	}

	void setConnectState(int connectState) {
		this.connectState = connectState;
	}

	public boolean isInit() {
		return init;
	}

	void setInit(boolean init) {
		this.init = init;
	}

	/** A scan answer from this device: where it is now. */
	void located(InetAddress address, int port, boolean init) {
		this.address = address;
		this.port = port;
		this.init = init;
	}

	@Override
	public String toString() {
		return "XDevice[" + macAddress + " " + address + ":" + port + " pid=" + productId + " init=" + init
				+ " state=" + connectState + "]";
	}
}
