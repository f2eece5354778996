/*
 * Shows DeviceBean rows for scene panels, each with an icon, a name and four numbered buttons.
 * getView reuses inflated rows through a Holder in the view tag. For each non-null item it binds
 * the icon from Constant.icons and one click handler per button. Each button forwards the row
 * position to its own listener, held in one of four fields set through setListener1 to
 * setListener4, so callers learn which row and which button was pressed without touching views.
 */
package com.example.tophome_android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.tophome_android.R;
import com.example.tophome_android.bean.DeviceBean;
import com.example.tophome_android.util.Constant;

import java.util.List;

public class AllScenePanelAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<DeviceBean> data;

	public AllScenePanelAdapter(Context context, List<DeviceBean> data) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.data = data;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so no rows are shown.
		return data == null ? 0 : data.size();
	}

	@Override
	public DeviceBean getItem(int position) {
		return data == null ? null : data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// Only a new row is inflated and searched for its six views; a recycled row takes them
		// from the Holder in its tag.
		if (convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.activity_morescenepanel_item,
					null);
			holder.img_scenepanel_icon = (ImageView) convertView
					.findViewById(R.id.list_scenepanel_icon);
			holder.tv_scenepanel_name = (TextView) convertView
					.findViewById(R.id.list_scenepanel_name);
			holder.img_btnnum1 = (ImageButton) convertView
					.findViewById(R.id.btn_num1);
			holder.img_btnnum2 = (ImageButton) convertView
					.findViewById(R.id.btn_num2);
			holder.img_btnnum3 = (ImageButton) convertView
					.findViewById(R.id.btn_num3);
			holder.img_btnnum4 = (ImageButton) convertView
					.findViewById(R.id.btn_num4);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		DeviceBean scenepanel = getItem(position);
		if (scenepanel != null) {
			holder.img_scenepanel_icon
			.setBackgroundResource(Constant.icons[scenepanel.getPicture()]);
			holder.tv_scenepanel_name.setText(scenepanel.getName());
			// Handlers are attached only for a non-null item and are reattached on every bind, so
			// a recycled row reports its new position; each reads its listener field at click
			// time, so a listener set after binding still receives clicks.
			holder.img_btnnum1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(listener1 != null) {
						listener1.onclick(position);
					}
				}
			});
			holder.img_btnnum2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(listener2 != null) {
						listener2.onclick(position);
					}
				}
			});
			holder.img_btnnum3.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(listener3 != null) {
						listener3.onclick(position);
					}
				}
			});
			holder.img_btnnum4.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(listener4 != null) {
						listener4.onclick(position);
					}
				}
			});
		}
		return convertView;
	}

	class Holder {
		public ImageButton img_btnnum1;
		public ImageButton img_btnnum2;
		public ImageButton img_btnnum3;
		public ImageButton img_btnnum4;
		public ImageView img_scenepanel_icon;
		public TextView tv_scenepanel_name;
	}
	
	
	/**
	 * Four separate one-method interfaces keep the button callbacks apart; a caller may set any
	 * subset of them.
	 */
	public interface btn1_OnClickListener {
		void onclick(int position);
	}
	
	/**
	 * Until setListener1 is called this stays null and button 1 clicks do nothing; a later call
	 * replaces the earlier listener.
	 */
	private btn1_OnClickListener listener1;

	public void setListener1(btn1_OnClickListener listener) {
		this.listener1 = listener;
	}
	
	
	public interface btn2_OnClickListener {
		void onclick(int position);
	}
	
	private btn2_OnClickListener listener2;

	public void setListener2(btn2_OnClickListener listener) {
		this.listener2 = listener;
	}
	
	public interface btn3_OnClickListener {
		void onclick(int position);
	}
	
	private btn3_OnClickListener listener3;

	public void setListener3(btn3_OnClickListener listener) {
		this.listener3 = listener;
	}
	
	public interface btn4_OnClickListener {
		void onclick(int position);
	}
	
	private btn4_OnClickListener listener4;

	public void setListener4(btn4_OnClickListener listener) {
		this.listener4 = listener;
	}
}
