package io.xlink.wifi.sdk;

/** One entry of a product's data template. */
public class DataPoint {
	private final int key;
	private final String type;

	public DataPoint(int key, String type) {
		this.key = key;
		this.type = type;
	}
}
