/*
 * Robolectric tests that drive the device screens against a hub that StandIns.startLocal starts
 * before each test and that is stopped after it, so each test begins from the hub's sample state.
 * Screens are built either with the intent extras the device list passes or from the intent the
 * previous screen started. Work answered on other threads is awaited with idleUntil. Results are
 * checked in the hub's stored records (device states, timers, countdown, names and icons) or in
 * list rows after they are populated.
 */
package com.example.tophome_android.activity;

import static com.example.tophome_android.StandIns.hub;
import static com.example.tophome_android.StandIns.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.example.tophome_android.R;
import com.example.tophome_android.StandIns;
import com.example.tophome_android.base.myApplication;

import host.Hub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Learning, device detail, timers, countdown, rename and icon. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {
	private static final String LAMP = "5CCF7F0A0B02";
	private static final String PANEL = "5CCF7F0A0B03";

	@Before
	public void setUp() throws Exception {
		// Each test gets a fresh hub and cloud, with the module linked and MainActivity.conntype
		// set to 1.
		StandIns.startLocal();
	}

	@After
	public void tearDown() {
		StandIns.stop();
	}

	/** A device screen opened with the extras the device list passes. */
	private static <T extends Activity> T open(Class<T> screen, String mac) {
		// The extras come from the hub's own record for the MAC, so the screen starts with the
		// values the hub holds.
		Hub.Dev d = hub.device(mac);
		Intent intent = new Intent(myApplication.getIns(), screen).putExtra("device_name", d.name)
				.putExtra("device_mac", d.mac).putExtra("device_type", d.type)
				.putExtra("device_portcount", d.ports).putExtra("device_picture", d.picture);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static <T extends Activity> T follow(Activity from, Class<T> screen) {
		// Takes the next started intent off the queue and checks its target class before building
		// that screen.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	@Test
	public void learningAddsTheHubsWaitingDeviceAndTheListShowsIt() {
		AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
		add.findViewById(R.id.btn_startlearning).performClick();
		// Waits for the add screen to finish before checking the hub for the learned MAC.
		idleUntil(add::isFinishing);
		assertTrue(hub.device("5CCF7F0A0B06") != null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(myApplication.getIns(), MainActivity.class).putExtra("conntype", 1)).setup().get();
		ListView list = main.findViewById(R.id.devicelist);
		// The adapter holds one leading row besides the seven devices, which is why the name
		// search starts at child 1.
		idleUntil(() -> list.getAdapter().getCount() == 1 + 7);
		shadowOf(list).populateItems();
		boolean shown = false;
		for (int i = 1; i < list.getChildCount(); i++) {
			shown |= "厨房开关".equals(((TextView) list.getChildAt(i).findViewById(R.id.list_device_name)).getText().toString());
		}
		assertTrue(shown);
	}

	@Test
	public void detailShowsTheHubsChannelStates() {
		DeviceDetailActivity detail = open(DeviceDetailActivity.class, PANEL);
		ToggleButton second = detail.findViewById(R.id.device_detail_switch2);
		// States arrive asynchronously; once switch 2 shows on, the reply has been applied, and
		// switches 1 and 3 must be off.
		idleUntil(second::isChecked);
		assertFalse(((ToggleButton) detail.findViewById(R.id.device_detail_switch)).isChecked());
		assertFalse(((ToggleButton) detail.findViewById(R.id.device_detail_switch3)).isChecked());
	}

	@Test
	public void aDetailSwitchChangesTheHubsChannel() {
		DeviceDetailActivity detail = open(DeviceDetailActivity.class, PANEL);
		detail.findViewById(R.id.device_detail_switch3).performClick();
		// states[2] is the third channel; the hub stores its on and off values as E4 and 00, and
		// each click must flip it.
		idleUntil(() -> "E4".equals(hub.device(PANEL).states[2]));
		detail.findViewById(R.id.device_detail_switch3).performClick();
		idleUntil(() -> "00".equals(hub.device(PANEL).states[2]));
	}

	@Test
	public void thePowerOnDefaultReachesTheHub() {
		DeviceDetailActivity detail = open(DeviceDetailActivity.class, LAMP);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.default_lightswitch).getVisibility());
		detail.findViewById(R.id.default_lightswitch).performClick();
		idleUntil(() -> "E4".equals(hub.device(LAMP).defaultState));
	}

	@Test
	public void detailButtonsOpenEditTimersAndCountdown() {
		DeviceDetailActivity detail = open(DeviceDetailActivity.class, PANEL);
		// Each follow consumes one started intent, so the clicks and follows must alternate in
		// this order.
		detail.findViewById(R.id.right).performClick();
		assertEquals(PANEL, follow(detail, EditDeviceInfoActivity.class).getIntent().getStringExtra("device_mac"));
		detail.findViewById(R.id.device_timing).performClick();
		// The panel has three channels, which are passed on as the port count.
		assertEquals(3, follow(detail, DeviceTimingActivity.class).getIntent().getIntExtra("device_portcount", 0));
		detail.findViewById(R.id.device_timedelay).performClick();
		follow(detail, DeviceDelayActivity.class);
	}

	private static ListView timers(DeviceTimingActivity screen, int rows) {
		ListView list = screen.findViewById(R.id.lv_device_timings);
		// Waits for the hub's timers to load: one leading row plus the expected rows.
		idleUntil(() -> list.getAdapter().getCount() == 1 + rows);
		shadowOf(list).populateItems();
		return list;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void timerListShowsTheHubsTimers() {
		ListView list = timers(open(DeviceTimingActivity.class, LAMP), 2);
		// Child 0 is the leading row, so the hub's first timer is child 1.
		View first = list.getChildAt(1);
		assertEquals("开启时间：07:00", text(first, R.id.task_starttime));
		assertEquals("关闭时间：08:00", text(first, R.id.task_stoptime));
		assertEquals("重置周一 周二 周三 周四 周五 ", text(first, R.id.task_repeattime));
		assertEquals("运行中", text(first, R.id.task_isopen));
		View second = list.getChildAt(2);
		assertEquals("重置周六 周日 ", text(second, R.id.task_repeattime));
		assertEquals("暂停中", text(second, R.id.task_isopen));
	}

	@Test
	public void deletingATimerRemovesItFromTheHub() {
		ListView list = timers(open(DeviceTimingActivity.class, LAMP), 2);
		// Deleting row 1 removes that timer on the hub, leaving the one numbered 02.
		list.getChildAt(1).findViewById(R.id.timinglist_del).performClick();
		idleUntil(() -> hub.timers.size() == 1);
		assertEquals("02", hub.timers.get(0).num);
	}

	/** Picks a date and time in the dialog the time field opens. */
	static void pick(TimeSettingActivity screen, int field, int day, int hour, int minute) {
		long now = SystemClock.uptimeMillis();
		// An ACTION_DOWN touch on the field opens the date and time dialog.
		screen.onTouch(screen.findViewById(field), MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// The newest dialog is the one the touch opened; DatePicker months are zero-based, so
		// month 11 appears as 12 in the stored yyyyMMddHHmm strings.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((DatePicker) dialog.findViewById(R.id.datepicker)).updateDate(2026, 11, day);
		TimePicker time = dialog.findViewById(R.id.timepicker);
		time.setCurrentHour(hour);
		time.setCurrentMinute(minute);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void anAddedTimerArrivesWholeWithItsOnOffByte() {
		DeviceTimingActivity list = open(DeviceTimingActivity.class, LAMP);
		list.findViewById(R.id.right).performClick();
		TimeSettingActivity add = follow(list, TimeSettingActivity.class);
		assertEquals("添加", ((TextView) add.findViewById(R.id.right)).getText().toString());
		// Read before any change, so it records what the screen shows at first.
		boolean shownOn = ((ToggleButton) add.findViewById(R.id.timeset_onoff)).isChecked();
		pick(add, R.id.rl_start_time, 20, 7, 5);
		pick(add, R.id.rl_stop_time, 20, 21, 30);
		// Two weekday buttons are picked, and the hub should receive them as mode 41.
		add.findViewById(R.id.week_one).performClick();
		add.findViewById(R.id.week_seven).performClick();
		add.findViewById(R.id.right).performClick();
		idleUntil(add::isFinishing);
		// This is the hub's third timer; the new one gets the next number, 03, after the two
		// existing ones.
		Hub.Timer timer = hub.timers.get(2);
		assertEquals("03", timer.num);
		assertEquals("202612200705", timer.start);
		assertEquals("202612202130", timer.stop);
		// The open flag 01 must agree with the switch as it was shown.
		assertEquals("01", timer.isopen);
		assertTrue("the switch shows what is sent", shownOn);
		assertEquals("41", timer.mode);
		assertEquals("00", timer.port);
	}

	@Test
	public void anEditedTimerReplacesTheOldOne() {
		DeviceTimingActivity list = open(DeviceTimingActivity.class, LAMP);
		ListView rows = timers(list, 2);
		((ViewGroup) rows.getChildAt(1)).getChildAt(1).performClick();
		TimeSettingActivity edit = follow(list, TimeSettingActivity.class);
		assertEquals("保存", ((TextView) edit.findViewById(R.id.right)).getText().toString());
		// One click flips the open flag, which the hub must then hold as 00.
		edit.findViewById(R.id.timeset_onoff).performClick();
		pick(edit, R.id.rl_stop_time, 16, 9, 0);
		edit.findViewById(R.id.right).performClick();
		idleUntil(edit::isFinishing);
		// Editing replaces the timer instead of adding one, so the count stays 2 and the timer
		// keeps number 01, now second in the hub's list.
		assertEquals(2, hub.timers.size());
		Hub.Timer timer = hub.timers.get(1);
		assertEquals("01", timer.num);
		assertEquals("00", timer.isopen);
		assertEquals("202612160700", timer.start);
		assertEquals("202612160900", timer.stop);
		assertEquals("1F", timer.mode);
	}

	@Test
	public void aCountdownArrivesWithItsPortStatesAndSeconds() {
		DeviceDelayActivity delay = open(DeviceDelayActivity.class, LAMP);
		// onValueChange is called directly; 1 minute and 30 seconds must reach the hub as 1 × 60 +
		// 30 = 90 seconds.
		delay.onValueChange((NumberPicker) delay.findViewById(R.id.picker_minute), 0, 1);
		delay.onValueChange((NumberPicker) delay.findViewById(R.id.picker_seconds), 0, 30);
		delay.findViewById(R.id.status_onoff).performClick();
		delay.findViewById(R.id.right).performClick();
		idleUntil(delay::isFinishing);
		assertEquals(LAMP, hub.countdown.device);
		assertEquals("00", hub.countdown.port);
		assertEquals("00", hub.countdown.status);
		assertEquals("01", hub.countdown.isopen);
		assertEquals(90, hub.countdown.seconds);
	}

	@Test
	public void aNewNameAndIconReachTheHub() {
		EditDeviceInfoActivity edit = open(EditDeviceInfoActivity.class, LAMP);
		((EditText) edit.findViewById(R.id.et_devicename)).setText("书房灯");
		edit.findViewById(R.id.rl_btn_selecticon).performClick();
		// The icon picker is opened for a result, so its intent is taken from the for-result
		// queue.
		Intent pickIcon = shadowOf(edit).getNextStartedActivityForResult().intent;
		IconselectActivity icons = Robolectric.buildActivity(IconselectActivity.class, pickIcon).setup().get();
		((RadioButton) icons.findViewById(R.id.radio4)).setChecked(true);
		// Checking a radio button finishes the picker at once, with its choice as the result.
		assertTrue(icons.isFinishing());
		// Robolectric does not deliver results between separately built activities, so the
		// picker's result is handed back to the edit screen here.
		shadowOf(edit).receiveResult(pickIcon, shadowOf(icons).getResultCode(), shadowOf(icons).getResultIntent());
		edit.findViewById(R.id.right).performClick();
		// The confirmation toast appears at once, before the hub has stored the change.
		assertEquals("更改成功", ShadowToast.getTextOfLatestToast());
		idleUntil(() -> "书房灯".equals(hub.device(LAMP).name));
		assertEquals(4, hub.device(LAMP).picture);
		// an icon number past the list shows and keeps the first icon
		hub.device(PANEL).picture = 11;
		EditDeviceInfoActivity panel = open(EditDeviceInfoActivity.class, PANEL);
		((EditText) panel.findViewById(R.id.et_devicename)).setText("主卧开关");
		panel.findViewById(R.id.right).performClick();
		idleUntil(() -> "主卧开关".equals(hub.device(PANEL).name));
		// Saving writes back the shown icon, 0, in place of the out-of-range 11.
		assertEquals(0, hub.device(PANEL).picture);
	}
}
