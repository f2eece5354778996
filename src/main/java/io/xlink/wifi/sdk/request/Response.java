/*
 * Carries a status code and device to callbacks, and also hosts a static map from request id
 * strings to their RequestTimer. Ids are strings in the map: lookupById turns an int into its
 * decimal form, so 42 finds the entry registered as "42".
 */
package io.xlink.wifi.sdk.request;

import io.xlink.wifi.sdk.XDevice;

import java.util.HashMap;

public final class Response {

	private static final HashMap<String, RequestTimer> requests = new HashMap<>();
	public int code ;
	public XDevice device;
	

	public static void unregister(String requestId) {
		requests.remove(requestId);
	}

	public static void register(String requestId, RequestTimer timer) {
		// Registering an id that is already present replaces its earlier timer.
		requests.put(requestId, timer);
	}

	public static RequestTimer lookup(String requestId) {
		return requests.get(requestId);
	}

	public static RequestTimer lookupById(int requestId) {
		return requests.get(requestId + "");
	}

	public static Response create(int statusCode) {
		return new Response(statusCode);
	}
	
	public Response(int statusCode)
	{
		this.code  = statusCode;
	}
}
