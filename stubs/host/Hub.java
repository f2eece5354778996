/*
 * Stand-in for the TopHome hub and its Wi-Fi module (a device, not rebuilt): one program keeping
 * the hub's state in memory, loaded from a small text file (hub-sample.txt beside this file).
 * It answers the module search on UDP ("127.0.0.1:<tcp port>,<mac>"), the module's TCP link,
 * the XLink LAN protocol on UDP (SCAN / CONNECT / PIPE, one text line a datagram) and the
 * firmware upload on TCP 10010, and answers every frame command of the app from its state.
 * Frames: FF55 + length(4 hex, low byte first) + target(12) + source(12) + cmd(2) + content + check(2).
 * Run: java host.Hub <state file> [search port] [module tcp port] [xlink udp port]
 */
package host;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class Hub {
	public static final int UPLOAD_PORT = 10010;

	/** A device the hub controls: its channels' states are E4 (on) or 00 (off). */
	public static class Dev {
		public String name, mac, type, defaultState = "00";
		public int ports, picture;
		public String[] states;
	}

	public static class Timer {
		public String device, num, start, stop, isopen, mode, port;
	}

	public static class Scene {
		public String num, name, picture, time = "", records = "";
	}

	public static class Network {
		public String ssid, method, addMethod, password;
	}

	public static class Countdown {
		public String device, port, status, isopen;
		public int seconds;
	}

	private final String initialState;
	public String mac, password, clock, wifi;
	public int hardware;
	public boolean apMode;
	public final List<Dev> devices = new ArrayList<Dev>();
	public final List<Dev> waiting = new ArrayList<Dev>();
	public final List<Timer> timers = new ArrayList<Timer>();
	public final List<Scene> scenes = new ArrayList<Scene>();
	public final List<Network> networks = new ArrayList<Network>();
	public final Map<String, String[]> bindings = new LinkedHashMap<String, String[]>();
	public Countdown countdown;
	public String firmwareInfo;
	public ByteArrayOutputStream firmware = new ByteArrayOutputStream();
	/** every command frame received, in order */
	public final List<String> received = new CopyOnWriteArrayList<String>();

	private final DatagramSocket search;
	private final ServerSocket module;
	private final DatagramSocket xlink;
	private ServerSocket upload;
	private final List<Socket> links = new CopyOnWriteArrayList<Socket>();
	/** module searches answered */
	public volatile int searches;
	private final Set<SocketAddress> sessions = new HashSet<SocketAddress>();
	private volatile boolean running = true;

	public Hub(String state, int searchPort, int modulePort, int xlinkPort) throws Exception {
		initialState = state;
		load(state);
		search = new DatagramSocket(new InetSocketAddress("127.0.0.1", searchPort));
		module = new ServerSocket();
		module.setReuseAddress(true);
		module.bind(new InetSocketAddress("127.0.0.1", modulePort));
		xlink = new DatagramSocket(new InetSocketAddress("127.0.0.1", xlinkPort));
		try {
			upload = new ServerSocket();
			upload.setReuseAddress(true);
			upload.bind(new InetSocketAddress("127.0.0.1", UPLOAD_PORT));
			thread(this::acceptUploads);
		} catch (Exception e) {
			upload = null;
			System.err.println("hub: firmware upload port " + UPLOAD_PORT + " is taken");
		}
		thread(this::answerSearch);
		thread(this::acceptLinks);
		thread(this::answerXlink);
	}

	public int searchPort() {
		return search.getLocalPort();
	}

	public int modulePort() {
		return module.getLocalPort();
	}

	public int xlinkPort() {
		return xlink.getLocalPort();
	}

	public void stop() {
		running = false;
		search.close();
		xlink.close();
		close(module);
		close(upload);
		for (Socket s : links) {
			close(s);
		}
	}

	public int linkCount() {
		return links.size();
	}

	/** Drops every module link, as when the hub's Wi-Fi goes away. */
	public void dropLinks() {
		for (Socket s : links) {
			close(s);
		}
	}

	private static void close(java.io.Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (Exception e) {
			// closed
		}
	}

	private void thread(Runnable r) {
		Thread t = new Thread(r, "hub");
		t.setDaemon(true);
		t.start();
	}

	private synchronized void load(String state) {
		devices.clear();
		waiting.clear();
		timers.clear();
		scenes.clear();
		networks.clear();
		bindings.clear();
		wifi = "";
		password = "";
		apMode = false;
		countdown = null;
		for (String line : state.split("\n")) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\s+", 8);
			switch (f[0]) {
			case "mac": mac = f[1]; break;
			case "password": password = f.length > 1 ? f[1] : ""; break;
			case "hardware": hardware = Integer.parseInt(f[1]); break;
			case "wifi": wifi = f.length > 1 ? f[1] : ""; break;
			case "network": {
				Network n = new Network();
				n.ssid = f[1]; n.method = f[2]; n.addMethod = f[3]; n.password = f[4].equals("-") ? "" : f[4];
				networks.add(n);
				break;
			}
			case "device": case "waiting": {
				// device <mac> <type> <ports> <picture> <states,comma> <default> <name>
				Dev d = new Dev();
				d.mac = f[1]; d.type = f[2]; d.ports = Integer.parseInt(f[3]); d.picture = Integer.parseInt(f[4]);
				d.states = f[5].split(","); d.defaultState = f[6]; d.name = f[7];
				(f[0].equals("device") ? devices : waiting).add(d);
				break;
			}
			case "timer": {
				// timer <device> <num> <start yyyyMMddHHmm> <stop> <isopen> <mode> <port>
				Timer t = new Timer();
				t.device = f[1]; t.num = f[2]; t.start = f[3]; t.stop = f[4]; t.isopen = f[5]; t.mode = f[6]; t.port = f[7];
				timers.add(t);
				break;
			}
			case "scene": {
				// scene <num> <picture> <time hex or -> <records hex or -> <name>
				String[] g = line.split("\\s+", 6);
				Scene s = new Scene();
				s.num = g[1]; s.picture = g[2]; s.time = g[3].equals("-") ? "" : g[3];
				s.records = g[4].equals("-") ? "" : g[4]; s.name = g[5];
				scenes.add(s);
				break;
			}
			case "binding": {
				// binding <panel mac> <scene of key 0> <key 1> <key 2> <key 3>
				bindings.put(f[1], new String[] { f[2], f[3], f[4], f[5] });
				break;
			}
			default:
				break;
			}
		}
	}

	public synchronized Dev device(String mac) {
		for (Dev d : devices) {
			if (d.mac.equalsIgnoreCase(mac)) {
				return d;
			}
		}
		return null;
	}

	public synchronized Scene scene(String num) {
		for (Scene s : scenes) {
			if (s.num.equalsIgnoreCase(num)) {
				return s;
			}
		}
		return null;
	}

	// ---- frames ----

	static String hex(byte[] b, int off, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = off; i < off + len; i++) {
			sb.append(String.format("%02X", b[i] & 0xFF));
		}
		return sb.toString();
	}

	static byte[] bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	static String text(String hex) {
		return new String(bytes(hex), StandardCharsets.UTF_8);
	}

	static String hexOf(String text) {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		return hex(b, 0, b.length);
	}

	static String byteHex(int n) {
		return String.format("%02X", n & 0xFF);
	}

	/** A frame from the hub to the phone. */
	String frame(String phone, String cmd, String content) {
		String body = mac + phone + cmd + content;
		int sum = 0;
		for (int i = 0; i < body.length(); i += 2) {
			sum += Integer.parseInt(body.substring(i, i + 2), 16);
		}
		int len = body.length() / 2;
		return "FF55" + byteHex(len) + byteHex(len >> 8) + body + byteHex(sum);
	}

	/** Handles one command frame; returns the reply frames. */
	public synchronized List<String> handle(String frame) {
		frame = frame.toUpperCase();
		received.add(frame);
		List<String> out = new ArrayList<String>();
		if (frame.length() < 36) {
			return out;
		}
		String target = frame.substring(8, 20);
		String phone = frame.substring(20, 32);
		String cmd = frame.substring(32, 34);
		String c = frame.substring(34, frame.length() - 2);
		Dev d = device(target);
		switch (cmd) {
		case "01": // learn: the next waiting device joins
			if (!waiting.isEmpty()) {
				Dev learnt = waiting.remove(0);
				devices.add(learnt);
				out.add(frame(phone, "05", learnt.type));
				out.add(frame(phone, "02", ""));
			}
			break;
		case "04": {
			StringBuilder list = new StringBuilder();
			for (Dev x : devices) {
				String entry = hexOf(x.name) + x.mac + x.type + byteHex(x.ports) + byteHex(x.picture);
				list.append(byteHex(entry.length() / 2)).append(entry);
			}
			out.add(frame(phone, "05", list.toString()));
			break;
		}
		case "06": // channel (FF = all) + state, to a device or to all
			switchChannels(target.equals("FFFFFFFFFFFF") ? devices : d == null ? new ArrayList<Dev>() : List.of(d),
					c.substring(0, 2), c.substring(2, 4));
			out.add(frame(phone, "06", c));
			break;
		case "31": { // 02 on, 01 off; to the host when addressed to all
			Dev x = target.equals("FFFFFFFFFFFF") ? first("01") : d;
			if (x != null) {
				switchChannels(List.of(x), "FF", c.equals("02") ? "E4" : "00");
			}
			break;
		}
		case "32":
			clock = text(c);
			break;
		case "17":
			if (d != null && !d.type.equals("01")) {
				devices.remove(d);
			}
			break;
		case "11": { // namelen + name + icon
			int n = Integer.parseInt(c.substring(0, 2), 16);
			if (d != null) {
				d.name = text(c.substring(2, 2 + 2 * n));
				d.picture = Integer.parseInt(c.substring(2 + 2 * n, 4 + 2 * n), 16);
			}
			break;
		}
		case "80": case "83":
			if (d != null) {
				String status = cmd.equals("83") || d.type.equals("02") ? d.states[0] : String.join("", d.states);
				if (cmd.equals("80") && d.type.equals("02")) {
					status = d.states[0] + d.defaultState;
				}
				out.add(frame(phone, cmd.equals("80") ? "81" : "84", status));
			}
			break;
		case "85":
			if (d != null) {
				d.defaultState = c;
			}
			break;
		case "15": {
			StringBuilder list = new StringBuilder();
			for (Timer t : timers) {
				if (t.device.equalsIgnoreCase(target)) {
					list.append(t.num).append(hexOf(t.start)).append(hexOf(t.stop)).append(t.isopen).append(t.mode).append(t.port);
				}
			}
			out.add(frame(phone, "16", list.toString()));
			break;
		}
		case "13": { // num(ff = new) start stop isopen mode port
			Timer t = new Timer();
			t.device = target;
			t.num = c.substring(0, 2);
			t.start = text(c.substring(2, 26));
			t.stop = text(c.substring(26, 50));
			t.isopen = c.substring(50, 52);
			t.mode = c.substring(52, 54);
			t.port = c.substring(54);
			if (t.num.equals("FF")) {
				int next = 1;
				for (Timer x : timers) {
					if (x.device.equalsIgnoreCase(target)) {
						next = Math.max(next, Integer.parseInt(x.num, 16) + 1);
					}
				}
				t.num = byteHex(next);
			} else {
				removeTimer(target, t.num, null);
			}
			timers.add(t);
			out.add(frame(phone, "14", t.num));
			break;
		}
		case "18": // num + port
			removeTimer(target, c.substring(0, 2), c.substring(2, 4));
			break;
		case "34": {
			countdown = new Countdown();
			countdown.device = target;
			countdown.port = c.substring(0, 2);
			countdown.status = c.substring(2, 4);
			countdown.isopen = c.substring(4, 6);
			countdown.seconds = Integer.parseInt(c.substring(6), 16);
			out.add(frame(phone, "35", ""));
			break;
		}
		case "21": {
			StringBuilder list = new StringBuilder();
			for (Scene s : scenes) {
				String name = hexOf(s.name);
				list.append(s.num).append(byteHex(name.length() / 2)).append(name).append(s.picture);
			}
			out.add(frame(phone, "22", list.toString()));
			break;
		}
		case "23": {
			Scene s = scene(c);
			if (s != null) {
				String name = hexOf(s.name);
				String time = s.time.isEmpty() ? "0000" : "1A00" + s.time;
				out.add(frame(phone, "24", s.num + byteHex(name.length() / 2) + name + s.picture + time + s.records));
			}
			break;
		}
		case "19": { // num(ff = new) namelen name picture timelen(2 bytes) time devices
			Scene s = new Scene();
			s.num = c.substring(0, 2);
			int n = Integer.parseInt(c.substring(2, 4), 16);
			s.name = text(c.substring(4, 4 + 2 * n));
			int p = 4 + 2 * n;
			s.picture = c.substring(p, p + 2);
			int timeLen = Integer.parseInt(c.substring(p + 4, p + 6) + c.substring(p + 2, p + 4), 16);
			s.time = c.substring(p + 6, p + 6 + 2 * timeLen);
			s.records = c.substring(p + 6 + 2 * timeLen);
			if (s.num.equals("FF")) {
				int next = 1;
				for (Scene x : scenes) {
					next = Math.max(next, Integer.parseInt(x.num, 16) + 1);
				}
				s.num = byteHex(next == 0x10 ? 0x12 : next);
			} else {
				scenes.remove(scene(s.num));
			}
			scenes.add(s);
			out.add(frame(phone, "20", s.num));
			break;
		}
		case "0B": {
			Scene s = scene(c);
			if (s != null) {
				runScene(s.records);
			}
			break;
		}
		case "0C":
			scenes.remove(scene(c));
			break;
		case "09": { // scene + panel mac + key
			String[] keys = bindings.computeIfAbsent(c.substring(2, 14), k -> new String[] { "FF", "FF", "FF", "FF" });
			keys[Integer.parseInt(c.substring(14, 16), 16)] = c.substring(0, 2);
			break;
		}
		case "3B": {
			String[] keys = bindings.getOrDefault(target, new String[] { "FF", "FF", "FF", "FF" });
			StringBuilder sb = new StringBuilder("01");
			for (int k = 0; k < 4; k++) {
				Scene s = scene(keys[k]);
				String name = keys[k].equals("10") ? hexOf("全开") : keys[k].equals("11") ? hexOf("全关")
						: s != null ? hexOf(s.name) : "";
				sb.append(byteHex(k)).append(keys[k]).append(byteHex(name.length() / 2)).append(name);
			}
			out.add(frame(phone, "3C", sb.toString()));
			break;
		}
		case "29": {
			Network n = network(wifi);
			String ssid = hexOf(wifi);
			out.add(frame(phone, "30", byteHex(ssid.length() / 2) + ssid + (n != null && !n.method.equals("00") ? "01" : "00")
					+ (wifi.isEmpty() ? "00" : "01")));
			break;
		}
		case "27": {
			StringBuilder sb = new StringBuilder();
			for (Network n : networks) {
				String ssid = hexOf(n.ssid);
				sb.append(byteHex(ssid.length() / 2)).append(ssid).append(n.method).append(n.addMethod);
			}
			out.add(frame(phone, "28", sb.toString()));
			break;
		}
		case "25": { // ssidlen ssid method addmethod passlen pass
			int n = Integer.parseInt(c.substring(0, 2), 16);
			String ssid = text(c.substring(2, 2 + 2 * n));
			int p = 2 + 2 * n + 4;
			int passLen = Integer.parseInt(c.substring(p, p + 2), 16);
			String pass = text(c.substring(p + 2, p + 2 + 2 * passLen));
			Network net = network(ssid);
			if (net != null && net.password.equals(pass)) {
				wifi = ssid;
				apMode = false;
				out.add(frame(phone, "26", "01"));
			} else {
				out.add(frame(phone, "26", ""));
			}
			break;
		}
		case "3D":
			out.add(frame(phone, "3E", apMode ? "00" : "01"));
			apMode = true;
			break;
		case "3F":
			out.add(frame(phone, "40", hexOf(String.valueOf(hardware))));
			break;
		case "41":
			out.add(frame(phone, "41", ""));
			break;
		case "39":
			load(initialState);
			break;
		case "43": { // oldlen old newlen new
			int n = Integer.parseInt(c.substring(0, 2), 16);
			String old = text(c.substring(2, 2 + 2 * n));
			int m = Integer.parseInt(c.substring(2 + 2 * n, 4 + 2 * n), 16);
			String next = c.substring(4 + 2 * n, 4 + 2 * n + 2 * m);
			if (old.equals(password)) {
				password = text(next);
				out.add(frame(phone, "44", next));
			} else {
				out.add(frame(phone, "44", ""));
			}
			break;
		}
		default:
			break;
		}
		return out;
	}

	private Dev first(String type) {
		for (Dev d : devices) {
			if (d.type.equals(type)) {
				return d;
			}
		}
		return null;
	}

	private Network network(String ssid) {
		for (Network n : networks) {
			if (n.ssid.equals(ssid)) {
				return n;
			}
		}
		return null;
	}

	private void removeTimer(String device, String num, String port) {
		timers.removeIf(t -> t.device.equalsIgnoreCase(device) && t.num.equalsIgnoreCase(num)
				&& (port == null || t.port.equalsIgnoreCase(port)));
	}

	private static void switchChannels(List<Dev> targets, String channel, String state) {
		for (Dev d : targets) {
			for (int i = 0; i < d.states.length; i++) {
				if (channel.equals("FF") || Integer.parseInt(channel, 16) == i) {
					d.states[i] = state;
				}
			}
		}
	}

	/** Device records: MAC(6) count(1), then port(1) + state(1: E4 on, 00 off, E5 untouched). */
	private void runScene(String records) {
		int p = 0;
		while (p + 14 <= records.length()) {
			Dev d = device(records.substring(p, p + 12));
			int count = Integer.parseInt(records.substring(p + 12, p + 14), 16);
			p += 14;
			for (int i = 0; i < count && p + 4 <= records.length(); i++, p += 4) {
				String state = records.substring(p + 2, p + 4);
				if (d != null && !state.equals("E5")) {
					switchChannels(List.of(d), records.substring(p, p + 2), state);
				}
			}
		}
	}

	// ---- network sides ----

	private void answerSearch() {
		byte[] buf = new byte[512];
		while (running) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				search.receive(p);
				byte[] answer = ("127.0.0.1:" + modulePort() + "," + mac).getBytes(StandardCharsets.UTF_8);
				search.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
				searches++;
			} catch (Exception e) {
				return;
			}
		}
	}

	private void acceptLinks() {
		while (running) {
			try {
				final Socket s = module.accept();
				links.add(s);
				thread(() -> serveLink(s));
			} catch (Exception e) {
				return;
			}
		}
	}

	private void serveLink(Socket s) {
		try {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			byte[] head = new byte[4];
			while (readFully(in, head)) {
				int len = (head[2] & 0xFF) | ((head[3] & 0xFF) << 8);
				byte[] frame = new byte[4 + len + 1];
				System.arraycopy(head, 0, frame, 0, 4);
				if (!readFully(in, frame, 4, len + 1)) {
					break;
				}
				for (String reply : handle(hex(frame, 0, frame.length))) {
					synchronized (out) {
						out.write(bytes(reply));
						out.flush();
					}
				}
			}
		} catch (Exception e) {
			// link closed
		} finally {
			links.remove(s);
			close(s);
		}
	}

	private static boolean readFully(InputStream in, byte[] b) throws Exception {
		return readFully(in, b, 0, b.length);
	}

	private static boolean readFully(InputStream in, byte[] b, int off, int len) throws Exception {
		while (len > 0) {
			int n = in.read(b, off, len);
			if (n < 0) {
				return false;
			}
			off += n;
			len -= n;
		}
		return true;
	}

	private void answerXlink() {
		byte[] buf = new byte[65536];
		while (running) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				xlink.receive(p);
				String[] f = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).trim().split(" ");
				SocketAddress from = p.getSocketAddress();
				if (f[0].equals("SCAN")) {
					send(from, "DEVICE " + f[1] + " " + mac + " " + (password.isEmpty() ? "0" : "1"));
				} else if (f[0].equals("CONNECT")) {
					String auth = f.length > 2 ? f[2] : "";
					boolean ok;
					synchronized (this) {
						if (password.isEmpty() && !auth.isEmpty()) {
							password = auth;
						}
						ok = password.equals(auth);
						if (ok) {
							sessions.add(from);
						}
					}
					send(from, "CONNECTED " + mac + " " + (ok ? 0 : 102));
				} else if (f[0].equals("PIPE")) {
					boolean ok;
					synchronized (this) {
						ok = sessions.contains(from);
					}
					send(from, "ACK " + f[2] + " " + (ok ? 0 : 5));
					if (ok) {
						for (String reply : handle(f[3])) {
							send(from, "PIPE " + mac + " 0 " + reply);
						}
					}
				}
			} catch (Exception e) {
				if (!running) {
					return;
				}
			}
		}
	}

	private void send(SocketAddress to, String message) throws Exception {
		byte[] b = message.getBytes(StandardCharsets.UTF_8);
		xlink.send(new DatagramPacket(b, b.length, to));
	}

	private void acceptUploads() {
		while (running) {
			try (Socket s = upload.accept()) {
				InputStream in = s.getInputStream();
				ByteArrayOutputStream line = new ByteArrayOutputStream();
				int ch;
				while ((ch = in.read()) >= 0 && ch != '\n') {
					line.write(ch);
				}
				String info = line.toString("UTF-8").trim();
				if (!info.startsWith("AT+FILEINFO=")) {
					continue;
				}
				s.getOutputStream().write("+OK FILEINFO\r\n".getBytes(StandardCharsets.UTF_8));
				s.getOutputStream().flush();
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					data.write(buf, 0, n);
				}
				synchronized (this) {
					firmwareInfo = info;
					firmware = data;
				}
			} catch (Exception e) {
				if (!running) {
					return;
				}
			}
		}
	}

	public static void main(String[] args) throws Exception {
		String state = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
		int search = args.length > 1 ? Integer.parseInt(args[1]) : 48899;
		int module = args.length > 2 ? Integer.parseInt(args[2]) : 8899;
		int xlink = args.length > 3 ? Integer.parseInt(args[3]) : 5987;
		Hub hub = new Hub(state, search, module, xlink);
		System.out.println("hub " + hub.mac + ": search udp " + hub.searchPort() + ", module tcp " + hub.modulePort()
				+ ", xlink udp " + hub.xlinkPort());
		Thread.currentThread().join();
	}
}
