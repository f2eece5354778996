/*
 * Callback pair for HttpAgent; exactly one of the two runs per request.
 */
package com.example.tophome_android.xlink.http;

public interface PacketListener {
	void onSucceed(String result);

	void onFail(int code);
}
