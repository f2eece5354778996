/*
 * Backs a list of devices for building a scene. Each row shows a device's icon and name, a
 * checkbox that picks the device, and up to three on/off toggles that write straight into that
 * row's DeviceBean. Which toggles appear depends on the type string and, for types "03", "05" and
 * "06", on the port count. Picked rows are tracked in two places: isSelected maps each position to
 * its checkbox state, and data2 collects the picked beans for getData. Both are updated by the row
 * checkbox listener, so picking takes effect when a row is drawn.
 */
package com.example.tophome_android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.example.tophome_android.R;
import com.example.tophome_android.bean.DeviceBean;
import com.example.tophome_android.util.Constant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/***
 * 情景模式的设备listview的配置
 */
public class SceneAddDeviceAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Picked beans in the order they were checked. These are the same objects held in data, so
	 * later toggle changes on a row show up here too.
	 */
	private ArrayList<DeviceBean> data2=new ArrayList<DeviceBean>();
	private List<DeviceBean> data;
	/**
	 * Keyed by list position, not by device. getView unboxes a value for every position it draws,
	 * so each index needs a key; init puts one per item present at construction.
	 */
	public HashMap<Integer, Boolean> isSelected;
	public HashMap<Integer, Boolean> isPortSelected;

	/**
	 * The list must be non-null because init calls size on it. The adapter keeps this reference;
	 * it does not copy the list.
	 */
	public SceneAddDeviceAdapter(Context context, List<DeviceBean> data) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.data = data;
        init();
	}

	/**
	 *  初始化数据
	 */
	private void init() {
		// Resets to nothing picked, for example three devices give {0:false, 1:false, 2:false}.
		data2.clear();
		isSelected = new HashMap<Integer, Boolean>();
		for (int i = 0; i < data.size(); i++) {
			isSelected.put(i, false);
		}
	}
	/**
	 * Marks a position as picked and redraws. The redraw sets that row's checkbox, and its
	 * listener is what adds the bean to data2, so data2 changes only once getView runs for the
	 * row.
	 */
	public void setIsSelected(int i){
		isSelected.put(i, true);
		notifyDataSetChanged();
	}

	/**
	 * Returns the live map, so changes a caller makes are read by the next getView.
	 */
	public HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}

	@Override
	public int getCount() {
		// A null list counts as empty instead of failing.
		return data==null?0:data.size();
	}

	@Override
	public Object getItem(int position) {
		return data==null?null:data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not follow a device if the list is reordered.
		return position;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position,  View convertView, final ViewGroup parent) {
		 // A fresh row is inflated on every call and convertView is not reused, so widgets and
		 // listeners never carry state over from another position.
		 convertView=inflater.inflate(R.layout.scene_add_device_listitem, null);//列表项视图
		final CheckBox cb_device_ischeck=(CheckBox)convertView.findViewById(R.id.check_box);
		final ImageView img_device_icon=(ImageView)convertView.findViewById(R.id.device_icon);
		final TextView tv_device_name=(TextView)convertView.findViewById(R.id.device_name);

		final ToggleButton toggbtn_switch=(ToggleButton) convertView.findViewById(R.id.device_on_off);
		final  ToggleButton toggbtn_switch2=(ToggleButton) convertView.findViewById(R.id.device2_on_off);
		final ToggleButton toggbtn_switch3=(ToggleButton) convertView.findViewById(R.id.device3_on_off);
		
		final   CheckBox cb_switch=(CheckBox) convertView.findViewById(R.id.device_check);
		final  CheckBox cb_switch2=(CheckBox) convertView.findViewById(R.id.device2_check);
		final   CheckBox cb_switch3=(CheckBox) convertView.findViewById(R.id.device3_check);
		 
		final  DeviceBean item=(DeviceBean)getItem(position);
		if (item != null) {
			// The type must be non-null. Types outside both groups leave every toggle with its
			// layout visibility and no listener.
			if(item.getType().equals("03")||item.getType().equals("05")||item.getType().equals("06")){
					// A single-port device has no port checkbox and always counts as selected, so
					// the toggle alone sets port "00" and the open state.
					if (item.getPortCount()==1) {
						toggbtn_switch.setVisibility(View.VISIBLE);
						cb_switch.setVisibility(View.GONE);
						toggbtn_switch2.setVisibility(View.GONE);
						cb_switch2.setVisibility(View.GONE);
						toggbtn_switch3.setVisibility(View.GONE);
						cb_switch3.setVisibility(View.GONE);
						item.setIsportselect(true);
					toggbtn_switch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton arg0,
								boolean arg1) {
							if (arg1) {
								item.setPort("00");
								item.setOpen(true);
							} else {
								item.setPort("00");
								item.setOpen(false);
							}
						}
					});
					// The listener is already bound here, so restoring the checked state can fire
					// it. It only writes port "00" and the same open value back.
					if (item.isOpen()) {
						item.setOpen(true);
						toggbtn_switch.setChecked(true);
					} else {
						item.setOpen(false);
						toggbtn_switch.setChecked(false);
					}
				
				}else if (item.getPortCount()==2) {
					toggbtn_switch.setVisibility(View.VISIBLE);
					cb_switch.setVisibility(View.VISIBLE);
					toggbtn_switch2.setVisibility(View.VISIBLE);
					cb_switch2.setVisibility(View.VISIBLE);
					toggbtn_switch3.setVisibility(View.GONE);
					cb_switch3.setVisibility(View.GONE);
					// cb_switch still has its inflated default state and no listener yet, so the
					// toggle's starting enabled state comes from the layout. The restore below
					// sets the box, and through it the toggle's enabled state.
					toggbtn_switch.setEnabled(cb_switch.isChecked());
					  cb_switch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {  
				                if( arg1 ){  
				                	toggbtn_switch.setEnabled(true);
				                	item.setIsportselect(true);
				                	item.setPort("00");
				                	item.setOpen(toggbtn_switch.isChecked());
				                }else{
				                    //当没有选中设备,就取消开启设备
				                	item.setPort("00");
				                    //设备开关不可用
				                    toggbtn_switch.setEnabled(false);
				                    item.setIsportselect(false);
				                } 
				            }  
				        });
					  //设备开关的选中与取消
					  toggbtn_switch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton arg0,
									boolean arg1) {
								if (arg1) {
									item.setPort("00");
									item.setOpen(true);
								} else {
									item.setPort("00");
									item.setOpen(false);
								}
							}
						});
					  //判断第一个开关条件
				        if(item.isIsportselect()){  
				            if(item.isOpen()){
				            	item.setOpen(true);
				                toggbtn_switch.setChecked(true);  
				            }else{
				            	item.setOpen(false);
				                toggbtn_switch.setChecked(false);  
				            }
			            	// The port box is checked after the toggle is restored. If the box
			            	// changes state, its listener enables the toggle and copies the
			            	// toggle's restored state into setOpen. Done in the other order, the
			            	// listener would read the toggle before restoration.
			            	cb_switch.setChecked(true);
				        }else{  
				        	// For an unselected port the toggle's checked state is not restored.
				        	// Only the box is cleared, and if that fires its listener, the toggle
				        	// is disabled and isportselect stays false.
				        	cb_switch.setChecked(false);  
				        }  
					
					  // The second port repeats the first port's pattern, using port code "01" and
					  // the fields ending in 2.
					  toggbtn_switch2.setEnabled(cb_switch2.isChecked());
					  cb_switch2.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {  
				                if( arg1 ){  
				                	toggbtn_switch2.setEnabled(true);
				                	item.setIsportselect2(true);
				                	item.setPort2("01");
				                	item.setOpen2(toggbtn_switch2.isChecked());
				                }else{
				                    //当没有选中设备,就取消开启设备
				                	item.setPort2("01");
				                    //设备开关不可用
				                    toggbtn_switch2.setEnabled(false);
				                    item.setIsportselect2(false);
				                } 
				            }  
				        });
					  //设备开关的选中与取消
					  toggbtn_switch2.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton arg0,
									boolean arg1) {
								if (arg1) {
									item.setPort2("01");
									item.setOpen2(true);
								} else {
									item.setPort2("01");
									item.setOpen2(false);
								}
							}
						});
					  //判断第二个开关条件
				        if(item.isIsportselect2()){  
				            if(item.isOpen2()){
				            	item.setOpen2(true);
				                toggbtn_switch2.setChecked(true);  
				            }else{
				            	item.setOpen2(false);
				                toggbtn_switch2.setChecked(false);  
				            }
			            	cb_switch2.setChecked(true);
				        }else{  
				        	cb_switch2.setChecked(false);  
				        }  
					
				}else if (item.getPortCount()==3) {
					toggbtn_switch.setVisibility(View.VISIBLE);
					cb_switch.setVisibility(View.VISIBLE);
					toggbtn_switch2.setVisibility(View.VISIBLE);
					cb_switch2.setVisibility(View.VISIBLE);
					toggbtn_switch3.setVisibility(View.VISIBLE);
					cb_switch3.setVisibility(View.VISIBLE);
					
					// For three ports, listeners for all ports are bound before any state is
					// restored. Ports 1 and 2 work as in the two-port case, and port 3 uses code
					// "02" and the fields ending in 3.
					toggbtn_switch.setEnabled(cb_switch.isChecked());
					  cb_switch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {  
				                if( arg1 ){  
				                	toggbtn_switch.setEnabled(true);
				                	item.setIsportselect(true);
				                	item.setPort("00");
				                	item.setOpen(toggbtn_switch.isChecked());
				                }else{
				                    //当没有选中设备,就取消开启设备
				                	item.setPort("00");
				                    //设备开关不可用
				                    toggbtn_switch.setEnabled(false);
				                    item.setIsportselect(false);
				                } 
				            }  
				        });
					  //设备开关的选中与取消
					  toggbtn_switch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton arg0,
									boolean arg1) {
								if (arg1) {
									item.setPort("00");
									item.setOpen(true);
								} else {
									item.setPort("00");
									item.setOpen(false);
								}
							}
						});
					  
					  
					  toggbtn_switch2.setEnabled(cb_switch2.isChecked());
					  cb_switch2.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {  
				                if( arg1 ){  
				                	toggbtn_switch2.setEnabled(true);
				                	item.setIsportselect2(true);
				                	item.setPort2("01");
				                	item.setOpen2(toggbtn_switch2.isChecked());
				                }else{
				                    //当没有选中设备,就取消开启设备
				                	item.setPort2("01");
				                    //设备开关不可用
				                    toggbtn_switch2.setEnabled(false);
				                    item.setIsportselect2(false);
				                } 
				            }  
				        });
					  //设备开关的选中与取消
					  toggbtn_switch2.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton arg0,
									boolean arg1) {
								if (arg1) {
									item.setPort2("01");
									item.setOpen2(true);
								} else {
									item.setPort2("01");
									item.setOpen2(false);
								}
							}
						});
					  
					  // The third toggle also starts enabled or disabled from its box's default
					  // state, until the restore below sets that box.
					  toggbtn_switch3.setEnabled(cb_switch3.isChecked());
					  cb_switch3.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {  
				                if( arg1 ){  
				                	toggbtn_switch3.setEnabled(true);
				                	item.setIsportselect3(true);
				                	item.setPort3("02");
				                	item.setOpen3(toggbtn_switch3.isChecked());
				                }else{
				                    //当没有选中设备,就取消开启设备
				                	item.setPort3("02");
				                    //设备开关不可用
				                    toggbtn_switch3.setEnabled(false);
				                    item.setIsportselect3(false);
				                } 
				            }  
				        });
					  //设备开关的选中与取消
					  toggbtn_switch3.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton arg0,
									boolean arg1) {
								if (arg1) {
									item.setPort3("02");
									item.setOpen3(true);
								} else {
									item.setPort3("02");
									item.setOpen3(false);
								}
							}
						});
	
					  //判断第一个开关条件
				        if(item.isIsportselect()){  
				            if(item.isOpen()){
				            	item.setOpen(true);
				                toggbtn_switch.setChecked(true);  
				            }else{
				            	item.setOpen(false);
				                toggbtn_switch.setChecked(false);  
				            }
			            	cb_switch.setChecked(true);
				        }else{  
				        	cb_switch.setChecked(false);  
				        }  
				        //判断第二个开关条件
				        if(item.isIsportselect2()){  
				            if(item.isOpen2()){
				            	item.setOpen2(true);
				                toggbtn_switch2.setChecked(true);  
				            }else{
				            	item.setOpen2(false);
				                toggbtn_switch2.setChecked(false);  
				            }
			            	cb_switch2.setChecked(true);
				        }else{  
				        	cb_switch2.setChecked(false);  
				        }  
				        //判断第三个开关条件
				        if(item.isIsportselect3()){  
				            // Example: with isportselect3 true and isOpen3 false, toggle3 is
				            // unchecked first. Then cb_switch3 is checked; if it was unchecked,
				            // its listener enables toggle3 and sets isportselect3 true, port3 "02"
				            // and open3 false.
				            if(item.isOpen3()){
				            	item.setOpen3(true);
				                toggbtn_switch3.setChecked(true);  
				            }else{
				            	item.setOpen3(false);
				                toggbtn_switch3.setChecked(false);  
				            }
			            	cb_switch3.setChecked(true);
				        }else{  
				        	cb_switch3.setChecked(false);  
				        }  
				}
			}else if (item.getType().equals("01")||item.getType().equals("02")||item.getType().equals("07")||item.getType().equals("08")) {
				// These types use one toggle whatever their port count, with no port boxes.
				toggbtn_switch.setVisibility(View.VISIBLE);
				cb_switch.setVisibility(View.GONE);
				toggbtn_switch2.setVisibility(View.GONE);
				cb_switch2.setVisibility(View.GONE);
				toggbtn_switch3.setVisibility(View.GONE);
				cb_switch3.setVisibility(View.GONE);
				// The one-port types "01", "02", "07" and "08" also count as selected, but their toggle never sets a port.
				item.setIsportselect(true);
				// Unlike the other branch, this listener writes only the open state and leaves the
				// port fields as they were.
				toggbtn_switch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean arg1) {
						if (arg1) {
							item.setOpen(true);
						} else {
							item.setOpen(false);
						}
					}
				});
				if (item.isOpen()) {
					item.setOpen(true);
					toggbtn_switch.setChecked(true);
				} else {
					item.setOpen(false);
					toggbtn_switch.setChecked(false);
				}
			}
			// getPicture is used as an index into Constant.icons, so it must lie within that
			// array.
			img_device_icon.setBackgroundResource(Constant.icons[item.getPicture()]);
			tv_device_name.setText(item.getName());

			// Keeps isSelected and data2 in step. The contains checks keep each bean in data2 once
			// (by equals) and make unchecking a no-op when the bean is absent.
			cb_device_ischeck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {//选中设备的处理
						isSelected.put(position, true);
							if (!data2.contains(getItem(position)))
								data2.add((DeviceBean) getItem(position));
					} else {//非选中设备的处理
						isSelected.put(position, false);
							if (data2.contains(getItem(position)))
								data2.remove(getItem(position));
					}
				}
			});
		}

		// This runs even when item is null. Because it comes after the listener is bound, a true
		// value fires the listener, which adds the bean to data2; this is how setIsSelected
		// reaches data2.
		cb_device_ischeck.setChecked(isSelected.get(position));
		return convertView;
	}

	/**
	 * Returns the live list of picked beans, not a copy, so later checks and unchecks change what
	 * the caller holds.
	 */
	public ArrayList<DeviceBean> getData(){
        return data2;
    }
}
