/*
 * Keeps known devices in a static map keyed by MAC address. Every method except getDeviceById is
 * static, so the object from getInstance is needed only for that lookup. addDevice and
 * updateDevice both store under the device's MAC, replacing any entry with the same MAC.
 * listDevices refills one shared list and returns that same list on every call. A list a caller
 * still holds is therefore emptied and refilled by the next call, including the one made inside
 * getDeviceById. isInvalid is a separate check; addDevice does not call it.
 */
package io.xlink.wifi.sdk.registry;

import io.xlink.wifi.sdk.XDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 设备注册管理器
 * 负责管理所有设备的注册、注销、查询和状态更新
 * 提供设备的添加、删除、查找等核心功能
 */
public final class DeviceRegistry {
    
    /** 单例实例 */
    private static DeviceRegistry instance = null;
    
    /** 设备存储映射表，以MAC地址为键存储设备 */
    private static HashMap<String, XDevice> devicesByMac = new HashMap<String, XDevice>();
    
    /** 设备列表快照缓存，用于获取所有设备 */
    private static ArrayList<XDevice> devicesSnapshot = new ArrayList<XDevice>();

    /**
     * 获取设备注册表单例实例
     * 确保全局唯一的设备管理实例
     *
     * @return 设备注册表单例实例
     */
    public static DeviceRegistry getInstance() {
        if (instance == null) {
            instance = new DeviceRegistry();
        }
        return instance;
    }

    /**
     * 私有构造函数
     * 防止外部直接实例化，确保单例模式
     */
    private DeviceRegistry() {}

    /**
     * 清空所有设备
     */
    public static void clearDevices() {
        // Only the map is emptied; a list returned earlier by listDevices keeps its devices until
        // listDevices runs again.
        devicesByMac.clear();
    }

    /**
     * 验证设备有效性
     * 检查设备是否包含必要的基本信息
     *
     * @param device 需要验证的设备
     * @return 设备无效返回true，有效返回false
     */
    public static boolean isInvalid(XDevice device) {
        // The null checks short-circuit in order, so a null device returns true before its getters
        // are called.
        return device == null 
            || device.getAddress() == null 
            || device.getMacAddress() == null;
    }

    /**
     * 添加设备
     * 将设备添加到设备注册表中
     *
     * @param device 要添加的设备
     */
    public static void addDevice(XDevice device) {
        // A null device throws NullPointerException when its MAC is read. A null MAC is stored
        // under HashMap's null key.
        devicesByMac.put(device.getMacAddress(), device);
    }

    /**
     * 根据MAC地址获取设备
     * 通过设备的MAC地址查找对应的设备实例
     *
     * @param macAddress 设备的MAC地址
     * @return 匹配的设备实例，未找到返回null
     */
    public static XDevice getDeviceByMac(String macAddress) {
        return devicesByMac.get(macAddress);
    }

    /**
     * 根据设备ID获取设备
     * 遍历设备列表查找指定ID的设备
     *
     * @param deviceId 要查找的设备ID
     * @return 匹配的设备实例，未找到返回null
     */
    public final XDevice getDeviceById(int deviceId) {
        // This is a linear scan over a freshly rebuilt snapshot, and the first id match wins.
        // HashMap iteration order is unspecified, so with duplicate ids which device comes back is
        // not fixed.
        for (XDevice device : listDevices()) {
            if (device.getDeviceId() == deviceId) {
                return device;
            }
        }
        return null;
    }

    /**
     * 获取设备列表快照
     * 重新填充共享的快照列表并返回
     *
     * @return 包含所有设备的列表
     */
    public static ArrayList<XDevice> listDevices() {
        // Clearing first keeps devices removed from the map since the last call out of the
        // snapshot.
        devicesSnapshot.clear();
        for (Map.Entry<String, XDevice> entry : devicesByMac.entrySet()) {
            devicesSnapshot.add(entry.getValue());
        }
        return devicesSnapshot;
    }

    /**
     * 更新设备信息
     * 替换现有设备为新的设备实例
     *
     * @param updatedDevice 更新后的设备实例
     */
    public static void updateDevice(XDevice updatedDevice) {
        // Whether or not the MAC was present, the map ends up holding updatedDevice under it.
        devicesByMac.remove(updatedDevice.getMacAddress());
        devicesByMac.put(updatedDevice.getMacAddress(), updatedDevice);
    }

    /**
     * 移除指定设备
     * 根据MAC地址从设备注册表中移除设备
     *
     * @param macAddress 要移除的设备的MAC地址
     */
    public static void removeDevice(String macAddress) {
        devicesByMac.remove(macAddress);
    }
}
