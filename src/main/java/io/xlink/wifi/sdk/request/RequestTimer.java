/*
 * Pairs a Request with a callback and a timeout, and delivers a synthetic -100 response if the
 * timeout passes first. schedule puts a TimerTask on the one shared Timer thread, converting
 * seconds to milliseconds, so the default 10 becomes 10000 ms. When the task fires it hands work
 * to Executor, which calls cancel and then the callback. cancel removes the request id from
 * Response's map, stops any pending task and purges cancelled tasks from the shared timer. Calling
 * schedule again replaces the pending task and restarts the countdown.
 */
package io.xlink.wifi.sdk.request;

import io.xlink.wifi.sdk.XDevice;
import io.xlink.wifi.sdk.callback.ResponseCallback;
import io.xlink.wifi.sdk.util.Executor;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 管理和跟踪请求状态，包括超时检测、回调执行和定时任务管理
 * 负责处理请求的超时逻辑，在超过指定时间后自动取消请求并返回超时响应
 */
public final class RequestTimer {

    /** 全局定时器实例，用于执行超时检测任务 */
    public final static Timer timer = new Timer("Send Task");
    
    /** 主要请求信息，包含请求ID、目标设备等 */
    Request request;
    
    /** 响应回调函数，用于处理请求响应 */
    private ResponseCallback callback;
    
    /** 定时器任务引用，用于取消和重新调度超时任务 */
    private TimerTask timerTask;

    /** 请求超时时间（秒），默认10秒 */
    private int timeoutSeconds = 10;

    /**
     * 获取目标设备
     * 
     * @return 目标设备实例
     */
    public final XDevice getDevice() {
        return request.getDevice();
    }

    /**
     * 获取关联的请求对象
     * 
     * @return 请求对象
     */
    public final Request getRequest() {
        return request;
    }

    /**
     * 构造方法 - 指定超时时间
     * 
     * @param request 请求对象
     * @param callback 响应回调
     * @param timeoutSeconds 超时时间（秒）
     */
    public RequestTimer(Request request, ResponseCallback callback, int timeoutSeconds) {
        this.request = request;
        this.callback = callback;
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * 构造方法 - 使用默认超时时间
     * 
     * @param request 请求对象
     * @param callback 响应回调
     */
    public RequestTimer(Request request, ResponseCallback callback) {
        // Defaults the timeout to 10 seconds.
        this(request, callback, 10);
    }

    /**
     * 构造方法 - 无回调，无超时
     * 
     * @param request 请求对象
     */
    public RequestTimer(Request request) {
        // With no callback and a zero timeout, schedule returns at once, so no timeout ever fires
        // for this request.
        this(request, null, 0);
    }

    /**
     * 取消请求和定时任务
     * 清理资源并停止超时检测
     */
    public final void cancel() {
        // 从注册表中移除请求
        Response.unregister(request.getId());
        // 取消定时任务
        if (timerTask != null) {
            // timerTask is still null when schedule never ran or returned early, so this check
            // lets cancel run for such requests too.
            timerTask.cancel();
        }
        // 清理定时器
        timer.purge();
    }

    /**
     * 调度超时定时器任务
     * 设置定时器，在指定时间后执行超时处理
     */
    public final void schedule() {
        // 如果没有回调函数或超时时间为0，则不需要超时检测
        if (callback == null || timeoutSeconds == 0) {
            // Either condition alone skips scheduling. A callback with timeout 0 never times out,
            // and a timeout with no callback has nothing to notify.
            return;
        }
        
        // 取消之前的定时任务
        if (timerTask != null) {
            // The previous task is cancelled before being replaced, so a rescheduled request
            // cannot produce two timeout responses.
            timerTask.cancel();
            timerTask = null;
        }
        
        // 创建超时任务
        this.timerTask = new TimerTask() {
            @Override
            public final void run() {
                // 通过执行器执行超时处理
                Executor.execute(new Runnable() {
                    // Cancelling before the callback removes the id from Response's map first. A
                    // real response arriving afterwards then finds nothing when it looks up this
                    // id.
                    public final void run() {
                        // 取消请求，清理资源
                        RequestTimer.this.cancel();
                        // 构造超时响应
                        Response response = Response.create(-100);
                        // The timeout response carries code -100 and the request's device, so
                        // DeviceCallback subclasses receive that pair on timeout.
                        response.device = request.getDevice();
                        // 执行超时回调
                        getCallback().onResponse(response);
                    }
                });
            }
        };
        // 调度超时任务
        timer.schedule(this.timerTask, this.timeoutSeconds * 1000);
    }

    /**
     * 获取请求ID
     * 
     * @return 请求ID
     */
    public final String getRequestId() {
        return request.getId();
    }

    /**
     * 获取响应回调
     * 
     * @return 响应回调函数
     */
    public final ResponseCallback getCallback() {
        return callback;
    }
}
