/*
 * Holds mutable static network settings. buildConnectRequest builds an HTTP CONNECT request from
 * the current host value with port 80 written literally, so reassigning host changes every later
 * request.
 */
package io.xlink.wifi.sdk.config;

public final class NetConfig {

    public static String host = "server.example";	
	public static int primaryPort = 23778;
	public static int secondaryPort = 23779;
	public static int httpPort = 80;

	public static int idleTimeout = 180;
	public static int localPort = 5987;
	/** where a scan is sent: the LAN's broadcast address */
	public static String broadcastAddress = "255.255.255.255";

	public static int retryBase = 0;
	public static int heartbeatInterval = 130;
	public static int maxRetries = 2;
	public static int heartbeatRetries = 7;
	public static String buildConnectRequest() {
        return "CONNECT " + host + ":80 HTTP/1.1\r\nHost: " + host + ":80\r\n\r\n";
    }
}
