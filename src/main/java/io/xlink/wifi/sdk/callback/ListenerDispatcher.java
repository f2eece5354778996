/*
 * Fans SDK events out to listeners. Network listeners sit in a static map keyed by a token string,
 * and the scan listener has a single slot. Each notify method wraps delivery in a Runnable handed
 * to Executor, so listeners are not called from the notifying caller's own frame. Inside each
 * runnable the map's values are first copied into a list and only then called. A listener that
 * adds or removes listeners from inside its callback therefore changes the map, not the list being
 * walked, and the map's iteration is never disturbed.
 */
package io.xlink.wifi.sdk.callback;

import io.xlink.wifi.sdk.XDevice;
import io.xlink.wifi.sdk.util.Executor;
import io.xlink.wifi.sdk.util.Log2;
import io.xlink.wifi.sdk.listener.ScanDeviceListener;
import io.xlink.wifi.sdk.listener.XlinkNetListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class ListenerDispatcher {
    // ====== 按标识存储的网络监听器 ======
    private static HashMap<String, XlinkNetListener> listeners = new HashMap<>();
    
    // ====== 设备搜索监听器 ======
    private static ScanDeviceListener scanListener;

    /**
     * 清除所有注册的网络监听器
     */
    public static void clearListeners() {
        // Leaves the scan listener slot untouched.
        listeners.clear();
    }

    /**
     * 注册网络事件监听器
     * 监听器会接收各种网络事件通知，如连接状态、设备数据更新等
     * 
     * @param token 监听器标识
     * @param listener 网络监听器
     */
    public static void addListener(String token, XlinkNetListener listener) {
        // Rejecting null here keeps the notify loops from calling into a null listener. The token
        // is not checked, and HashMap accepts null as a key.
        if (listener == null) {
            throw new NullPointerException();
        }
        listeners.put(token, listener);
    }

    /**
     * 注册设备搜索监听器
     * 用于接收设备扫描结果
     * 
     * @param listener 设备搜索监听器
     */
    public static void setScanListener(ScanDeviceListener listener) {
        scanListener = listener;
    }

    /**
     * 通知设备扫描监听器发现新设备
     * 
     * @param device 发现的设备
     */
    public static void notifyDeviceScanned(final XDevice device) {
        // The field is read once into a local. The listener present at notify time therefore gets
        // the event, even if setScanListener swaps it before Executor runs the task.
        final ScanDeviceListener listener = scanListener;
        if (listener != null) {
            // The device and the listener are final so the runnable can capture them; delivery
            // always goes through Executor rather than directly.
            Executor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onGotDeviceByScan(device);
                }
            });
        }
    }

    /**
     * 移除指定的网络监听器
     * 
     * @param token 要移除的监听器标识
     */
    public static void removeListener(String token) {
        // Removing a token that was never added leaves the map unchanged.
        listeners.remove(token);
    }

    /**
     * 通知设备数据点更新
     * 将数据点更新转发给所有注册的监听器
     * 
     * @param device 数据更新的设备
     */
    public static void notifyDataPointUpdate(final XDevice device, final int key, final Object value,
            final int channel, final int code) {
        // The set of listeners is taken when the runnable runs, not when this method is called. A
        // listener added in between is included.
        Executor.execute(new Runnable() {
            @Override
            public void run() {
                // 复制监听器列表
                ArrayList<XlinkNetListener> clonedListeners = new ArrayList<XlinkNetListener>();
                for (Map.Entry<String, XlinkNetListener> item : listeners.entrySet()) {
                    clonedListeners.add(item.getValue());
                }
                // 遍历所有监听器，通知数据更新事件
                for (XlinkNetListener listener : clonedListeners) {
                    listener.onDataPointUpdate(device, key, value, channel, code);
                }
            }
        });
    }

    /**
     * 通知管道数据
     * async为true时调用onRecvPipeData，否则调用onRecvPipeSyncData
     * 
     * @param device 发送数据的设备
     * @param data 管道数据
     */
    public static void notifyPipeData(final boolean async, final XDevice device, final byte[] data) {
        Executor.execute(new Runnable() {
            @Override
            public void run() {
                // 复制监听器列表
                ArrayList<XlinkNetListener> clonedListeners = new ArrayList<XlinkNetListener>();
                for (Map.Entry<String, XlinkNetListener> item : listeners.entrySet()) {
                    clonedListeners.add(item.getValue());
                }
                // 遍历所有监听器，通知管道数据
                for (XlinkNetListener listener : clonedListeners) {
                	// The async flag is fixed per call, so every listener gets the same one of the
                	// two callbacks for a given packet.
                	if(async){
                		listener.onRecvPipeData(device, data);
                	}else{
                		listener.onRecvPipeSyncData(device, data);
                	}
                }
            }
        });
    }
    
    /**
     * 通知设备状态变化
     * 通知所有注册的监听器，状态值为event
     * 
     * @param device 状态变化的设备
     */
    public static void notifyDeviceStateChanged(final int event,final XDevice device) {
        Executor.execute(new Runnable() {
            @Override
            public void run() {
                // 复制监听器列表
                ArrayList<XlinkNetListener> clonedListeners = new ArrayList<XlinkNetListener>();
                for (Map.Entry<String, XlinkNetListener> item : listeners.entrySet()) {
                    clonedListeners.add(item.getValue());
                }
                // 遍历所有监听器，通知状态变化事件
                for (XlinkNetListener listener : clonedListeners) {
                    // The parameters arrive as (event, device) but are passed on to the listener
                    // as (device, event).
                    listener.onDeviceStateChanged(device,event);
                }
            }
        });
    }

    /**
     * 通知网络连接事件
     * 根据事件类型调用所有注册监听器的对应方法
     * 
     * @param event 事件类型
     * @param code 响应码
     */
    public static void notifyNetEvent(final int event, final int code) {
        Executor.execute(new Runnable() {
            @Override
            public void run() {
                // 如果没有注册监听器，记录日志
                if (listeners.size() == 0) {
                    Log2.log("dispather", "XlinkNetListener not found");
                }

                // 复制监听器列表
                ArrayList<XlinkNetListener> clonedListeners = new ArrayList<XlinkNetListener>();
                for (Map.Entry<String, XlinkNetListener> item : listeners.entrySet()) {
                    clonedListeners.add(item.getValue());
                }

                // 根据事件类型通知相应的监听器方法
                for (XlinkNetListener listener : clonedListeners) {
                    // Only events 1, 3, 4, 5 and 6 reach a listener, and any other value is
                    // ignored. Events 4 and 5 differ only in the code passed on: with code 7,
                    // event 4 calls onLogin(0) and event 5 calls onLogin(7).
                    switch (event) {
                        case 1:
                            // 网络启动事件
                            listener.onStart(code);
                            break;
                        case 3:
                            // 本地连接断开事件
                            listener.onLocalDisconnect(code);
                            break;
                        case 6:
                            // 连接断开事件
                            listener.onDisconnect(code);
                            break;
                        case 4:
                            // 登录事件，结果码固定为0
                            listener.onLogin(0);
                            break;
                        case 5:
                            // 登录事件，传递结果码
                            listener.onLogin(code);
                            break;
                        default:
                            // 忽略其他事件类型
                            break;
                    }
                }
            }
        });
    }
}
