package com.example.tophome_android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.tophome_android.R;
import com.example.tophome_android.bean.DeviceBean;
import com.example.tophome_android.util.Constant;

import java.util.List;

/** The devices of a scene: icon and name (the MAC when the scene record has no name). */
public class SelectedDeviceAdapter extends BaseAdapter {
	private final Context context;
	private final List<DeviceBean> devices;

	public SelectedDeviceAdapter(Context context, List<DeviceBean> devices) {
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
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.devices_selected_item, null);
		}
		DeviceBean device = devices.get(position);
		if (device.getPicture() < Constant.icons.length) {
			((ImageView) convertView.findViewById(R.id.scene_device)).setImageResource(Constant.icons[device.getPicture()]);
		}
		((TextView) convertView.findViewById(R.id.scene_device_name))
				.setText(device.getName() != null ? device.getName() : device.getMac());
		return convertView;
	}
}
