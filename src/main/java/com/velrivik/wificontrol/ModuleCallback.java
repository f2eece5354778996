/*
 * Callback that receives the raw bytes arriving from a given module.
 */
package com.velrivik.wificontrol;

public interface ModuleCallback
{
    void RcvDataNotify(WifiModule wifiModule, byte[] data);
}
