/*
 * Runs one shared client session. start opens a UDP socket whose thread passes each datagram to
 * handle, and login opens a cloud TCP session whose thread passes each line to handle. Connect and
 * pipe requests register a RequestTimer under an id before sending; handle routes the matching
 * reply to answer, which cancels the timer and runs the callback on the main thread. Devices are
 * shared by MAC through DeviceRegistry, and every write to udp, cloud, cloudOut and loggedIn holds
 * the instance lock.
 */
package io.xlink.wifi.sdk;

import android.content.Context;
import android.util.SparseArray;

import io.xlink.wifi.sdk.callback.DeviceCallback;
import io.xlink.wifi.sdk.callback.DeviceStatusCallback;
import io.xlink.wifi.sdk.callback.ListenerDispatcher;
import io.xlink.wifi.sdk.config.NetConfig;
import io.xlink.wifi.sdk.listener.ConnectDeviceListener;
import io.xlink.wifi.sdk.listener.ScanDeviceListener;
import io.xlink.wifi.sdk.listener.SendPipeListener;
import io.xlink.wifi.sdk.listener.XlinkNetListener;
import io.xlink.wifi.sdk.registry.DataPointRegistry;
import io.xlink.wifi.sdk.registry.DeviceRegistry;
import io.xlink.wifi.sdk.request.Request;
import io.xlink.wifi.sdk.request.RequestTimer;
import io.xlink.wifi.sdk.request.Response;
import io.xlink.wifi.sdk.util.Executor;
import io.xlink.wifi.sdk.util.Log2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * XLink client: finds devices on the LAN over UDP (SCAN / DEVICE), connects to them with their
 * password (CONNECT / CONNECTED) and exchanges pipe data (PIPE / ACK), either directly or relayed
 * by the cloud after LOGIN on its TCP port. One text message per datagram or TCP line.
 */
public class XlinkAgent {
	private static final String TAG = "XlinkAgent";
	/** seconds a device has to answer */
	private static final int CONNECT_TIMEOUT = 5;
	private static final int PIPE_TIMEOUT = 5;

	private static XlinkAgent instance;
	/**
	 * Non-null from a successful start until stop; calls made while it is null return -1, or -3
	 * for sendPipeData.
	 */
	private DatagramSocket udp;
	private Socket cloud;
	private PrintWriter cloudOut;
	/**
	 * True only after a LOGIN reply with code 0, and it stays so until closeCloud runs or the
	 * current session drops.
	 */
	private boolean loggedIn;
	private int nextId = 1;

	/** Makes the one agent; it keeps nothing of the context. */
	public static void init(Context context) {
		getInstance();
	}

	public static synchronized XlinkAgent getInstance() {
		if (instance == null) {
			instance = new XlinkAgent();
		}
		return instance;
	}

	/** Registers a product's data points ({"key":n,"type":t} entries). */
	public static void setDataTemplate(String productId, String template) {
		// A parse error is logged, but the points read before it are still registered; if a key
		// repeats, the later entry is kept.
		SparseArray<DataPoint> points = new SparseArray<DataPoint>();
		try {
			JSONArray array = new JSONArray(template);
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				points.put(item.getInt("key"), new DataPoint(item.getInt("key"), item.getString("type")));
			}
		} catch (Exception e) {
			Log2.log(TAG, "bad data template: " + e);
		}
		DataPointRegistry.putDataPoints(productId, points);
	}

	public void addXlinkListener(XlinkNetListener listener) {
		ListenerDispatcher.addListener(String.valueOf(System.identityHashCode(listener)), listener);
	}

	/** 0 started, -7 already started, -1 the local socket could not be opened. */
	public synchronized int start() {
		if (udp != null) {
			return -7;
		}
		try {
			udp = new DatagramSocket();
		} catch (Exception e) {
			return -1;
		}
		// The thread keeps its own socket, so a stop followed by a new start never hands it the
		// newer socket.
		final DatagramSocket socket = udp;
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buf = new byte[65536];
				while (!socket.isClosed()) {
					DatagramPacket packet = new DatagramPacket(buf, buf.length);
					try {
						socket.receive(packet);
					} catch (Exception e) {
						// stop closes the socket, which makes receive throw and ends this thread.
						break;
					}
					handle(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim(),
							packet.getAddress(), packet.getPort());
				}
			}
		}, "xlink-udp").start();
		ListenerDispatcher.notifyNetEvent(1, 0);
		return 0;
	}

	public synchronized void stop() {
		if (udp != null) {
			udp.close();
			udp = null;
		}
		closeCloud();
		// sendPipeData refuses unconnected devices until they connect again.
		for (XDevice device : DeviceRegistry.listDevices()) {
			device.setConnectState(XDevice.NOT_CONNECTED);
		}
	}

	public int scanDeviceByProductId(String productId, ScanDeviceListener listener) {
		if (udp == null) {
			return -1;
		}
		ListenerDispatcher.setScanListener(listener);
		try {
			sendUdp("SCAN " + productId, InetAddress.getByName(NetConfig.broadcastAddress), NetConfig.localPort);
		} catch (Exception e) {
			return -2;
		}
		return 0;
	}

	public void initDevice(XDevice device) {
		if (DeviceRegistry.getDeviceByMac(device.getMacAddress()) == null) {
			DeviceRegistry.addDevice(device);
		}
	}

	/** Opens a TCP session with the cloud; the result arrives as onLogin. */
	public int login(final int appId, final String authKey) {
		if (udp == null) {
			return -1;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				Socket socket;
				BufferedReader in;
				try {
					// Drops any earlier session first, which also clears loggedIn until the new
					// LOGIN reply arrives.
					closeCloud();
					socket = new Socket(NetConfig.host, NetConfig.primaryPort);
					in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
					synchronized (XlinkAgent.this) {
						cloud = socket;
						// Autoflush sends each println at once; the writer is set under the lock
						// because sendCloud reads it there.
						cloudOut = new PrintWriter(socket.getOutputStream(), true);
						cloudOut.println("LOGIN " + appId + " " + authKey);
					}
				} catch (Exception e) {
					// A failure to connect is reported as the same event kind, 5, that a LOGIN
					// reply raises.
					ListenerDispatcher.notifyNetEvent(5, -1);
					return;
				}
				try {
					String line;
					while ((line = in.readLine()) != null) {
						handle(line.trim(), null, 0);
					}
				} catch (Exception e) {
					// the link dropped
				}
				boolean wasLoggedIn;
				synchronized (XlinkAgent.this) {
					// State is torn down only if it still belongs to this socket, so an old
					// session's thread cannot clear a newer login or state that stop has already
					// cleared.
					wasLoggedIn = loggedIn && cloud == socket;
					if (cloud == socket) {
						loggedIn = false;
						cloud = null;
						cloudOut = null;
					}
				}
				// Event 6 is raised only for a current session that had logged in, so stop or a
				// new login reports no drop.
				if (wasLoggedIn) {
					ListenerDispatcher.notifyNetEvent(6, -1);
				}
			}
		}, "xlink-cloud").start();
		return 0;
	}

	public synchronized boolean isConnectedLocal() {
		return udp != null;
	}

	public synchronized boolean isConnectedOuterNet() {
		return loggedIn;
	}

	/** Connects on the LAN when the device's address is known, else through the cloud. */
	public int connectDevice(XDevice given, String auth, final ConnectDeviceListener listener) {
		if (udp == null) {
			return -1;
		}
		initDevice(given);
		final XDevice device = DeviceRegistry.getDeviceByMac(given.getMacAddress());
		// A device has an address once a DEVICE answer has located it; otherwise the CONNECT must
		// go through the cloud.
		final boolean local = device.getAddress() != null;
		if (!local && !isConnectedOuterNet()) {
			// With neither path open, the listener still gets 111 on the main thread, and the call
			// returns 0.
			Executor.execute(new Runnable() {
				@Override
				public void run() {
					listener.onConnectDevice(device, 111);
				}
			});
			return 0;
		}
		RequestTimer timer = new RequestTimer(new Request("connect:" + device.getMacAddress(), device),
				new DeviceStatusCallback() {
					@Override
					public void onResult(XDevice result, int code) {
						// A -100 timeout is reported as 200. On 0 the state follows the path used,
						// e.g. a scanned device becomes CONNECTED_LOCAL with code 0, and a cloud
						// one becomes CONNECTED_CLOUD with code 1.
						if (code == -100) {
							code = 200;
						} else if (code == 0) {
							result.setConnectState(local ? XDevice.CONNECTED_LOCAL : XDevice.CONNECTED_CLOUD);
							code = local ? 0 : 1;
						}
						listener.onConnectDevice(result, code);
					}
				}, CONNECT_TIMEOUT);
		// The timer is registered and scheduled before sending, so a fast CONNECTED reply finds
		// it.
		Response.register("connect:" + device.getMacAddress(), timer);
		timer.schedule();
		String message = "CONNECT " + device.getMacAddress() + " " + auth;
		if (!(local ? sendUdp(message, device.getAddress(), device.getPort()) : sendCloud(message))) {
			return -2;
		}
		return 0;
	}

	/** Sends bytes to a connected device; the ack (0, 5) or a timeout (-100) reaches the listener. */
	public int sendPipeData(XDevice device, byte[] data, final SendPipeListener listener) {
		XDevice known = DeviceRegistry.getDeviceByMac(device.getMacAddress());
		// -3 covers an agent that is not started, a MAC missing from the registry, and a device
		// that never connected or has since dropped.
		if (udp == null || known == null || known.getDevcieConnectStates() == XDevice.NOT_CONNECTED) {
			return -3;
		}
		String id;
		synchronized (this) {
			id = String.valueOf(nextId++);
		}
		RequestTimer timer = new RequestTimer(new Request(id, known), new DeviceCallback() {
			@Override
			public void onResult(XDevice result, int code) {
				if (listener != null) {
					listener.onSendLocalPipeData(result, code);
				}
			}
		}, PIPE_TIMEOUT);
		Response.register(id, timer);
		timer.schedule();
		StringBuilder hex = new StringBuilder();
		for (byte b : data) {
			// Masking gives each byte two hex digits, e.g. {0x0A, -1} becomes 0AFF.
			hex.append(String.format("%02X", b & 0xFF));
		}
		String message = "PIPE " + known.getMacAddress() + " " + id + " " + hex;
		// LAN devices get UDP at their last located address, and cloud devices go through the TCP
		// session.
		boolean sent = known.getDevcieConnectStates() == XDevice.CONNECTED_LOCAL
				? sendUdp(message, known.getAddress(), known.getPort()) : sendCloud(message);
		if (!sent) {
			timer.cancel();
			return -2;
		}
		// Ids start at 1, so the returned id stays apart from the negative error codes.
		return Integer.parseInt(id);
	}

	/** One message from a device (address known) or from the cloud (address null). */
	private void handle(String line, InetAddress from, int port) {
		// Fields are split on single spaces; a missing field or a bad number throws, and the
		// message is only logged.
		String[] f = line.split(" ");
		try {
			// DEVICE pid mac init is accepted only from UDP, because the sender's address becomes
			// the device's location. A new MAC is registered, a known one is relocated, and the
			// scan is reported either way.
			if (f[0].equals("DEVICE") && from != null) {
				XDevice device = DeviceRegistry.getDeviceByMac(f[2]);
				if (device == null) {
					device = new XDevice(f[1], f[2], from, port, "1".equals(f[3]));
					DeviceRegistry.addDevice(device);
				} else {
					device.located(from, port, "1".equals(f[3]));
				}
				ListenerDispatcher.notifyDeviceScanned(device);
			} else if (f[0].equals("LOGIN")) {
				int code = Integer.parseInt(f[1]);
				synchronized (this) {
					loggedIn = code == 0;
				}
				ListenerDispatcher.notifyNetEvent(5, code);
			} else if (f[0].equals("CONNECTED")) {
				XDevice device = DeviceRegistry.getDeviceByMac(f[1]);
				if (device != null && Integer.parseInt(f[2]) == 0 && !device.isInit()) {
					device.setInit(true);
				}
				answer("connect:" + f[1], Integer.parseInt(f[2]));
			} else if (f[0].equals("ACK")) {
				answer(f[1], Integer.parseInt(f[2]));
			} else if (f[0].equals("PIPE")) {
				XDevice device = DeviceRegistry.getDeviceByMac(f[1]);
				if (device != null) {
					// Hex pairs become bytes, e.g. 0AFF gives {10, -1}; an odd trailing digit is
					// dropped.
					byte[] data = new byte[f[3].length() / 2];
					for (int i = 0; i < data.length; i++) {
						data[i] = (byte) Integer.parseInt(f[3].substring(2 * i, 2 * i + 2), 16);
					}
					ListenerDispatcher.notifyPipeData(true, device, data);
				}
			} else if (f[0].equals("OFFLINE")) {
				XDevice device = DeviceRegistry.getDeviceByMac(f[1]);
				if (device != null) {
					device.setConnectState(XDevice.NOT_CONNECTED);
					ListenerDispatcher.notifyDeviceStateChanged(0, device);
				}
			}
		} catch (RuntimeException e) {
			Log2.log(TAG, "bad message: " + line);
		}
	}

	private void answer(String requestId, int code) {
		final RequestTimer timer = Response.lookup(requestId);
		if (timer == null) {
			return;
		}
		timer.cancel();
		final Response response = Response.create(code);
		response.device = timer.getDevice();
		// The callback runs on the main thread, not on the socket thread that received the reply.
		Executor.execute(new Runnable() {
			@Override
			public void run() {
				timer.getCallback().onResponse(response);
			}
		});
	}

	private boolean sendUdp(String message, InetAddress address, int port) {
		DatagramSocket socket;
		synchronized (this) {
			// The socket is read under the lock but used outside it, so a concurrent stop makes
			// send throw, and this then returns false.
			socket = udp;
		}
		if (socket == null) {
			return false;
		}
		byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
		try {
			socket.send(new DatagramPacket(bytes, bytes.length, address, port));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private synchronized boolean sendCloud(String message) {
		if (cloudOut == null) {
			return false;
		}
		cloudOut.println(message);
		// PrintWriter hides IOExceptions; checkError flushes and reports whether any write failed.
		return !cloudOut.checkError();
	}

	private synchronized void closeCloud() {
		loggedIn = false;
		if (cloud != null) {
			try {
				cloud.close();
			} catch (Exception e) {
				// already closed
			}
			cloud = null;
			cloudOut = null;
		}
	}
}
