package io.xlink.wifi.sdk.registry;

import java.io.Serializable;
import java.util.TimerTask;

/**
 * 持久化任务基类
 * 继承自TimerTask并实现Serializable的抽象类，用于实现可序列化的定时任务
 */
public abstract class PersistentTask extends TimerTask implements Serializable
{
}
