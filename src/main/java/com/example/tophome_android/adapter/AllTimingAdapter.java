/*
 * Shows TimeTaskBean timers as rows with a number, on time, off time, repeat days, running state
 * and a delete button. getView reuses rows through a Holder in the view tag and formats each field
 * from the bean. It hands delete clicks to the listener given to setDelListener as a row position.
 */
package com.example.tophome_android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.example.tophome_android.R;
import com.example.tophome_android.bean.TimeTaskBean;
import com.example.tophome_android.util.BaseUtil;
import com.example.tophome_android.util.Constant;

import java.util.List;

public class AllTimingAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<TimeTaskBean> data;

	public AllTimingAdapter(Context context, List<TimeTaskBean> data) {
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
	public TimeTaskBean getItem(int position) {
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
			convertView = inflater.inflate(R.layout.timing_list_item, null);
			holder.tv_num = (TextView) convertView.findViewById(R.id.tasknum);
			holder.tv_starttime = (TextView) convertView
					.findViewById(R.id.task_starttime);
			holder.tv_stoptime = (TextView) convertView
					.findViewById(R.id.task_stoptime);
			holder.tv_repeattime = (TextView) convertView
					.findViewById(R.id.task_repeattime);
			holder.tv_isrunning = (TextView) convertView
					.findViewById(R.id.task_isopen);
			holder.btn_del = (ImageButton) convertView
					.findViewById(R.id.timinglist_del);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		TimeTaskBean timetask = getItem(position);
		if (timetask != null) {
			holder.tv_num.setText(timetask.getTasknum() + "、");
			// Only the second space-separated part of the stored time is shown, so "A 08:30" shows
			// "08:30"; a value with no space throws ArrayIndexOutOfBoundsException.
			holder.tv_starttime.setText("开启时间："
					+ timetask.getStarttime().split(" ")[1]);
			holder.tv_stoptime.setText("关闭时间："
					+ timetask.getStoptime().split(" ")[1]);
			String showrepeat ="";
			// The task mode is converted by BaseUtil into flags, split into an array, joined and
			// reversed, so the flag order is flipped before index i is matched with
			// Constant.perweek[i].
			String modestr = BaseUtil.strto2str(timetask.getTaskmode());
			String[] receivedata = BaseUtil.strtoarray(modestr);
			StringBuffer str = new StringBuffer(BaseUtil.arraytostr(receivedata));
			System.out.println("str==============================================>" + str);
			String[] repeatTime = BaseUtil.strtoarray(new String(str.reverse()));
			// Indices 0 through length-2 are checked; each "1" appends that weekday name and a
			// space, and any other value adds nothing.
			for (int i = 0; i < repeatTime.length-1; i++) {
				System.out.println("==============================================>" + repeatTime[i]);
				if(repeatTime[i].equals("1")) {
					showrepeat += Constant.perweek[i] + " ";
				}
			}
			holder.tv_repeattime.setText("重置" + showrepeat);
			// "00" shows the paused label and "01" the running label; any other value leaves the
			// text the recycled row already had.
			if(timetask.getIsopen().equals("00")) {
				holder.tv_isrunning.setText("暂停中");
			} else if(timetask.getIsopen().equals("01")) {
				holder.tv_isrunning.setText("运行中");
			}
		} else {
			// A null item returns the row without filling its fields or binding the delete
			// handler.
			return convertView;
		}
		// The handler is rebound on every bind so a recycled row reports its current position; the
		// listener is read at click time.
		holder.btn_del.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(position);
				}
			}
		});
		return convertView;
	}

	class Holder {
		public ImageButton btn_del;
		public TextView tv_isrunning;
		public TextView tv_num;
		public TextView tv_repeattime;
		public TextView tv_starttime;
		public TextView tv_stoptime;

	}

	public interface OnBtnClickListener {
		void onClick(int position);
	}

	private OnBtnClickListener listener;

	public void setDelListener(OnBtnClickListener listener) {
		this.listener = listener;
	}
}
