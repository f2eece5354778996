/*
 * Serializable, read-only record of an action's outcome: action and result codes, the affected
 * module and item, and message text.
 */
package com.velrivik.wificontrol;

import java.io.Serializable;

public class ActResultData implements Serializable
{
    private static final long serialVersionUID = 1L;
    public int getActName() {
        return actName;
    }
    public int getActResult() {
        return actResult;
    }
    public WifiModuleInfo getWifiModuleInfo() {
        return wifiModuleInfo;
    }
    public WifiModule getWifiModule() {
        return wifiModule;
    }
    public String getResultInfo() {
        return resultInfo;
    }

    /**
     * No setter or constructor here assigns these, so a freshly created instance holds zeros and
     * nulls.
     */
    private int actName;
    private int actResult;
    private WifiModuleInfo wifiModuleInfo;
    private WifiModule wifiModule;
    private String resultInfo;
}
