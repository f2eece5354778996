/*
 * Stores data point sets in a static map keyed by string. getInstance lazily creates an object,
 * but every method here is static. getPageCount works out how many pages of eight a set spans.
 * getDataPoints returns a clone, so callers edit a copy rather than the stored set.
 */
package io.xlink.wifi.sdk.registry;

import android.util.SparseArray;

import io.xlink.wifi.sdk.DataPoint;

import java.util.HashMap;

/**
 * 数据点注册管理器
 * 负责数据点集合的存储、查询和分页计算
 */
public final class DataPointRegistry 
{
    /** 单例实例 */
    private static DataPointRegistry instance = null;
    
    /** 数据点存储映射表，按键存储数据点集合 */
    private static HashMap<String, SparseArray<DataPoint>> dataPointsByKey = new HashMap<String, SparseArray<DataPoint>>();

    /**
     * 获取数据点注册表单例实例
     * 确保全局唯一的数据点管理实例
     * 
     * @return 数据点注册表单例实例
     */
    public static DataPointRegistry getInstance() {
        if (instance == null) {
            instance = new DataPointRegistry();
        }
        return instance;
    }

    /**
     * 存储数据点集合
     * 将数据点集合按键存储到注册表中
     * 
     * @param key 存储键
     * @param dataPoints 数据点集合
     */
    public static void putDataPoints(String key, SparseArray<DataPoint> dataPoints) {
        // The caller's SparseArray is stored by reference, so the caller's later edits to it show
        // up here. Putting an existing key replaces the previous set.
        dataPointsByKey.put(key, dataPoints);
    }

    /**
     * 获取数据点总页数
     * 根据数据点数量计算总页数，每页8个
     * 
     * @param key 存储键
     * @return 总页数，无数据点返回0
     */
    public static int getPageCount(String key) {
        // A missing key and an empty set both give zero pages.
        SparseArray<DataPoint> dataPoints = dataPointsByKey.get(key);
        int pageCount = 0;
        
        // 检查数据点集合是否存在且非空
        if (dataPoints == null || dataPoints.size() == 0) {
            return pageCount;
        }
        
        // 计算总页数，每页8个数据点
        if (dataPoints.size() <= 8) {
            pageCount = 1;
        } else {
            if (dataPoints.size() % 8 == 0) {
                pageCount = dataPoints.size() / 8;
            } else {
                pageCount = (dataPoints.size() / 8) + 1;
            }
        }
        
        return pageCount;
    }

    /**
     * 获取数据点集合
     * 返回数据点集合的副本
     * 
     * @param key 存储键
     * @return 数据点集合的副本，如果不存在则返回null
     */
    public static SparseArray<DataPoint> getDataPoints(String key) {
        SparseArray<DataPoint> dataPoints = dataPointsByKey.get(key);
        // SparseArray.clone is shallow. Adding or removing entries on the result leaves the stored
        // set alone, but the DataPoint objects are shared with it.
        return dataPoints == null ? null : dataPoints.clone();
    }
}
