package com.example.tophome_android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.tophome_android.activity.MainActivity;
import com.example.tophome_android.activity.StartActivity;
import com.example.tophome_android.base.myApplication;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import cloud.Cloud;
import host.Hub;
import io.xlink.wifi.sdk.XlinkAgent;
import io.xlink.wifi.sdk.callback.ListenerDispatcher;
import io.xlink.wifi.sdk.config.NetConfig;
import io.xlink.wifi.sdk.registry.DeviceRegistry;

/** Starts the hub and cloud stand-ins on loopback and points the app at them. */
public final class StandIns {
	/**
	 * the module search address the surefire run gives the native stand-in (WIFICONTROL_SEARCH),
	 * below Linux's ephemeral range so that no socket bound to port 0 can hold it between tests
	 */
	public static final int SEARCH_PORT = 28899;
	public static Hub hub;
	public static Cloud cloud;

	public static void start() throws Exception {
		String state = new String(Files.readAllBytes(Paths.get("stubs/host/hub-sample.txt")), StandardCharsets.UTF_8);
		hub = new Hub(state, SEARCH_PORT, 0, 0);
		cloud = new Cloud(0, 0, hub.xlinkPort());
		NetConfig.host = "127.0.0.1";
		NetConfig.broadcastAddress = "127.0.0.1";
		NetConfig.httpPort = cloud.httpPort();
		NetConfig.primaryPort = cloud.tcpPort();
		NetConfig.localPort = hub.xlinkPort();
		XlinkAgent.getInstance().stop();
		DeviceRegistry.clearDevices();
		ListenerDispatcher.clearListeners();
		XlinkAgent.getInstance().addXlinkListener(myApplication.getIns());
	}

	/** The stand-ins with the hub's module linked, as after a local start. */
	public static void startLocal() throws Exception {
		start();
		linkModule();
		MainActivity.conntype = 1;
	}

	/**
	 * Lets replies still on their way reach the screen first, so that a refresh a test ends on
	 * is answered and leaves no 30 s timer to search in a later test.
	 */
	public static void stop() {
		long settled = System.currentTimeMillis() + 300;
		while (System.currentTimeMillis() < settled) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(10);
		}
		XlinkAgent.getInstance().stop();
		StartActivity.wifiModuleManager.Free();
		StartActivity.numberlist.clear();
		if (hub != null) {
			hub.stop();
		}
		if (cloud != null) {
			cloud.stop();
		}
	}

	/** Adds the hub's module as StartActivity does and makes it the one the screens use. */
	public static void linkModule() {
		final int[] number = { -1 };
		StartActivity.wifiModuleManager.Init();
		StartActivity.initFlag = true;
		StartActivity.wifiModuleManager.SetExecuteResultNotify(result -> {
			if (result.getActName() == 41 && result.getActResult() == 1) {
				number[0] = result.getWifiModule().GetNumber();
			}
		});
		StartActivity.wifiModuleManager.AddModule("127.0.0.1", (char) hub.modulePort(), 3000);
		idleUntil(() -> number[0] >= 0);
		StartActivity.numberlist.clear();
		StartActivity.numberlist.add(number[0]);
	}

	/** Runs the main looper until the condition holds (the stand-ins answer on other threads). */
	public static void idleUntil(BooleanSupplier condition) {
		idleUntil(condition, 10000);
	}

	public static void idleUntil(BooleanSupplier condition, long millis) {
		long deadline = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting");
			}
			sleep(20);
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
