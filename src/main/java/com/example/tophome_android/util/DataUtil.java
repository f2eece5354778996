/*
 * Turns a hex string into raw bytes, two digits per byte; an odd trailing digit is dropped, so
 * "0A1" gives the single byte 0x0A.
 */
package com.example.tophome_android.util;

public class DataUtil {

	/** hex帧(大小写均可)转字节；非hex字符抛NumberFormatException */
	public static byte[] SendHexData(String hex) {
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}
}
