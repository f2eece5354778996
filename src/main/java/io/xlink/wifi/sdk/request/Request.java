package io.xlink.wifi.sdk.request;

import io.xlink.wifi.sdk.XDevice;

/** A request waiting for its device's answer, found in Response by its id. */
public class Request {
	private final String id;
	private final XDevice device;

	public Request(String id, XDevice device) {
		this.id = id;
		this.device = device;
	}

	public String getId() {
		return id;
	}

	public XDevice getDevice() {
		return device;
	}
}
