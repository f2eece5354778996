/*
 * Stand-in for the XLink cloud (its sign-in and relay servers; not rebuilt): accounts in memory.
 * HTTP: POST /user/register (uid, name, pwd) -> {"status":200}, or 201 when the uid is taken;
 *       POST /user/appid (uid, pwd) -> {"status":200,"user":{"id":N,"key":"K"}}, or 401.
 * TCP, one text line a message: LOGIN <appid> <key> -> LOGIN 0 (or 1 on a wrong key); then
 * CONNECT / PIPE lines are relayed to the device's XLink UDP port as a LAN peer would send them,
 * and its answers come back on the same TCP link.
 * Run: java cloud.Cloud <http port> <tcp port> <device xlink udp port>
 */
package cloud;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Cloud {
	private final HttpServer http;
	private final ServerSocket tcp;
	private final int devicePort;
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, Integer> ids = new HashMap<String, Integer>();
	private final Map<Integer, String> keys = new HashMap<Integer, String>();

	public Cloud(int httpPort, int tcpPort, int devicePort) throws Exception {
		this.devicePort = devicePort;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/user/register", ex -> {
			Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			answer(ex, "{\"status\":" + register(form.get("uid"), form.get("pwd")) + "}");
		});
		http.createContext("/user/appid", ex -> {
			Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			answer(ex, appId(form.get("uid"), form.get("pwd")));
		});
		http.start();
		tcp = new ServerSocket();
		tcp.setReuseAddress(true);
		tcp.bind(new InetSocketAddress("127.0.0.1", tcpPort));
		Thread t = new Thread(this::accept, "cloud");
		t.setDaemon(true);
		t.start();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int tcpPort() {
		return tcp.getLocalPort();
	}

	public void stop() {
		http.stop(0);
		try {
			tcp.close();
		} catch (Exception e) {
			// closed
		}
	}

	private synchronized int register(String uid, String pwd) {
		if (uid == null || uid.isEmpty() || pwd == null) {
			return 400;
		}
		if (passwords.containsKey(uid)) {
			return 201;
		}
		passwords.put(uid, pwd);
		ids.put(uid, 1000 + ids.size());
		keys.put(ids.get(uid), UUID.randomUUID().toString().replace("-", ""));
		return 200;
	}

	private synchronized String appId(String uid, String pwd) {
		if (uid == null || !passwords.containsKey(uid) || !passwords.get(uid).equals(pwd)) {
			return "{\"status\":401}";
		}
		int id = ids.get(uid);
		return "{\"status\":200,\"user\":{\"id\":" + id + ",\"key\":\"" + keys.get(id) + "\"}}";
	}

	private synchronized boolean login(String appId, String key) {
		try {
			return key.equals(keys.get(Integer.parseInt(appId)));
		} catch (Exception e) {
			return false;
		}
	}

	private static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void answer(com.sun.net.httpserver.HttpExchange ex, String json) throws java.io.IOException {
		byte[] b = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json");
		ex.sendResponseHeaders(200, b.length);
		OutputStream out = ex.getResponseBody();
		out.write(b);
		out.close();
	}

	private void accept() {
		while (true) {
			try {
				Socket s = tcp.accept();
				Thread t = new Thread(() -> serve(s), "cloud-link");
				t.setDaemon(true);
				t.start();
			} catch (Exception e) {
				return;
			}
		}
	}

	/** One phone: login, then its CONNECT / PIPE lines go to the device and the answers come back. */
	private void serve(Socket s) {
		try (Socket socket = s; DatagramSocket relay = new DatagramSocket()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			String[] first = in.readLine().trim().split(" ");
			boolean ok = first[0].equals("LOGIN") && first.length == 3 && login(first[1], first[2]);
			out.println("LOGIN " + (ok ? 0 : 1));
			if (!ok) {
				return;
			}
			Thread back = new Thread(() -> {
				byte[] buf = new byte[65536];
				while (!relay.isClosed()) {
					try {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						relay.receive(p);
						out.println(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).trim());
					} catch (Exception e) {
						return;
					}
				}
			});
			back.setDaemon(true);
			back.start();
			String line;
			while ((line = in.readLine()) != null) {
				byte[] b = line.trim().getBytes(StandardCharsets.UTF_8);
				relay.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), devicePort));
			}
		} catch (Exception e) {
			// the phone went away
		}
	}

	public static void main(String[] args) throws Exception {
		Cloud cloud = new Cloud(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
		System.out.println("cloud: http " + cloud.httpPort() + ", tcp " + cloud.tcpPort());
		Thread.currentThread().join();
	}
}
