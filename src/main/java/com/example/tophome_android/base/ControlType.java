/*
 * Holds the connection-type extra key and the two codes telling remote control from a direct
 * module connection.
 */
package com.example.tophome_android.base;

public class ControlType {

	final public static String CONNTYPE="conntype";
	
	/**主机手机会话， 远程控制**/
	final public static int REMOTECONN=0;
	
	/**设备默认连接模块，未远程控制**/
	final public static  int NOTREMOTECONN=1;

}
