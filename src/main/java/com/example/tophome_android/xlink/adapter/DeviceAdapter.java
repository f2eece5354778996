/*
 * Backs a ListView with the given list of Device objects, showing each one's MAC address in a
 * device_item row. The adapter keeps the caller's list, so changes to it appear after
 * notifyDataSetChanged.
 */
package com.example.tophome_android.xlink.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.tophome_android.R;
import com.example.tophome_android.xlink.bean.Device;

import java.util.ArrayList;

/** XLink devices, one row each showing its MAC. */
public class DeviceAdapter extends BaseAdapter {
	private final Context context;
	private final ArrayList<Device> devices;

	public DeviceAdapter(Context context, ArrayList<Device> devices) {
		this.context = context;
		this.devices = devices;
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates only when no recycled row is given; the text is set every time, so a reused row
		// never shows a stale MAC.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.device_item, null);
		}
		((TextView) convertView.findViewById(R.id.id_device_name)).setText(devices.get(position).getMacAddress());
		return convertView;
	}
}
