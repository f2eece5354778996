/*
 * Binds a list of DeviceBean rows to list items that show an icon, a shortened name, up to three
 * toggle switches and a delete button, and turns switch changes into device commands. Each toggle
 * listener builds a OneOrder from the row's MAC, this phone's MAC and two data fields, then picks
 * a transport from the shared static MainActivity.conntype. For local connections, open and close
 * send the hex bytes to every module listed in StartActivity.numberlist. For remote connections,
 * xlinkOpen and xlinkClose pass the bytes to controlDevice, which sends them as XLink pipe data to
 * MainActivity.device. Delete clicks are forwarded by position to the listener registered through
 * setDelListener.
 */
package com.example.tophome_android.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.example.tophome_android.R;
import com.example.tophome_android.activity.MainActivity;
import com.example.tophome_android.activity.StartActivity;
import com.example.tophome_android.base.ControlType;
import com.example.tophome_android.base.myApplication;
import com.example.tophome_android.bean.DeviceBean;
import com.example.tophome_android.bean.OneOrder;
import com.example.tophome_android.util.BaseUtil;
import com.example.tophome_android.util.Constant;
import com.example.tophome_android.util.DataUtil;
import com.example.tophome_android.xlink.bean.Device;
import com.example.tophome_android.xlink.manager.UserManage;
import com.example.tophome_android.xlinkutil.XLinkUtils;

import io.xlink.wifi.sdk.XDevice;
import io.xlink.wifi.sdk.XlinkAgent;
import io.xlink.wifi.sdk.listener.SendPipeListener;

import java.util.List;

/**
 * Each row's look and its commands depend on DeviceBean.getType(), and for types 03, 05 and 06
 * also on getPortCount().
 */
public class AllDeviceAdapter extends BaseAdapter{
	private Context context;
	private LayoutInflater inflater;
	/**
	 * The list is kept by reference, not copied, so changes the caller makes show up on the next
	 * notifyDataSetChanged.
	 */
	private List<DeviceBean> data;	
	/**
	 * May stay null, in which case delete clicks do nothing.
	 */
	private OnBtnClickListener listener;

	/**
	 * Registers the callback that receives the row position when a row's delete button is clicked.
	 */
	public void setDelListener(OnBtnClickListener listener) {
		this.listener = listener;
	}
	public AllDeviceAdapter(Context context,List<DeviceBean> data) {
		this.context=context;
		this.inflater=LayoutInflater.from(context);
		this.data=data;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view shows no rows instead of throwing.
		return data==null?0:data.size();
	}

	@Override
	public DeviceBean getItem(int position) {		
		// Returns null when there is no list; getView then leaves the recycled view's contents
		// unchanged.
		return data==null?null:data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they are not stable when the list is reordered.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		Holder holder;
		// A new row is inflated only when there is no view to recycle, and the looked-up child
		// views are cached in a Holder stored as its tag.
		if (convertView==null) {
			holder=new Holder();
			convertView=inflater.inflate(R.layout.device_list_item, null);
			holder.img_device_icon=(ImageView) convertView.findViewById(R.id.list_device_icon);
			holder.tv_device_name=(TextView) convertView.findViewById(R.id.list_device_name);
			holder.toggbtn_switch=(ToggleButton) convertView.findViewById(R.id.list_device_switch);
			holder.toggbtn_switch2=(ToggleButton) convertView.findViewById(R.id.list_device_switch2);
			holder.toggbtn_switch3=(ToggleButton) convertView.findViewById(R.id.list_device_switch3);
			holder.btn_del=(ImageButton) convertView.findViewById(R.id.devicelist_del);
			convertView.setTag(holder);
		} else {
			holder=(Holder) convertView.getTag();
		}
		// Declared final so the listeners created below can capture the row's device.
		final DeviceBean item=getItem(position);
		
		
	
		if (item !=null) {
			
			// Picture values below 11 are used as indexes into Constant.icons, for example picture
			// 3 shows Constant.icons[3]. Larger values hide the icon, and a negative value would
			// throw.
			if(item.getPicture()<11) {
				holder.img_device_icon.setVisibility(View.VISIBLE);
				holder.img_device_icon.setBackgroundResource(Constant.icons[item.getPicture()]);
			}else
				holder.img_device_icon.setVisibility(View.GONE);
			
			//大于10个字符显示...
			if (item.getName().length()>10) {
				// A name longer than 10 characters is cut to its first 9 characters plus an
				// ellipsis, so a 12-character name shows as 10 characters.
				holder.tv_device_name.setText(item.getName().substring(0,9)+"…");
			}else
				holder.tv_device_name.setText(item.getName());

		// Types 01, 07 and 08 keep only the first switch. Checking it sends data fields "31","02",
		// and unchecking it sends "31","01".
		if(item.getType().equals("01") || item.getType().equals("07") || item.getType().equals("08")){//如果是主机设备，隐藏两个按钮，只留一个开关
			holder.toggbtn_switch2.setVisibility(View.GONE);
			holder.toggbtn_switch3.setVisibility(View.GONE);
			holder.toggbtn_switch.setBackgroundResource(R.drawable.host_switch_onoff);
			holder.toggbtn_switch.setEnabled(true);
			// Listeners are set again on every bind because holders are reused, so a recycled row
			// must not keep sending commands for the device it showed before.
			holder.toggbtn_switch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					
					if (arg1) {
						// If conntype matches neither connection kind, the toggle changes state
						// but no command is sent.
						if(MainActivity.conntype==ControlType.NOTREMOTECONN){
							open(item.getMac(),BaseUtil.getMac(context).replace(":", ""),"31","02");
						}else if(MainActivity.conntype==ControlType.REMOTECONN){
							xlinkOpen(item.getMac(),BaseUtil.getMac(context).replace(":", ""),"31","02");
						}
					}else{
						if(MainActivity.conntype==ControlType.NOTREMOTECONN){
							close(item.getMac(),BaseUtil.getMac(context).replace(":", ""),"31","01");
						}else if(MainActivity.conntype==ControlType.REMOTECONN){
							xlinkClose(item.getMac(),BaseUtil.getMac(context).replace(":", ""),"31","01");
						}
					}
				}
			});	
		}else if (item.getType().equals("02")) {
			holder.toggbtn_switch2.setVisibility(View.GONE);
			holder.toggbtn_switch3.setVisibility(View.GONE);
			holder.toggbtn_switch.setBackgroundResource(R.drawable.light_switch_onoff);
			holder.toggbtn_switch.setEnabled(true);
			// The layout params object is changed in place and then set again so the view lays out
			// with the new size.
			ViewGroup.LayoutParams llp = holder.toggbtn_switch.getLayoutParams();
			llp.width=100;
			llp.height=100;
			holder.toggbtn_switch.setLayoutParams(llp);
			holder.toggbtn_switch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					if (arg1) {
						if(MainActivity.conntype==ControlType.NOTREMOTECONN){
							open(item.getMac(),BaseUtil.getMac(context).replace(":", ""),"06","FFE4");
						}else if(MainActivity.conntype==ControlType.REMOTECONN){
							xlinkOpen(item.getMac(),BaseUtil.getMac(context).replace(":", ""),"06","FFE4");
						}
					}else{
						if(MainActivity.conntype==ControlType.NOTREMOTECONN){
							close(item.getMac(),BaseUtil.getMac(context).replace(":", ""),"06","FF00");
						}else if(MainActivity.conntype==ControlType.REMOTECONN){
							xlinkClose(item.getMac(),BaseUtil.getMac(context).replace(":", ""),"06","FF00");
						}
					}
				}
			});	
		}else if (item.getType().equals("04")) {
			
			holder.toggbtn_switch2.setVisibility(View.GONE);
			holder.toggbtn_switch3.setVisibility(View.GONE);
			ViewGroup.LayoutParams lp = holder.toggbtn_switch.getLayoutParams();
			lp.width=90;
			lp.height=90;
			holder.toggbtn_switch.setLayoutParams(lp);
			holder.toggbtn_switch.setBackgroundResource(R.drawable.icon_next_scene);
			holder.toggbtn_switch.setEnabled(false);			
		}else if (item.getType().equals("03") || item.getType().equals("05") || item.getType().equals("06")) {

			ViewGroup.LayoutParams lp = holder.toggbtn_switch.getLayoutParams();
			lp.width=100;
			lp.height=100;
			holder.toggbtn_switch.setLayoutParams(lp);
			ViewGroup.LayoutParams lp2 = holder.toggbtn_switch2.getLayoutParams();
			lp2.width=100;
			lp2.height=100;
			holder.toggbtn_switch2.setLayoutParams(lp2);
			ViewGroup.LayoutParams lp3 = holder.toggbtn_switch3.getLayoutParams();
			lp3.width=100;
			lp3.height=100;
			holder.toggbtn_switch3.setLayoutParams(lp3);
			holder.toggbtn_switch.setEnabled(true);
			// With three ports, switches 2 and 3 get listeners with data fields "01E4"/"0100" and
			// "02E4"/"0200". Switch 1 is wired after this branch with "00E4"/"0000".
			if(item.getPortCount()==3){		
				holder.toggbtn_switch2.setVisibility(View.VISIBLE);
				holder.toggbtn_switch3.setVisibility(View.VISIBLE);
				holder.toggbtn_switch.setBackgroundResource(R.drawable.switchpanel_onoff);
				holder.toggbtn_switch2.setBackgroundResource(R.drawable.switchpanel_onoff);
				holder.toggbtn_switch3.setBackgroundResource(R.drawable.switchpanel_onoff);
				
				holder.toggbtn_switch2.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
						
						if(arg1){//开
							if(MainActivity.conntype==ControlType.NOTREMOTECONN){
								open(item.getMac(),BaseUtil.getMac(context).replace(":", ""), "06", "01E4");
							}else if(MainActivity.conntype==ControlType.REMOTECONN){
								xlinkOpen(item.getMac(),BaseUtil.getMac(context).replace(":", ""), "06", "01E4");
							}
						}else{//关
							if(MainActivity.conntype==ControlType.NOTREMOTECONN){
								close(item.getMac(),BaseUtil.getMac(context).replace(":", ""), "06", "0100");
							}else if(MainActivity.conntype==ControlType.REMOTECONN){
								xlinkClose(item.getMac(),BaseUtil.getMac(context).replace(":", ""), "06", "0100");
							}
						}
					}
				});
				
				holder.toggbtn_switch3.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
						
						if(arg1){//开
							if(MainActivity.conntype==ControlType.NOTREMOTECONN){
								open(item.getMac(),BaseUtil.getMac(context).replace(":", ""), "06", "02E4");
							}else if(MainActivity.conntype==ControlType.REMOTECONN){
								xlinkOpen(item.getMac(),BaseUtil.getMac(context).replace(":", ""), "06", "02E4");
							}
						}else{
							if(MainActivity.conntype==ControlType.NOTREMOTECONN){
								close(item.getMac(),BaseUtil.getMac(context).replace(":", ""), "06", "0200");
							}else if(MainActivity.conntype==ControlType.REMOTECONN){
								xlinkClose(item.getMac(),BaseUtil.getMac(context).replace(":", ""), "06", "0200");
							}
						}
					}
				});
			}else if(item.getPortCount()==2){
				holder.toggbtn_switch2.setVisibility(View.VISIBLE);
				holder.toggbtn_switch3.setVisibility(View.GONE);
				holder.toggbtn_switch.setBackgroundResource(R.drawable.switchpanel_onoff);
				holder.toggbtn_switch2.setBackgroundResource(R.drawable.switchpanel_onoff);
				
				holder.toggbtn_switch2.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
						if(arg1){//开
							if(MainActivity.conntype==ControlType.NOTREMOTECONN){
								open(item.getMac(),BaseUtil.getMac(context).replace(":", ""), "06", "01E4");
							}else if(MainActivity.conntype==ControlType.REMOTECONN){
								xlinkOpen(item.getMac(),BaseUtil.getMac(context).replace(":", ""), "06", "01E4");
							}
						}else{//关
							if(MainActivity.conntype==ControlType.NOTREMOTECONN){
								close(item.getMac(),BaseUtil.getMac(context).replace(":", ""), "06", "0100");
							}else if(MainActivity.conntype==ControlType.REMOTECONN){
								xlinkClose(item.getMac(),BaseUtil.getMac(context).replace(":", ""), "06", "0100");
							}
						}
					}
				});

			}else if(item.getPortCount()==1){
				holder.toggbtn_switch2.setVisibility(View.GONE);
				holder.toggbtn_switch3.setVisibility(View.GONE);
				holder.toggbtn_switch.setBackgroundResource(R.drawable.switchpanel_onoff);
			}

			// Switch 1 is wired the same way for every port count of these panel types, so this
			// comes after the port-count branches.
			holder.toggbtn_switch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {

					if(arg1){//开
						if(MainActivity.conntype==ControlType.NOTREMOTECONN){
							open(item.getMac(),BaseUtil.getMac(context).replace(":", ""), "06", "00E4");
						}else if(MainActivity.conntype==ControlType.REMOTECONN){
							xlinkOpen(item.getMac(),BaseUtil.getMac(context).replace(":", ""), "06", "00E4");
						}
					}else{//关
						if(MainActivity.conntype==ControlType.NOTREMOTECONN){
							close(item.getMac(),BaseUtil.getMac(context).replace(":", ""), "06", "0000");

						}else if(MainActivity.conntype==ControlType.REMOTECONN){
							xlinkClose(item.getMac(),BaseUtil.getMac(context).replace(":", ""), "06", "0000");
						}
					}
				}
			});
		}
		// Set on every bind so the position passed to the listener is the position of the row
		// being shown now.
		holder.btn_del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener!=null) {
					listener.onClick(position);
				}
			}
		});
	}
		
		return convertView;
	}
	/**
	 * Callback used for the delete button, receiving the adapter position of the clicked row.
	 */
	public interface OnBtnClickListener{
		public void onClick(int position);
	}	
	
	/**
	 * Caches the child views of one inflated row so getView does not look them up on each recycle.
	 */
	class Holder{
		public ImageView img_device_icon;
		public TextView tv_device_name;
		public ToggleButton toggbtn_switch;
		public ToggleButton toggbtn_switch2;
		public ToggleButton toggbtn_switch3;
		public ImageButton btn_del;
	}
	
		/**
		 * Sends a turn-on command over the local socket connections. For the all-F MAC, the
		 * arguments are replaced by this phone's MAC with "31","02".
		 */
		public void open(final String mac,final String  smac,final String  dataField2,final String  dataField3){
			try {
				OneOrder order;
		if(mac.equals("FFFFFFFFFFFF")){
			order=new OneOrder("FFFFFFFFFFFF",BaseUtil.getMac(context).replace(":", ""),"31","02");
	   }else{
			order=new OneOrder(mac,smac,dataField2,dataField3);
	   }
			// DataUtil.SendHexData turns the order's hex string into the byte buffer that is sent
			// to every module.
			byte[] buffer = DataUtil.SendHexData(order.getFullOrder());
		// 发送到所有已连接的模块
		for (int i = 0; i < StartActivity.numberlist.size(); i++) {
							Log.i("test", "SocketConnActivity.modleNumber==" + StartActivity.numberlist.get(i));

							StartActivity.wifiModuleManager.GetWifiModule(StartActivity.numberlist.get(i)).SendBytes(buffer,0,buffer.length);
		        }
					
					} catch (NumberFormatException e) {
				Toast.makeText(context, "指令发送NumberFormatException",0).show();
			} catch (NullPointerException e) {

				Toast.makeText(context, "指令发送NullPointerException",0).show();
			} catch (Exception e) {
				e.printStackTrace();		
				Toast.makeText(context, "指令发送出现异常", Toast.LENGTH_SHORT).show();
			}
}
		
		/**
		 * Same as open, but the all-F MAC case uses "31","01".
		 */
		public void close(final String mac,final String  smac,final String  dataField2,final String  dataField3){
			try {
				OneOrder order;
		if(mac.equals("FFFFFFFFFFFF")){
						order=new OneOrder("FFFFFFFFFFFF",BaseUtil.getMac(context).replace(":", ""),"31","01");
	   }else{
			order=new OneOrder(mac,smac,dataField2,dataField3);
	   }
			byte[] buffer = DataUtil.SendHexData(order.getFullOrder());
		// 发送到所有已连接的模块
		for (int i = 0; i < StartActivity.numberlist.size(); i++) {
							Log.i("test", "SocketConnActivity.modleNumber==" + StartActivity.numberlist.get(i));

							StartActivity.wifiModuleManager.GetWifiModule(StartActivity.numberlist.get(i)).SendBytes(buffer,0,buffer.length);
		        }
					
					} catch (NumberFormatException e) {
				Toast.makeText(context, "指令发送NumberFormatException",0).show();
			} catch (NullPointerException e) {

				Toast.makeText(context, "指令发送NullPointerException",0).show();
			} catch (Exception e) {
				e.printStackTrace();		
				Toast.makeText(context, "指令发送出现异常", Toast.LENGTH_SHORT).show();
			}
		
}
	
	/**
	 * One shared callback for every pipe send from this adapter. Status 0 does nothing, -100 shows
	 * a timeout tip, 5 removes the device from the user's subscriptions and asks the user to
	 * subscribe again, and any other code is logged.
	 */
	SendPipeListener sendPideListner=new SendPipeListener() {

		@Override
		public void onSendLocalPipeData(XDevice xDevice, int status) {
			if(status!=0){
				if(status==-100){
					XLinkUtils.shortTips("发送命令超时");
				}else if(status==5){
					// Removing the device makes the user subscribe again before control can
					// succeed.
					UserManage.getInstance().removeSubDevice(myApplication.getIns().getAppid(),xDevice.getMacAddress());
					XLinkUtils.shortTips("控制设备失败,当前帐号未订阅此设备，请重新订阅");
				}else{
					Log.e("TAG", "pipe设备:"+xDevice.getMacAddress()+" code:"+status);
				}
			}
		}
	};
	/**
	 * 用于控制Xlink设备,因为设备种类繁多,属性方法各不相同，所以实现方式就需要调用者按照自己定义的协议，定义byte[]里面的实际内容
	 */
	public void xlinkOpen(final String mac,final String smac,final String dataField2, final String dataField3){
		// Builds the same order as open and sends it through controlDevice, so the all-F MAC case
		// also uses "31","02".
		OneOrder order;
		if(mac.equals("FFFFFFFFFFFF")){
			order=new OneOrder("FFFFFFFFFFFF",BaseUtil.getMac(context).replace(":", ""),"31","02");
		}else{
			order=new OneOrder(mac,smac,dataField2,dataField3);
		}
		byte[] buffer = DataUtil.SendHexData(order.getFullOrder());

		controlDevice(buffer);
	}
	/** 关闭
	 */
	public void xlinkClose(final String mac,final String smac,final String dataField2, final String dataField3){
		// Mirrors xlinkOpen with "31","01" for the all-F MAC case.
		OneOrder order;
		if(mac.equals("FFFFFFFFFFFF")){
			order=new OneOrder("FFFFFFFFFFFF",BaseUtil.getMac(context).replace(":", ""),"31","01");
		}else{
			order=new OneOrder(mac,smac,dataField2,dataField3);
		}
		byte[] buffer = DataUtil.SendHexData(order.getFullOrder());
		
		controlDevice(buffer);
	}	
	
	/**
	 * Sends raw pipe bytes to the single device held in MainActivity.device, whatever MAC the
	 * order was built for. If that field is null, nothing is sent and no message is shown.
	 */
	public void controlDevice(byte[] cmd) {
		Device mDev=MainActivity.device;
		if(mDev!=null){
			int controlret= XlinkAgent.getInstance().sendPipeData(mDev.getXDevice(), cmd, sendPideListner );
			// A negative return means the send call itself failed, and a tip shows the code.
			// Results of a call that was accepted arrive later in sendPideListner.
			if(controlret<0){
				XLinkUtils.shortTips("调用发送pipe失败!"+controlret);				
			}
		}	
	}

}
