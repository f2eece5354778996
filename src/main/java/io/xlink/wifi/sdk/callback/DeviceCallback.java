/*
 * Adapts the generic response callback so subclasses receive only the response's device and status
 * code; because onResponse is final, every response takes this path.
 */
package io.xlink.wifi.sdk.callback;

import io.xlink.wifi.sdk.XDevice;
import io.xlink.wifi.sdk.request.Response;

public abstract class DeviceCallback extends ResponseCallback {

    @Override
    public final void onResponse(Response response) {
        this.onResult(response.device, response.code);
        
    }

    public abstract void onResult(XDevice device, int statusCode);

}
