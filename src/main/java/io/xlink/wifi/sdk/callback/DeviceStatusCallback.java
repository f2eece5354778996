/*
 * Each response first replaces the registry entry stored under its device's MAC, then passes the
 * device and code to onResult, so subclasses see a registry that is already updated.
 */
package io.xlink.wifi.sdk.callback;

import io.xlink.wifi.sdk.XDevice;
import io.xlink.wifi.sdk.registry.DeviceRegistry;
import io.xlink.wifi.sdk.request.Response;

public abstract class DeviceStatusCallback extends ResponseCallback {

    @Override
    public final void onResponse(Response response) {
        DeviceRegistry.getInstance().updateDevice(response.device);
        onResult(response.device, response.code);
    }

    public abstract void onResult(XDevice device, int event);

}
