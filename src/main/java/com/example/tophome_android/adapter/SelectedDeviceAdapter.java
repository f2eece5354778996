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
import com.example.tophome_android.fragment.TabDeviceFragment;
import com.example.tophome_android.util.Constant;

import java.util.List;

/**
 * The devices of a scene: icon and name of the device with that MAC in the device tab's list (a
 * scene record holds only MAC and ports), or the record's own name, else its MAC.
 */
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
		for (DeviceBean known : TabDeviceFragment.switchOrHostDataOrSwitchPanel) {
			if (known.getMac().equals(device.getMac())) {
				device = known;
				break;
			}
		}
		if (device.getPicture() < Constant.icons.length) {
			((ImageView) convertView.findViewById(R.id.scene_device)).setImageResource(Constant.icons[device.getPicture()]);
		}
		((TextView) convertView.findViewById(R.id.scene_device_name))
				.setText(device.getName() != null ? device.getName() : device.getMac());
		return convertView;
	}
}
