package io.xlink.wifi.sdk.callback;

import io.xlink.wifi.sdk.request.Response;

/**
 * 响应回调抽象类
 * 定义了接收操作结果的回调接口
 */
public abstract class ResponseCallback 
{
    /**
     * 响应结果回调方法
     * 
     * @param response 响应对象，包含操作结果和相关数据
     *                 需要在实现类中定义具体的结果处理逻辑
     */
    public abstract void onResponse(Response response);
}
