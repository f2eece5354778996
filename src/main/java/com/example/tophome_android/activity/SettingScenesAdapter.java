/*
 * Feeds SceneBean rows to the scene-setting list. getView inflates a new row for each call, fills
 * in the icon and name, and passes clicks on the row area to the OnClickView set by the caller. It
 * sends the position, the parent list and that row's CheckBox. The adapter keeps no selection
 * state; the listener keeps it.
 */
package com.example.tophome_android.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.tophome_android.R;
import com.example.tophome_android.bean.SceneBean;
import com.example.tophome_android.util.Constant;

import java.util.List;

// 列表Adapter
class SettingScenesAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private OnClickView onclicklistener;

	public OnClickView getOnclicklistener() {
		return onclicklistener;
	}

	public void setOnclicklistener(OnClickView onclicklistener) {
		this.onclicklistener = onclicklistener;
	}

	// 数据源
	private List<SceneBean> data;

	// 初始化适配器(Adapter)
	public SettingScenesAdapter(Context context, List<SceneBean> data) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.data = data;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows, so the null branch in getItem is not reached through the
		// list.
		return (data == null ? 0 : data.size());
	}

	@Override
	public SceneBean getItem(int position) {
		return (data == null ? null : data.get(position));
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the item id.
		return position;
	}

	public interface OnClickView {
		void onClick(int position, ViewGroup parent, CheckBox cb);
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		// 每次重新加载条目View
		View view = null;
		final CheckBox cb_select;
		RelativeLayout view1;
		ImageView img_settingscenes_icon;
		TextView tv_settingscenes_name;

		// No convertView reuse: each call inflates a fresh row whose CheckBox starts as the layout
		// defines, so a checked row that scrolls away comes back unchecked.
		view = inflater.inflate(R.layout.activity_settingscenes_item, null);
		view1 = (RelativeLayout) view.findViewById(R.id.list_settingscenes_view);
		img_settingscenes_icon = (ImageView) view
				.findViewById(R.id.list_settingscenes_icon);
		tv_settingscenes_name = (TextView) view
				.findViewById(R.id.list_settingscenes_name);
		cb_select = (CheckBox) view.findViewById(R.id.list_settingscenes_check);

		SceneBean sceneBean = getItem(position);

		if (sceneBean != null) {
			// 编号为10或11时为全开/全关; 否则为情景
				if (sceneBean.getNum().equals("10") || sceneBean.getNum().equals("11")) {
				// 开关全开全关图标展示, Picture为图标索引值
					img_settingscenes_icon.setBackgroundResource(Constant.switchIcons[Integer
					.parseInt(sceneBean.getPicture())]);
			} else {
				// 情景图标展示, Picture为图标索引值
				img_settingscenes_icon.setBackgroundResource(Constant.sceneicons[Integer
					.parseInt(sceneBean.getPicture())]);
			}
			// 情景名称
			tv_settingscenes_name.setText(sceneBean.getName());
		}
		// Only the RelativeLayout area is listened to, and without a set listener the click does
		// nothing.
		view1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				if (onclicklistener != null) {
					onclicklistener.onClick(position, parent, cb_select);
				}

			}
		});
		return view;
	}
}
