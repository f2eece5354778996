/*
 * Tracks, for each app id, the ordered set of device MACs it has subscribed to, and every method
 * locks the one shared instance.
 */
package com.example.tophome_android.xlink.manager;

import java.util.HashMap;
import java.util.LinkedHashSet;

/** The signed-in users (app ids) and the devices each has subscribed to. */
public class UserManage {
	private static UserManage instance;
	private final HashMap<Integer, LinkedHashSet<String>> users = new HashMap<Integer, LinkedHashSet<String>>();

	public static synchronized UserManage getInstance() {
		if (instance == null) {
			instance = new UserManage();
		}
		return instance;
	}

	public synchronized void addUser(int appid) {
		if (!users.containsKey(appid)) {
			users.put(appid, new LinkedHashSet<String>());
		}
	}

	/**
	 * Creates the user on first use, and adding the same MAC twice keeps one entry.
	 */
	public synchronized void addSubDevice(int appid, String mac) {
		addUser(appid);
		users.get(appid).add(mac);
	}

	/**
	 * An unknown app id is ignored, and a user whose set becomes empty is kept.
	 */
	public synchronized void removeSubDevice(int appid, String mac) {
		if (users.containsKey(appid)) {
			users.get(appid).remove(mac);
		}
	}
}
