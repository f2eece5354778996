/*
 * Handle for one Wi-Fi module. Its public fields expose each configurable item as a
 * WifiModuleInfo. Its native methods connect, send data and run device actions. Each native call
 * needs a matching native implementation loaded at run time; otherwise the JVM throws
 * UnsatisfiedLinkError.
 */
package com.velrivik.wificontrol;

public class WifiModule
{
    /**
     * Nothing in this class assigns these fields, so each stays null until set from outside.
     */
    public WifiModuleInfo NET_MODE;
    public WifiModuleInfo STATION;
    public WifiModuleInfo SSID;
    public WifiModuleInfo SECURITY;
    public WifiModuleInfo CHANNEL;
    public WifiModuleInfo DHCP;
    public WifiModuleInfo IP;
    public WifiModuleInfo DHCP_IP;
    public WifiModuleInfo MAC;
    public WifiModuleInfo UART;
    public WifiModuleInfo PORT;
    public WifiModuleInfo WORK_MODE;
    public WifiModuleInfo SERVER;
    public WifiModuleInfo DNS;
    public WifiModuleInfo VERSION;
    public WifiModuleInfo CLIENT_NUM;
    public WifiModuleInfo SCAN;
    public WifiModuleInfo ACK;

    public native long Connect(String ip, char protocol,int port);
    public native long Disconnect();
    public native boolean ConnectOrNot();
    public native boolean InSettingOrNot();
    public native long DoEnterSetMode(int rsv);
    public native long DoExitSetMode(int rsv);
    public native long DoSaveSetMode(int rsv);
    public native long DoRebootDevice(int rsv);
    public native long DoRecoverToDefaultSet(int rsv);
    public native long DoGetAllInfo(int rsv);
    public native long Send(String data);
    public native long SendBytes(byte[] data, int offset, int length);
    public native int GetNumber();
    /**
     * Replaces any callback set before; passing null clears it.
     */
    public void SetModuleCallback(ModuleCallback cb)
    {
        this.m_ModuleCallback=cb;
    }
    private ModuleCallback m_ModuleCallback = null;
}
