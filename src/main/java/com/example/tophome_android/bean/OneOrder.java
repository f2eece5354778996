/*
 * Builds one command string from the FF55 header, a length field, target gateway address,
 * coordinator address, command and content, then a trailing field. Both computed fields come from
 * BaseUtil.getLengthAndChenc.
 */
package com.example.tophome_android.bean;

import android.util.Log;

import com.example.tophome_android.util.BaseUtil;

import java.io.Serializable;

public class OneOrder implements Serializable{
	// 一个单独的命令
	private static final long serialVersionUID = 7159560388880665549L;
	//"ff55"目标网关地址，协调器地址，“命令字段”，“命令内容”
	private final String head="FF55";
	private StringBuilder fullOrder=new StringBuilder();
	
	public OneOrder(String tmach,String scoor,String command,String content){
		/**制作长度(目标网关地址+协调器地址+命令字段+命令内容)*/
		String[] lenth=BaseUtil.getLengthAndChenc(tmach, scoor, command, content,true);
		
		// The first computed value goes right after the header and the second goes last; the other
		// parts are joined as given, without checks.
		fullOrder.append("FF55").append(lenth[0]).append(tmach).append(scoor).append(command).append(content).append(lenth[1]);

	}

	/**获得完整命令**/
	public String getFullOrder() {
		Log.i("test", "fullOrder=="+fullOrder);
		return fullOrder.toString();
	}
	
	
}
