/*
 * Manages Wi-Fi modules through native methods and hands each one out as a WifiModule handle,
 * keyed by an integer module mark. getinstance gives access to one shared instance, and
 * SetExecuteResultNotify registers the ActResultCallback that receives action results.
 */
package com.velrivik.wificontrol;

import java.util.List;

public class WifiModuleManager
{
    /*************************************************************************************************************
     1.初始化核心库 Init
     2.搜索模块 SearchModule
     3.在查询中的到回调返回要链接的模块的 联机参数，调用 AddModule()
     4.通过 WifiModule = GetWifiModule()方法获得该模块的操作句柄，执行连接、发送、接收、模块 所有参数设置、模块所有参数获取，并在回调函数中设置接收函数
     5.删除模块，执行 DeleteModule()
     *************************************************************************************************************/
    public native long Init();
    public native long Free();
    public native long SearchModule(int rsv);
    /**
     * Ports are passed as a Java char, an unsigned 16-bit value, so they span exactly 0 to 65535.
     */
    public native long ConnectModule(int moduleMark,String ip, char port,int timeout);
    public native long DisconnectModule(int moduleMark);
    public native long AddModule(String ip, char port,int timeout);
    public native long DeleteModule(int moduleMark);
    public native WifiModule GetWifiModule(int moduleMark);
    public native long SetExecuteResultNotify(ActResultCallback notify);

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static WifiModuleManager getinstance()
    {
        if (null == wifiModuleManager)
        {
            wifiModuleManager = new WifiModuleManager();
        }
        return wifiModuleManager;
    }
    private static WifiModuleManager wifiModuleManager;
    private List<Object> wifiModuleList;
}
