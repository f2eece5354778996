/*
 * Shows a list of SceneBean rows, each with an icon, a name, a delete button and a button that
 * opens settings, and sends scene on/off orders to the Wi-Fi modules. getView reuses rows through
 * a Holder stored in the view tag. Clicks reach the listeners given to setDelListener and
 * setSetListener only as row positions. open and close build a OneOrder, turn it into bytes with
 * DataUtil.SendHexData and write those bytes to each module number in the static
 * StartActivity.numberlist through StartActivity.wifiModuleManager.
 */
package com.example.tophome_android.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.tophome_android.R;
import com.example.tophome_android.activity.StartActivity;
import com.example.tophome_android.bean.OneOrder;
import com.example.tophome_android.bean.SceneBean;
import com.example.tophome_android.util.BaseUtil;
import com.example.tophome_android.util.Constant;
import com.example.tophome_android.util.DataUtil;

import java.util.List;

public class AllSceneAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<SceneBean> data;

	public AllSceneAdapter(Context context, List<SceneBean> data) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.data = data;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows instead of failing.
		return data == null ? 0 : data.size();
	}

	@Override
	public SceneBean getItem(int position) {
		// Returns null for a null list; getView then leaves the row's icon and name as they were.
		return data == null ? null : data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// Only a new row is inflated and searched with findViewById; a recycled row gets its views
		// back from the Holder kept in its tag.
		if(convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.scene_list_item, null);
			holder.img_device_icon = (ImageView) convertView.findViewById(R.id.list_device_icon);
			holder.tv_device_name = (TextView) convertView.findViewById(R.id.list_device_name);
			holder.btn_del = (ImageButton) convertView.findViewById(R.id.scenelist_del);
			holder.img_next = (ImageView) convertView.findViewById(R.id.list_scene_next);
			convertView.setTag(holder);			
		} else {
			holder = (Holder) convertView.getTag();
		}
		SceneBean scene = getItem(position);
		if(scene != null) {
			// picture holds a decimal index into Constant.sceneicons, so "2" selects
			// sceneicons[2]; a non-numeric value throws NumberFormatException here.
			holder.img_device_icon.setBackgroundResource(Constant.sceneicons[Integer.parseInt(scene.getPicture())]);
			holder.tv_device_name.setText(scene.getName());
		}
		// Listeners are set again on every bind, so a recycled row reports its current position
		// rather than the one it first showed.
		holder.btn_del.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.onClick(position);
				}
			}
		});
		holder.img_next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(setListener != null) {
					setListener.onClick(position);
				}
			}
		});
		return convertView;
	}
	class Holder {
		public ImageButton btn_del;
		public ImageView img_device_icon;
		public TextView tv_device_name;
		public ImageView img_next;
	}
	
	public interface OnBtnClickListener {
		void onClick(int position);
	}
	
	/**
	 * Only one delete listener is held; a later setDelListener call replaces it, and while it is
	 * null delete clicks do nothing.
	 */
	private OnBtnClickListener listener;

	public void setDelListener(OnBtnClickListener listener) {
		this.listener = listener;
	}

	// 点击进入设置
	public interface OnBtnSetClickListener {
		void onClick(int position);
	}

	private OnBtnSetClickListener setListener;

	public void setSetListener(OnBtnSetClickListener listener) {
		this.setListener = listener;
	}

	// 场景开
	public void open(String des, String devicemac, String orderInstr, String content) {
		try {
			OneOrder order = null;

			// Only the exact string FFFFFFFFFFFF takes this branch, which ignores devicemac,
			// orderInstr and content and uses this phone's MAC without colons, instruction 31 and
			// content 02; a null des throws NullPointerException, which the catch below reports.
			if (des.equals("FFFFFFFFFFFF")) {
				order = new OneOrder("FFFFFFFFFFFF", BaseUtil.getMac(context).replace(":", ""), "31", "02");
			} else
				order = new OneOrder(des, devicemac, orderInstr, content);

			 byte[] buffer = DataUtil.SendHexData(order.getFullOrder());// 转换成byte数组发送

			 // The same buffer goes to each module number in turn; any exception leaves the loop
			 // at that point and only the matching toast is shown.
			 for (int i = 0; i < StartActivity.numberlist.size(); i++) {
				 Log.i("test", "SocketConnActivity.modleNumber=="+String.valueOf(StartActivity.numberlist.get(i)));
					StartActivity.wifiModuleManager.GetWifiModule(StartActivity.numberlist.get(i)).SendBytes(buffer, 0, buffer.length);
				}
		} catch (NumberFormatException e) {
			Toast.makeText(context, "指令发送NumberFormatException", Toast.LENGTH_SHORT).show();
		} catch (NullPointerException e) {
			Toast.makeText(context, "指令发送NullPointerException", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			// Any other exception is printed and reported with a generic toast; nothing is
			// rethrown, so callers never see the failure.
			e.printStackTrace();
			Toast.makeText(context, "指令发送出现异常", Toast.LENGTH_SHORT).show();
		}
	}

	// 场景关
	public void close(String des, String devicemac, String orderInstr, String content) {
		try {
			OneOrder order = null;
			if (des.equals("FFFFFFFFFFFF")) {
				// Same as open except that the fixed content is 01 instead of 02.
				order = new OneOrder("FFFFFFFFFFFF", BaseUtil.getMac(context).replace(":", ""), "31", "01");
			} else
				order = new OneOrder(des, devicemac, orderInstr, content);

			 byte[] buffer = DataUtil.SendHexData(order.getFullOrder());// 转换成byte数组发送
			 
			 for (int i = 0; i < StartActivity.numberlist.size(); i++) {
				 Log.i("test", "SocketConnActivity.modleNumber=="+String.valueOf(StartActivity.numberlist.get(i)));
					StartActivity.wifiModuleManager.GetWifiModule(StartActivity.numberlist.get(i)).SendBytes(buffer, 0, buffer.length);
				}
		} catch (NumberFormatException e) {
			Toast.makeText(context, "指令发送NumberFormatException", Toast.LENGTH_SHORT).show();
		} catch (NullPointerException e) {
			Toast.makeText(context, "指令发送NullPointerException", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, "指令发送出现异常", Toast.LENGTH_SHORT).show();
		}
	}
}
