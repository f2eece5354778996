/*
 * Native accessors that read, fetch or set one setting of a module.
 */
package com.velrivik.wificontrol;

public class WifiModuleInfo
{
    public native int InfoMark();
    public native String Value();
    public native boolean EnaleOrNot();
    public native long Get(int rsv);
    public native long Set(String data, int len);
}
