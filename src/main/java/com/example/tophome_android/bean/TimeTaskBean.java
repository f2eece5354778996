/*
 * Serializable holder for one timed task. Every field is a String with plain getters and setters,
 * so number, times, on/off flag, mode and channel are kept as text and never parsed or validated
 * here.
 */
package com.example.tophome_android.bean;

import java.io.Serializable;

public class TimeTaskBean implements Serializable{
	/*1)任务编号2)任务开始时间:时:分3)任务结束时间:时:分4)是否开启任务:0(关闭):1(开启)5)任务模式:0(循环)
	：1（单天）6)通道：1，2，3*/
	
	
	private static final long serialVersionUID = 4039194822872190099L;
	private String tasknum;
	/**
	 * No hour:minute format is enforced by the setter.
	 */
	private String starttime;
	private String stoptime;
	private String isopen;
	private String taskmode;
	/**
	 * Channel is kept as text such as "1"; the range is not checked here.
	 */
	private String taskport;
	public String getTasknum() {
		return tasknum;
	}
	public void setTasknum(String tasknum) {
		this.tasknum = tasknum;
	}
	public String getStarttime() {
		return starttime;
	}
	public void setStarttime(String starttime) {
		this.starttime = starttime;
	}
	public String getStoptime() {
		return stoptime;
	}
	public void setStoptime(String stoptime) {
		this.stoptime = stoptime;
	}
	public String getIsopen() {
		return isopen;
	}
	public void setIsopen(String isopen) {
		this.isopen = isopen;
	}
	public String getTaskmode() {
		return taskmode;
	}
	public void setTaskmode(String taskmode) {
		this.taskmode = taskmode;
	}
	public String getTaskport() {
		return taskport;
	}
	public void setTaskport(String taskport) {
		this.taskport = taskport;
	}
	/**
	 * Static accessor for the serialization id, not per-task data.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	
	
	
}
