/*
 * Exercises scenes against the StandIns hub started in local mode: the scene tab's list, running
 * and deleting a scene, all-on and all-off, AddSceneActivity for new and viewed scenes, and
 * binding scenes to the scene panel's keys. Child screens are built from the intents the parent
 * launched for a result, and their results are fed back with receiveResult, so each test follows
 * request, build, act, return in that order. Assertions read the hub's scenes, device states and
 * key bindings after waiting for them with idleUntil.
 */
package com.example.tophome_android.activity;

import static com.example.tophome_android.StandIns.hub;
import static com.example.tophome_android.StandIns.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.example.tophome_android.R;
import com.example.tophome_android.StandIns;
import com.example.tophome_android.base.myApplication;
import com.example.tophome_android.bean.SceneBean;
import com.example.tophome_android.util.BaseUtil;
import com.example.tophome_android.util.Constant;

import host.Hub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Consumer;

/** Scene panels, the scene tab, creating and editing scenes. */
@RunWith(RobolectricTestRunner.class)
public class ScenesTest {
	/**
	 * LAMP, PANEL and STRIP are the MACs of the device tab's 客厅灯, 卧室开关 and 排插 rows, used for
	 * hub.device() lookups and in expected scene records.
	 */
	private static final String LAMP = "5CCF7F0A0B02";
	private static final String PANEL = "5CCF7F0A0B03";
	private static final String SCENE_PANEL = "5CCF7F0A0B04";
	private static final String STRIP = "5CCF7F0A0B05";

	@Before
	public void setUp() throws Exception {
		StandIns.startLocal();
	}

	@After
	public void tearDown() {
		StandIns.stop();
	}

	/** MainActivity on the device tab until its list is loaded, then on the scene tab. */
	private static ListView sceneTab(int rows) {
		// Builds MainActivity with conntype 1 and waits until its device list holds more than the
		// header entry before checking radio_button1 for the scene tab.
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(myApplication.getIns(), MainActivity.class).putExtra("conntype", 1)).setup().get();
		ListView devices = main.findViewById(R.id.devicelist);
		idleUntil(() -> devices.getAdapter().getCount() > 1);
		((RadioButton) main.findViewById(R.id.radio_button1)).setChecked(true);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = main.findViewById(R.id.scene_adddevicelist);
		// Waits for exactly rows entries, so rows 0 covers a hub with no scenes; this list has no
		// header, so its rows start at child 0.
		idleUntil(() -> list.getAdapter().getCount() == rows);
		shadowOf(list).populateItems();
		return list;
	}

	private static String name(View row) {
		return ((TextView) row.findViewById(R.id.list_device_name)).getText().toString();
	}

	@Test
	public void sceneTabListsTheHubsScenesOrSaysThereAreNone() {
		ListView list = sceneTab(2);
		assertEquals("回家", name(list.getChildAt(0)));
		assertEquals("晚上", name(list.getChildAt(1)));
		assertEquals(Constant.sceneicons[1],
				shadowOf(list.getChildAt(1).findViewById(R.id.list_device_icon).getBackground()).getCreatedFromResId());
		// With the hub's scenes cleared, a newly built scene tab lists none and shows the
		// no-scenes toast.
		hub.scenes.clear();
		sceneTab(0);
		assertEquals("暂无情景！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void runningASceneSwitchesItsDevicesOnTheHub() {
		ListView list = sceneTab(2);
		((ViewGroup) list.getChildAt(0)).getChildAt(1).performClick();
		// Child 1 of the first scene row runs that scene; the lamp's channel 0 turning E4 on the
		// hub shows it took effect.
		idleUntil(() -> "E4".equals(hub.device(LAMP).states[0]));
	}

	@Test
	public void deletingASceneRemovesItFromTheHub() {
		ListView list = sceneTab(2);
		// Deleting row 1 removes scene 02 from the hub and leaves one adapter entry.
		list.getChildAt(1).findViewById(R.id.scenelist_del).performClick();
		idleUntil(() -> hub.scene("02") == null);
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void allOnAndAllOffReachEveryChannel() {
		ListView list = sceneTab(2);
		// The all-on and all-off buttons sit in the list's parent view; after all-on the wait is
		// on channel 1 of device 5CCF7F0A0B07, then every channel of every hub device must read
		// E4, with the device name as the failure message.
		View tab = (View) list.getParent();
		tab.findViewById(R.id.btn_allopen).performClick();
		idleUntil(() -> "E4".equals(hub.device("5CCF7F0A0B07").states[1]));
		for (Hub.Dev d : hub.devices) {
			for (String state : d.states) {
				assertEquals(d.name, "E4", state);
			}
		}
		// All-off is checked on two channels only, lamp channel 0 and panel channel 1.
		tab.findViewById(R.id.btn_allclose).performClick();
		idleUntil(() -> "00".equals(hub.device(LAMP).states[0]));
		assertEquals("00", hub.device(PANEL).states[1]);
	}

	/**
	 * Takes the next for-result launch, checks its target and builds that screen from its intent;
	 * callers peek the request first because this call consumes it and receiveResult needs it
	 * later.
	 */
	private static <T extends Activity> T forResult(Activity from, Class<T> screen) {
		ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
		assertTrue(next != null);
		assertEquals(screen.getName(), next.intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next.intent).setup().get();
	}

	/** The selection row of a device, by name. */
	private static View deviceRow(ListView list, String name) {
		// Selection rows use device_name rather than list_device_name and have no header, so the
		// search starts at child 0.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.device_name)).getText().toString())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(name);
	}

	/** A new-scene screen with this name, opened once the scene tab has loaded the device lists. */
	private static AddSceneActivity newScene(String name) {
		sceneTab(2);
		// SCENE_TYPE scene_add opens the screen for a new scene, while the view test builds it
		// from an EDIT_SCENE intent.
		AddSceneActivity add = Robolectric.buildActivity(AddSceneActivity.class,
				new Intent(myApplication.getIns(), AddSceneActivity.class).putExtra("SCENE_TYPE", "scene_add")).setup().get();
		((EditText) add.findViewById(R.id.et_secenename)).setText(name);
		return add;
	}

	/** Opens the device selection from the scene screen, lets choose tick rows and returns its result. */
	private static void chooseDevices(AddSceneActivity add, Consumer<ListView> choose) {
		add.findViewById(R.id.scene_adddevice).performClick();
		// The request is peeked before forResult takes it, so the same intent can be handed back
		// with the select screen's result code and data once right is pressed.
		ShadowActivity.IntentForResult request = shadowOf(add).peekNextStartedActivityForResult();
		DeviceselectActivity select = forResult(add, DeviceselectActivity.class);
		ListView devices = select.findViewById(R.id.scene_add_device_list);
		shadowOf(devices).populateItems();
		choose.accept(devices);
		select.findViewById(R.id.right).performClick();
		shadowOf(add).receiveResult(request.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
	}

	/** Ticks a device row and switches it on. */
	private static View checkOn(View row) {
		((CheckBox) row.findViewById(R.id.check_box)).setChecked(true);
		((ToggleButton) row.findViewById(R.id.device_on_off)).setChecked(true);
		return row;
	}

	@Test
	public void aNewSceneWithNameIconTimeAndDevicesArrivesWholeAndIsListed() {
		// Builds scene 起床 with icon radio 3, a 6:00 to 7:00 window with week_six, and three
		// devices, then checks each field the hub stored.
		AddSceneActivity add = newScene("起床");

		add.findViewById(R.id.scene_addicon).performClick();
		ShadowActivity.IntentForResult iconRequest = shadowOf(add).peekNextStartedActivityForResult();
		SceneIconselectActivity icons = forResult(add, SceneIconselectActivity.class);
		((RadioButton) icons.findViewById(R.id.scene_radio3)).setChecked(true);
		shadowOf(add).receiveResult(iconRequest.intent, shadowOf(icons).getResultCode(), shadowOf(icons).getResultIntent());

		add.findViewById(R.id.scene_set_time).performClick();
		ShadowActivity.IntentForResult timeRequest = shadowOf(add).peekNextStartedActivityForResult();
		TimeSettingActivity time = forResult(add, TimeSettingActivity.class);
		DeviceScreensTest.pick(time, R.id.rl_start_time, 24, 6, 0);
		DeviceScreensTest.pick(time, R.id.rl_stop_time, 24, 7, 0);
		time.findViewById(R.id.week_six).performClick();
		time.findViewById(R.id.right).performClick();
		shadowOf(add).receiveResult(timeRequest.intent, shadowOf(time).getResultCode(), shadowOf(time).getResultIntent());

		chooseDevices(add, devices -> {
			checkOn(deviceRow(devices, "客厅灯"));
			View panel = checkOn(deviceRow(devices, "卧室开关"));
			((CheckBox) panel.findViewById(R.id.device_check)).setChecked(true);
			((CheckBox) panel.findViewById(R.id.device2_check)).setChecked(true);
			checkOn(deviceRow(devices, "排插"));
		});

		add.findViewById(R.id.right).performClick();
		idleUntil(add::isFinishing);
		// The hub already holds scenes 01 and 02, so the new one is stored as 03.
		Hub.Scene scene = hub.scene("03");
		assertEquals("起床", scene.name);
		// Icon radio 3 is saved as picture 03.
		assertEquals("03", scene.picture);
		// The time field is the str2HexStr hex of the start and stop strings, followed by 01 and
		// 20.
		assertEquals(BaseUtil.str2HexStr("202612240600") + BaseUtil.str2HexStr("202612240700") + "01" + "20", scene.time);
		// Records join the chosen devices in list order, each MAC followed by 01 or 03 and that
		// many four-character groups: one for the lamp and the strip, three for the panel, whose
		// two extra channel boxes were ticked.
		assertEquals(LAMP + "01" + "00E4" + PANEL + "03" + "00E4" + "0100" + "02E5" + STRIP + "01" + "00E4", scene.records);
		// The new scene appears as the third row of a newly built scene tab.
		assertEquals("起床", name(sceneTab(3).getChildAt(2)));
	}

	@Test
	public void aNewSceneWithoutAnIconIsSavedWithTheFirstIcon() {
		AddSceneActivity add = newScene("回家");
		chooseDevices(add, devices -> checkOn(deviceRow(devices, "客厅灯")));
		add.findViewById(R.id.right).performClick();
		idleUntil(add::isFinishing);
		Hub.Scene scene = hub.scene("03");
		assertEquals("回家", scene.name);
		// With no icon chosen the picture is 00, and the lamp alone gives LAMP + 01 + 00E4.
		assertEquals("00", scene.picture);
		assertEquals(LAMP + "01" + "00E4", scene.records);
	}

	@Test
	public void viewingASceneShowsItAndSavingAnEditReplacesIt() {
		ListView list = sceneTab(2);
		// The next arrow on row 1 launches with an EDIT_SCENE SceneBean numbered 02; the screen
		// built from that intent fills the name later, so the test waits for it.
		list.getChildAt(1).findViewById(R.id.list_scene_next).performClick();
		Intent view = shadowOf((Activity) list.getContext()).getNextStartedActivity();
		assertEquals("02", ((SceneBean) view.getSerializableExtra("EDIT_SCENE")).getNum());
		AddSceneActivity scene = Robolectric.buildActivity(AddSceneActivity.class, view).setup().get();
		EditText name = scene.findViewById(R.id.et_secenename);
		idleUntil(() -> "晚上".equals(name.getText().toString()));
		// The screen shows its view title, the 18:00 start, icon sceneicons[1] and one chosen
		// device, the panel.
		assertEquals("查看情景", ((TextView) scene.findViewById(R.id.title_text)).getText().toString());
		assertTrue(((TextView) scene.findViewById(R.id.start_time)).getText().toString().contains("18:00"));
		assertEquals(Constant.sceneicons[1], shadowOf(scene.findViewById(R.id.scene_icon).getBackground()).getCreatedFromResId());
		ListView devices = scene.findViewById(R.id.selecteddevices_lv);
		assertEquals(1, devices.getAdapter().getCount());
		shadowOf(devices).populateItems();
		assertEquals("卧室开关", ((TextView) devices.getChildAt(0).findViewById(R.id.scene_device_name)).getText().toString());

		// The first press of right turns it into the save button and the second saves; the hub
		// still has two scenes, 02 renamed and its picture still 01.
		scene.findViewById(R.id.right).performClick();
		assertEquals("保存", ((TextView) scene.findViewById(R.id.right)).getText().toString());
		name.setText("夜晚");
		scene.findViewById(R.id.right).performClick();
		idleUntil(scene::isFinishing);
		assertEquals(2, hub.scenes.size());
		assertEquals("夜晚", hub.scene("02").name);
		assertEquals("01", hub.scene("02").picture);
	}

	private static BindScenePanelActivity bindScreen() {
		// Builds the panel screen's intent from the hub's own record of the scene panel; the
		// picture goes in as a String.
		Hub.Dev d = hub.device(SCENE_PANEL);
		Intent intent = new Intent(myApplication.getIns(), BindScenePanelActivity.class).putExtra("device_name", d.name)
				.putExtra("device_mac", d.mac).putExtra("device_type", d.type)
				.putExtra("device_portcount", d.ports).putExtra("device_picture", d.picture + "");
		return Robolectric.buildActivity(BindScenePanelActivity.class, intent).setup().get();
	}

	@Test
	public void thePanelScreenShowsTheHubsKeyBindings() {
		BindScenePanelActivity bind = bindScreen();
		// Once the hub's bindings arrive, keys 1 and 2 show the two scenes and keys 3 and 4 the
		// all-on and all-off names.
		TextView first = bind.findViewById(R.id.btn_num1_name);
		idleUntil(() -> "回家".equals(first.getText().toString()));
		assertEquals("晚上", ((TextView) bind.findViewById(R.id.btn_num2_name)).getText().toString());
		assertEquals("全开", ((TextView) bind.findViewById(R.id.btn_num3_name)).getText().toString());
		assertEquals("全关", ((TextView) bind.findViewById(R.id.btn_num4_name)).getText().toString());
	}

	@Test
	public void bindingASceneToAKeyReachesTheHubAndShowsItsName() {
		// The scene tab is loaded first; key 4 then asks SceneSettingActivity for a choice, with
		// the request peeked so its result can be returned later.
		sceneTab(2);
		BindScenePanelActivity bind = bindScreen();
		bind.findViewById(R.id.btn_num4).performClick();
		ShadowActivity.IntentForResult request = shadowOf(bind).peekNextStartedActivityForResult();
		SceneSettingActivity setting = forResult(bind, SceneSettingActivity.class);
		ListView scenes = setting.findViewById(R.id.lv_settingscenes);
		shadowOf(scenes).populateItems();
		// The setting list offers four entries; picking child 2 binds key 4, index 3 in
		// hub.bindings, to scene 01, whose name 回家 the key then shows.
		assertEquals(4, scenes.getAdapter().getCount());
		scenes.getChildAt(2).findViewById(R.id.list_settingscenes_view).performClick();
		setting.findViewById(R.id.right).performClick();
		idleUntil(() -> "01".equals(hub.bindings.get(SCENE_PANEL)[3]));
		// The result is fed back only once the hub holds the binding, and the key label updates
		// from it.
		shadowOf(bind).receiveResult(request.intent, shadowOf(setting).getResultCode(), shadowOf(setting).getResultIntent());
		assertEquals("回家", ((TextView) bind.findViewById(R.id.btn_num4_name)).getText().toString());
	}
}
