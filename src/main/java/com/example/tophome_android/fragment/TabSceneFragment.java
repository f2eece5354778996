/*
 * Shows the host's list of scenes in a swipeable list and sends scene and switch commands over one
 * of two transports, picked by MainActivity.conntype: a local send to every Wi-Fi module in
 * StartActivity.numberlist, or a pipe send through XlinkAgent via controlDevice. Each command is
 * built as a OneOrder frame and turned into bytes by DataUtil.SendHexData. Replies come back
 * through ModuleCallback instances or mBroadcastReceiver as uppercase hex text. parsedData splits
 * that text, checks its length field and hands it to receiveData, which posts handler messages;
 * message 3 makes setScenesData rebuild the static data list the adapter shows. A refresh first
 * opens a progress dialog and starts a 30-second timer that closes it if no reply does.
 */
package com.example.tophome_android.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.tophome_android.R;
import com.example.tophome_android.activity.AddSceneActivity;
import com.example.tophome_android.activity.MainActivity;
import com.example.tophome_android.activity.StartActivity;
import com.example.tophome_android.adapter.AllSceneAdapter;
import com.example.tophome_android.base.ControlType;
import com.example.tophome_android.base.myApplication;
import com.example.tophome_android.bean.OneOrder;
import com.example.tophome_android.bean.SceneBean;
import com.example.tophome_android.util.BaseUtil;
import com.example.tophome_android.util.DataUtil;
import com.example.tophome_android.util.LogHelper;
import com.example.tophome_android.widget.swipelistview.BaseSwipeListViewListener;
import com.example.tophome_android.widget.swipelistview.SwipeListView;
import com.example.tophome_android.xlink.bean.Device;
import com.example.tophome_android.xlink.manager.UserManage;
import com.example.tophome_android.xlinkutil.XLinkUtils;
import com.velrivik.wificontrol.ModuleCallback;
import com.velrivik.wificontrol.WifiModule;
import com.velrivik.wificontrol.WifiModuleManager;

import io.xlink.wifi.sdk.XDevice;
import io.xlink.wifi.sdk.XlinkAgent;
import io.xlink.wifi.sdk.listener.SendPipeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class TabSceneFragment extends Fragment implements View.OnClickListener,
		AbsListView.OnScrollListener {

    /**
     * Log prefix; some calls append more text to it before logging.
     */
    private static final String Tag = "TabSceneFragment,test===>";
	private AllSceneAdapter adapter;
	private ProgressDialog progress;
	/**
	 * Static, so other classes can read the current scenes; setScenesData and the delete listeners
	 * change it in place and then refresh the adapter built on it.
	 */
	public static List<SceneBean> data;
	private SwipeListView lv_scenelist;
	private ImageButton btn_right;
    private RelativeLayout btn_allopen;
    private RelativeLayout btn_allclose;

	/**
	 * Replaced by each StartTimer call; handler message 5 cancels whichever timer was created
	 * last.
	 */
	private Timer timer;
    /**
     * Optional listener; setScenesData hands it the list after every successful parse.
     */
    private GetDeviceCallback getDeviceCallback;

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registerReceiver call in onActivityCreated, so each view lifetime
		// registers once and unregisters once.
		getActivity().unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A new list on each creation; because the field is static, it replaces the list of any
		// earlier instance.
		data = new ArrayList<SceneBean>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_scene, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        // Snapshot of the current device; controlDevice sends to it and the broadcast receiver
        // matches MAC addresses against it. onResume reads it again.
        device = MainActivity.device;
        btn_allopen = (RelativeLayout) view.findViewById(R.id.btn_allopen);
		btn_allopen.setOnClickListener(this);
        btn_allclose = (RelativeLayout) view.findViewById(R.id.btn_allclose);
		btn_allclose.setOnClickListener(this);

		lv_scenelist = (SwipeListView) view
				.findViewById(R.id.scene_adddevicelist);
		lv_scenelist.setOnScrollListener(this);

		btn_right = (ImageButton)view.findViewById(R.id.right);
		btn_right.setOnClickListener(this);

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int mScreenWidth = dm.widthPixels;

        // Offset is scaled by screen density: at densityDpi 440, px = 100 * 2 = 200, so on a
        // 1080-pixel-wide screen setOffsetLeft gets 880.
        int px = (int) (100 * (dm.densityDpi / 220f));

		lv_scenelist.setOffsetLeft(mScreenWidth - px);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		IntentFilter myIntentFilter = new IntentFilter();
		// These two actions are the only ones mBroadcastReceiver handles.
		myIntentFilter.addAction("recv-pipe");
		myIntentFilter.addAction("offline");
		getActivity().registerReceiver(mBroadcastReceiver, myIntentFilter);

		// Only warns with a toast; loading goes ahead even when the module is disconnected.
		ToConfig();
		// The adapter must exist before the branches below, because they attach the delete and
		// front-click listeners to it.
		adapter = new AllSceneAdapter(getActivity(), data);
		lv_scenelist.setAdapter(adapter);
        if (MainActivity.conntype == ControlType.NOTREMOTECONN) {
            for (int i = 0; i < StartActivity.numberlist.size(); i++) {
                // Each local module gets a callback that posts message 5 to cancel the refresh
                // timer, then normalises the bytes to spaceless uppercase hex before parsing. UI
                // work is left to the handler messages that parsedData leads to.
                WifiModuleManager.getinstance().GetWifiModule(StartActivity.numberlist.get(i))
                        .SetModuleCallback(new ModuleCallback() {
                            @Override
                            public void RcvDataNotify(WifiModule receiver,
                                                      byte[] buffer) {
                                handler.sendEmptyMessage(5);
                                System.out.println("receiver=================>"
                                        + receiver);
                                String data = BaseUtil.byte2HexStr(buffer).replace(" ", "").toUpperCase();
                                LogHelper.i("TabSceneFragment,test===>" + "data==========================" + data);
                                parsedData(data);
                            }
                        });
            }
            // Opens the dialog, starts the timer and sends the query, in that order.
            getAllScene();
            adapter.setDelListener(new AllSceneAdapter.OnBtnClickListener() {
                @Override
                public void onClick(int position) {
                    SceneBean scene = adapter.getItem(position);
                    String content = scene.getNum();
                    // Sends the delete order "0c" with the scene's number, then removes the row at
                    // once without waiting for a reply; message 1 refreshes the list and falls
                    // through to close the dialog.
                    deleteScene("FFFFFFFFFFFF", BaseUtil.getMac(getActivity()).replace(":", ""), "0c", content);
                    data.remove(position);
                    lv_scenelist.closeOpenedItems();
                    handler.sendEmptyMessage(1);
                }
            });
            lv_scenelist
                    .setSwipeListViewListener(new BaseSwipeListViewListener() {
                        @Override
                        public void onClickFrontView(int position) {
                            super.onClickFrontView(position);
                            SceneBean scene = adapter.getItem(position);
                            String content = scene.getNum();
                            // Tapping a row's front view sends order "0b" with that scene's
                            // number.
                            startScene("FFFFFFFFFFFF", BaseUtil.getMac(getActivity()).replace(":", ""),
                                    "0b", content);
                        }
                    });
        } else if (MainActivity.conntype == ControlType.REMOTECONN) {
            // The remote path has no module callbacks; replies arrive through mBroadcastReceiver,
            // and nothing posts message 5, so the timer runs to its end.
            getXlinkAllScene();
            adapter.setDelListener(new AllSceneAdapter.OnBtnClickListener() {
                @Override
                public void onClick(int position) {
                    SceneBean scene = adapter.getItem(position);
                    String content = scene.getNum();
                    deleteXlinkScene("FFFFFFFFFFFF", BaseUtil.getMac(getActivity()).replace(":", ""), "0c", content);
                    data.remove(position);
                    lv_scenelist.closeOpenedItems();
                    handler.sendEmptyMessage(1);
                }
            });
            lv_scenelist
                    .setSwipeListViewListener(new BaseSwipeListViewListener() {
                        @Override
                        public void onClickFrontView(int position) {
                            super.onClickFrontView(position);
                            SceneBean scene = adapter.getItem(position);
                            String content = scene.getNum();
                            startXlinkScene("FFFFFFFFFFFF", BaseUtil.getMac(getActivity()).replace(":", ""),
                                    "0b", content);
                        }
                    });
        }

        // Editing is the same in both modes: it opens AddSceneActivity in edit mode and passes the
        // chosen SceneBean as an extra.
        adapter.setSetListener(new AllSceneAdapter.OnBtnSetClickListener() {

			@Override
			public void onClick(int position) {
				SceneBean scene = adapter.getItem(position);

                Intent intent = new Intent(getActivity(),
                        AddSceneActivity.class);
                intent.putExtra("SCENE_TYPE", "scene_edit");
                intent.putExtra("EDIT_SCENE", scene);
                startActivity(intent);
			}
		});
	}


    /**
     * Builds one frame and sends the same bytes to every module number in
     * StartActivity.numberlist. Any exception ends the loop, and a toast shows which kind of
     * exception it was.
     */
    public void startScene(String des, String devicemac, String orderInstr,
            String content) {
		try {
            OneOrder order = new OneOrder(des, devicemac, orderInstr, content);
            byte[] buffer = DataUtil.SendHexData(order.getFullOrder());
            for (int i = 0; i < StartActivity.numberlist.size(); i++) {
                Log.i("TabSceneFragment,test===>", "SocketConnActivity.modleNumber=="
                        + String.valueOf(StartActivity.numberlist.get(i)));
                StartActivity.wifiModuleManager
                        .GetWifiModule(StartActivity.numberlist.get(i))
                        .SendBytes(buffer, 0, buffer.length);
            }
        } catch (NumberFormatException e) {
            Toast.makeText(getActivity(), "指令发送NumberFormatException",
                    Toast.LENGTH_SHORT).show();
        } catch (NullPointerException e) {
            Toast.makeText(getActivity(), "指令发送NullPointerException",
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "指令发送出现异常", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Remote variant with no try block; a failed send is reported through controlDevice's return
     * code and the pipe listener.
     */
    public void startXlinkScene(String des, String devicemac, String orderInstr,
                                String content) {
        OneOrder order = new OneOrder(des, devicemac, orderInstr, content);
        byte[] buffer = DataUtil.SendHexData(order.getFullOrder());
        controlDevice(buffer);
    }

	/**
	 * Same send pattern as startScene, used by the local delete listener.
	 */
	public void deleteScene(String des, String devicemac, String orderInstr,
			String content) {

		try {
			OneOrder order = new OneOrder(des,devicemac, orderInstr, content);
			byte[] buffer = DataUtil.SendHexData(order.getFullOrder());

            for (int i = 0; i < StartActivity.numberlist.size(); i++) {
                Log.i("TabSceneFragment,test===>", "SocketConnActivity.modleNumber=="
                        + String.valueOf(StartActivity.numberlist.get(i)));
                StartActivity.wifiModuleManager
                        .GetWifiModule(StartActivity.numberlist.get(i))
                        .SendBytes(buffer, 0, buffer.length);
            }
		} catch (NumberFormatException e) {
			Toast.makeText(getActivity(), "指令发送NumberFormatException",
					Toast.LENGTH_SHORT).show();
		} catch (NullPointerException e) {
			Toast.makeText(getActivity(), "指令发送NullPointerException",
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), "指令发送出现异常", Toast.LENGTH_SHORT)
					.show();
		}
	}

    /**
     * Remote counterpart of deleteScene, sent through the pipe.
     */
    public void deleteXlinkScene(String des, String devicemac, String orderInstr,
                                 String content) {
        OneOrder order = new OneOrder(des, devicemac, orderInstr, content);
        byte[] buffer = DataUtil.SendHexData(order.getFullOrder());
        controlDevice(buffer);
    }

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Intents without a "device" extra are ignored, as are those for any device other than
			// the one this fragment controls.
			Device device = (Device) intent.getSerializableExtra("device");
			if (device != null) {
                if (device.getMacAddress().equals(
                        TabSceneFragment.this.device.getMacAddress())) {
					if (action.equals("recv-pipe")) {
						// Normalised to the same spaceless uppercase hex as the local path, so
						// parsedData sees one format.
						String xlinkdata = BaseUtil.byte2HexStr(
								intent.getByteArrayExtra("data")).replace(" ",
								"");
						xlinkdata = xlinkdata.toUpperCase();
						LogHelper.i("xlinkdata=========================="
								+ xlinkdata);
						parsedData(xlinkdata);
					} else if (action.equals("offline")) {
                        // An "offline" broadcast only shows a tip; the list is left as it is.
                        XLinkUtils.shortTips("当前设备已离线。");
					}
				}
			}
		}
	};

	/**
	 * Fixed hex layout: chars 0-3 head, 4-7 length, 8-19 source MAC, 20-31 target MAC, 32-33
	 * order, then content, then a 2-char checksum. A 36-char frame therefore has empty content,
	 * and anything shorter is dropped.
	 */
	private void parsedData(String data) {
		if (BaseUtil.isNull(data) || data.length() < 36) {
			return;
		}
		// Runs after the length check, so an "error" string shorter than 36 chars has already been
		// dropped.
		if (data.startsWith("error")) {
			LogHelper.i(Tag + "test",
					"socket  parse data===========>error");
			return;
		}
		String head = data.substring(0, 4);

		String length = data.substring(4, 8);

		String sourceMac = data.substring(8, 20);
		String taggetMac = data.substring(20, 32);
		String order = data.substring(32, 34);
		String content = data.substring(34, data.length() - 2);
		String cheksum = data
				.substring(data.length() - 2, data.length());
		// getLengthAndChenc takes the target MAC first, then the source MAC; element 0 of its
		// result is the expected length field.
		String[] chend_length = BaseUtil.getLengthAndChenc(taggetMac,
				sourceMac, order, content, true);
        // Compared case-insensitively; a frame whose length field does not match is silently
        // ignored.
        if (length.toUpperCase(Locale.getDefault()).equals(
				chend_length[0].toUpperCase(Locale.getDefault()))) {
			receiveData(content, order);
		}
	}

	/**
	 * The scene query: order "21" with empty content, passed through str2HexStr, sent to every
	 * local module.
	 */
	private void getAllScenes() {
		String des = "FFFFFFFFFFFF";
		String devicemac = BaseUtil.getMac(getActivity()).replace(":", "");
		String orderInstr = "21";
		String content = "";

		try {
			OneOrder order = new OneOrder(des, devicemac, orderInstr,
					BaseUtil.str2HexStr(content));
			byte[] buffer = DataUtil.SendHexData(order.getFullOrder());

            for (int i = 0; i < StartActivity.numberlist.size(); i++) {
                Log.i("TabSceneFragment,test===>", "SocketConnActivity.modleNumber=="
                        + String.valueOf(StartActivity.numberlist.get(i)));
                StartActivity.wifiModuleManager
                        .GetWifiModule(StartActivity.numberlist.get(i))
                        .SendBytes(buffer, 0, buffer.length);
            }
		} catch (NumberFormatException e) {
			Toast.makeText(getActivity(), "指令发送NumberFormatException",
					Toast.LENGTH_SHORT).show();
		} catch (NullPointerException e) {
			Toast.makeText(getActivity(), "指令发送NullPointerException",
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), "指令发送出现异常", Toast.LENGTH_SHORT)
					.show();
		}
	}

    /**
     * Same query frame as getAllScenes, sent once through the pipe.
     */
    private void getXlinkAllScenes() {
        String des = "FFFFFFFFFFFF";
        String devicemac = BaseUtil.getMac(getActivity()).replace(":", "");
        String orderInstr = "21";
        String content = "";

        OneOrder order = new OneOrder(des, devicemac, orderInstr,
                BaseUtil.str2HexStr(content));
        byte[] buffer = DataUtil.SendHexData(order.getFullOrder());
        controlDevice(buffer);
    }


    /**
     * Message 4 is queued before the send, so the dialog opens on the handler's thread while the
     * query goes out.
     */
    public void getAllScene() {
		handler.sendEmptyMessage(4);
		StartTimer();
		getAllScenes();

	}

    public void getXlinkAllScene() {
        handler.sendEmptyMessage(4);
        StartTimer();
        getXlinkAllScenes();
    }

	/**
	 * After 30000 ms the timer thread dismisses the dialog if one exists; a reply posting message
	 * 5 cancels this first.
	 */
	public void StartTimer() {
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (progress != null) {
					progress.dismiss();
				}
			}
		}, 1000 * 30);
	}

	/**
	 * Holds the content of the latest reply for message 3; each new reply overwrites it before the
	 * handler runs.
	 */
	private String ccontent;
	/**
	 * Message codes: 0 refresh list; 1 refresh and fall into 2; 2 close the dialog; 3 parse
	 * ccontent; 4 replace the dialog; 5 cancel the timer; 6 empty the list and tell the user.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				adapter.notifyDataSetChanged();
				break;
			// No break here, so case 1 also runs case 2 and closes the dialog.
			case 1:
				adapter.notifyDataSetChanged();
			case 2:
				if (progress != null) {
					progress.dismiss();
				}
				break;
			case 3:
				setScenesData(ccontent);
				break;
			case 4:
				// Closing any dialog still showing keeps repeated refreshes from stacking dialogs.
				if (progress != null) {
					progress.dismiss();
				}
				progress = ProgressDialog.show(getActivity(), null, "正在刷新...");
				progress.setCanceledOnTouchOutside(true);
				break;
			case 5:
				timer.cancel();
				break;
			case 6:
				data.clear();
				adapter.notifyDataSetChanged();
				Toast.makeText(getActivity(), "暂无情景！", Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				break;
			}
		};
	};

	// 处理接收到的数据（解析协议）
	public void receiveData(String content, String order) {

		LogHelper.i(Tag, "data==content==>>" + content);
		// Every frame that passes the length check closes the dialog, whatever its order code.
		handler.sendEmptyMessage(2);
		ccontent = content;

		/**
		 * 0x21 查询情景模式数据 0x22 情景模式查询数据响应 0x06 按键开关操作
		 * **/
		if ("22".equals(order)) {
			LogHelper.i(Tag, "ORDER_SCENES_RES==" + order);
			// A response with empty content means no scenes: message 6 clears the list; otherwise
			// message 3 parses ccontent.
			if (content.equals("")) {
				handler.sendEmptyMessage(6);
			} else {
				handler.sendEmptyMessage(3);
			}
		} else if ("06".equals(order)) {
			LogHelper.i(Tag, "ORDER_SWITCH==" + order);
		}
	}

	/**
	 * Records sit back to back: 2 chars of scene number, 2 chars of name length l, 2*l chars of
	 * name, 2 chars of picture. The read position is count*2 + str.length(), because str collects
	 * every record minus its number. Example "0103AABBCC05": number "01", l = 3, cc = "03AABBCC05"
	 * (10 chars), next position 12 equals the length, so the loop stops with one record.
	 */
	public List<SceneBean> setScenesData(String content) {
		data.clear();
		String str = "";
		List<String> list = new ArrayList<String>();
		List<String> num = new ArrayList<String>();
		String temp = content.length() >= 2 ? content.substring(0 + str.length(),
				0 + 2 + str.length()) : null;

		int count = 0;
		while (temp != null && ((count * 2 + str.length()) < content.length())) {

			// Stops when there is no room for both the number and the length byte.
			if (count * 2 + 2 + str.length() + 2 > content.length()) {
				break;
			}
			temp = content.substring(count * 2 + str.length(),
					count * 2 + 2 + str.length());
			String length = content.substring(count * 2 + 2 + str.length(),
					count * 2 + 2 + str.length() + 2);
			int l = Integer.parseInt(length, 16);
			// A record cut short stops the parse; records read before it are kept.
			if (count * 2 + 2 + l * 2 + 4 + str.length() > content.length()) {
				break;
			}
			String cc = content.substring(count * 2 + 2 + str.length(),
					count * 2 + 2 + l * 2 + 4 + str.length());

			str = str + cc;

			num.add(temp);

			list.add(cc);
			count++;

		}
		for (int i = 0; i < list.size(); i++) {
			String s = list.get(i);
			String scenenum = num.get(i);
			String scenenamelength = s.substring(0, 2);
			int scenenamelengths = Integer.parseInt(scenenamelength, 16);
			// Name hex starts after the 2-char length byte and is 2*l chars long; the picture is
			// always the record's last 2 chars.
			String scenename = s.substring(2, 2 + scenenamelengths * 2);
			String scenepicture = s.substring(s.length() - 2, s.length());
			SceneBean bean = new SceneBean();
			bean.setNum(scenenum);
			bean.setNamelength(scenenamelength);
			bean.setName(BaseUtil.hexStr2Str(scenename));
			bean.setPicture(scenepicture);
			data.add(bean);
		}
		// Refreshes the adapter and passes the same list instance to the callback.
		adapter.notifyDataSetChanged();
        if (getDeviceCallback != null) {
            getDeviceCallback.getDataOver(data);
        }
		return data;
	}

	/**
	 * Checks only the last module number in the list, and only in local mode.
	 */
	private void ToConfig() {
        if (MainActivity.conntype == ControlType.NOTREMOTECONN) {
            if (StartActivity.numberlist.size() > 0) {
                int i = StartActivity.numberlist.size() - 1;
                int number = StartActivity.numberlist.get(i);
                if (!WifiModuleManager.getinstance().GetWifiModule(number)
                        .ConnectOrNot()) {
                    Toast.makeText(getActivity(), "已于主机断开连接，请重新连接",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
	}

	@Override
	public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right:
                // With 16 or more scenes already listed, the add screen is not opened.
                if (data.size() > 15) {
                    Toast.makeText(getActivity(), "最多只能创建16个情景", Toast.LENGTH_SHORT)
                            .show();
                    break;
                }

                Intent intent = new Intent(getActivity(), AddSceneActivity.class);
                intent.putExtra("SCENE_TYPE", "scene_add");
                startActivity(intent);
                break;
            case R.id.btn_allopen:
                // If conntype is neither value, all-on and all-off do nothing.
                if (MainActivity.conntype == ControlType.NOTREMOTECONN) {
                    openAll();
                } else if (MainActivity.conntype == ControlType.REMOTECONN) {
                    openXlinkAll();
                }
                break;

            case R.id.btn_allclose:
                if (MainActivity.conntype == ControlType.NOTREMOTECONN) {
                    closeAll();
                } else if (MainActivity.conntype == ControlType.REMOTECONN) {
                    closeXlinkAll();
                }
                break;
            default:
                break;
        }
	}

    /**
     * Order "06" with a fixed payload, sent to every local module; closeAll differs only in its
     * payload.
     */
    public void openAll() {
        try {
            OneOrder order = new OneOrder("FFFFFFFFFFFF",
                    BaseUtil.getMac(getActivity()).replace(":", ""), "06",
                    "FFE4");
            byte[] buffer = DataUtil.SendHexData(order.getFullOrder());

            for (int i = 0; i < StartActivity.numberlist.size(); i++) {
                Log.i("TabSceneFragment,test===>", "SocketConnActivity.modleNumber=="
                        + String.valueOf(StartActivity.numberlist.get(i)));
                StartActivity.wifiModuleManager
                        .GetWifiModule(StartActivity.numberlist.get(i))
                        .SendBytes(buffer, 0, buffer.length);
            }
        } catch (NumberFormatException e) {
            Toast.makeText(getActivity(), "指令发送NumberFormatException",
                    Toast.LENGTH_SHORT).show();
        } catch (NullPointerException e) {
            Toast.makeText(getActivity(), "指令发送NullPointerException",
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "指令发送出现异常", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same frame as openAll, sent through the pipe.
     */
    public void openXlinkAll() {
        OneOrder order = new OneOrder("FFFFFFFFFFFF",
                BaseUtil.getMac(getActivity()).replace(":", ""), "06",
                "FFE4");
        byte[] buffer = DataUtil.SendHexData(order.getFullOrder());
        controlDevice(buffer);
    }

	/**
	 * Same send and error handling as openAll, with payload "FF00".
	 */
	public void closeAll() {

		try {
			OneOrder order = new OneOrder("FFFFFFFFFFFF",
					BaseUtil.getMac(getActivity()).replace(":", ""), "06",
					"FF00");
			byte[] buffer = DataUtil.SendHexData(order.getFullOrder());

            for (int i = 0; i < StartActivity.numberlist.size(); i++) {
                Log.i("TabSceneFragment,test===>", "SocketConnActivity.modleNumber=="
                        + String.valueOf(StartActivity.numberlist.get(i)));
                StartActivity.wifiModuleManager
                        .GetWifiModule(StartActivity.numberlist.get(i))
                        .SendBytes(buffer, 0, buffer.length);
            }
		} catch (NumberFormatException e) {
			Toast.makeText(getActivity(), "指令发送NumberFormatException",
					Toast.LENGTH_SHORT).show();
		} catch (NullPointerException e) {
			Toast.makeText(getActivity(), "指令发送NullPointerException",
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), "指令发送出现异常", Toast.LENGTH_SHORT)
					.show();
		}
	}

    /**
     * Same frame as closeAll, sent through the pipe.
     */
    public void closeXlinkAll() {
        OneOrder order = new OneOrder("FFFFFFFFFFFF",
                BaseUtil.getMac(getActivity()).replace(":", ""), "06",
                "FF00");
        byte[] buffer = DataUtil.SendHexData(order.getFullOrder());
        controlDevice(buffer);
    }


    /**
     * Lets another component get the parsed scene list each time setScenesData finishes.
     */
    public interface GetDeviceCallback {
        void getDataOver(List<SceneBean> data);
    }

    public void setGetDeviceCallback(GetDeviceCallback callback) {
        this.getDeviceCallback = callback;
    }

	@Override
	public void onResume() {
		super.onResume();
        // Reads the device again so the pipe target and the receiver's MAC filter follow
        // MainActivity's current selection.
        device = MainActivity.device;
        if (MainActivity.conntype == ControlType.NOTREMOTECONN) {
            System.out.println(StartActivity.numberlist);
            // Sets new callbacks on every module; unlike those set in onActivityCreated, these do
            // not post message 5. On first display both methods run, so the query is sent twice.
            for (int i = 0; i < StartActivity.numberlist.size(); i++) {
                WifiModuleManager.getinstance().GetWifiModule(StartActivity.numberlist.get(i))
                        .SetModuleCallback(new ModuleCallback() {
                            @Override
                            public void RcvDataNotify(WifiModule receiver,
                                                      byte[] buffer) {
                                System.out.println("receiver=================>"
                                        + receiver);
                                String data = BaseUtil.byte2HexStr(buffer).replace(" ", "").toUpperCase();
                                LogHelper.i(Tag + "data==========================" + data);
                                parsedData(data);
                            }
                        });
            }
            LogHelper.i(Tag + "TabSceneFragment,resume==============================>", "data===============>");
            getAllScene();
        } else if (MainActivity.conntype == ControlType.REMOTECONN) {
            getXlinkAllScene();
        }
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Closes any swiped-open row whenever the list reports a scroll.
		lv_scenelist.closeOpenedItems();

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}


    /**
     * Pipe target for controlDevice and the reference MAC for the broadcast filter; it must be set
     * before either is used.
     */
    Device device;

    /**
     * The return value only says whether the send was started, and a negative value is shown in a
     * tip; the delivery result comes later in sendPideListner.
     */
    public void controlDevice(byte[] data) {
        int controlret = XlinkAgent.getInstance().sendPipeData(
                device.getXDevice(), data, sendPideListner);
        if (controlret < 0) {
            XLinkUtils.shortTips("调用发送pipe失败!" + controlret);
        }
    }

    /**
     * err 0 is success and is ignored; -100 shows a timeout tip; 5 removes the device from the
     * account's subscriptions through UserManage and asks the user to subscribe again; other codes
     * are only logged.
     */
    SendPipeListener sendPideListner = new SendPipeListener() {
        @Override
        public void onSendLocalPipeData(XDevice xDevice, int err) {
            if (err != 0) {
                if (err == -100) {
                    XLinkUtils.shortTips("发送命令超时");
                } else if (err == 5) {
                    UserManage.getInstance().removeSubDevice(myApplication.getIns().getAppid(),
                            xDevice.getMacAddress());
                    XLinkUtils.shortTips("控制设备失败,当前帐号未订阅此设备，请重新订阅");
                } else {
                    Log.e(Tag, "pipe设备:" + xDevice.getMacAddress() + " code:" + err);
                }
            }

        }
    };

}
