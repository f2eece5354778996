/*
 * Shows WifiBean networks as rows with the SSID, a lock icon and a connected marker for the
 * network whose SSID equals curSsid, which is fixed when the adapter is built. Rows are reused
 * through a Holder stored in the view tag.
 */
package com.example.tophome_android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.tophome_android.R;
import com.example.tophome_android.bean.WifiBean;

import java.util.List;

public class AllWifiAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<WifiBean> data;
	private String curSsid;

	public AllWifiAdapter(Context context, List<WifiBean> data, String curSsid) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.data = data;
		this.curSsid = curSsid;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no rows are shown.
		return data == null ? 0 : data.size();
	}

	@Override
	public WifiBean getItem(int position) {
		return data == null ? null : data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// Only a new row is inflated and searched for its views; a recycled row takes them from
		// the Holder in its tag.
		if (convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.others_wifi_item, null);
			holder.tv_wifiitemname = (TextView) convertView
					.findViewById(R.id.tv_wifiitemname);
			holder.img_wifiitemlock = (ImageView) convertView
					.findViewById(R.id.img_wifiitemlock);
			holder.img_wificonnect = (ImageView) convertView
					.findViewById(R.id.img_wificonnect);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		WifiBean wifi = getItem(position);
		if (wifi != null) {
			// An empty curSsid skips this block, leaving the connected marker's visibility as the
			// row last had it; otherwise only an exact SSID match shows the marker and every other
			// row hides it.
			if (!curSsid.equals("")) {
				if (wifi.getSsid().equals(curSsid)) {
					System.out.println("item.getSsid()==================>"
							+ wifi.getSsid());
					System.out.println("curSsid=========================>"
							+ curSsid);
					holder.img_wificonnect.setVisibility(View.VISIBLE);
				} else
					holder.img_wificonnect.setVisibility(View.GONE);
			}
			holder.tv_wifiitemname.setText(wifi.getSsid());
			// A password method of "00" hides the lock; any other value shows it.
			if (wifi.getPasswordmethod().equals("00"))
				holder.img_wifiitemlock.setVisibility(View.GONE);
			else
				holder.img_wifiitemlock.setVisibility(View.VISIBLE);
		} else {
			return convertView;
		}
		return convertView;
	}

	class Holder {
		public TextView tv_wifiitemname;
		public ImageView img_wifiitemlock;
		public ImageView img_wificonnect;

	}
}
