/*
 * Stand-in for the central Manager that drives the node agent. It is no Manager: it only sends
 * one request through the project's own client (NodeAgentManager) and prints the reply, and, in
 * serve mode, answers the agent's registration calls and prints the UDP packs the agent sends.
 */

import argo.agent.common.file.DiskFile;
import argo.agent.common.message.MessageMap;
import argo.agent.common.protocol.AMPObject;
import argo.agent.common.util.DigestManager;
import argo.agent.net.client.manager.NodeAgentManager;
import argo.common.io.DataInputX;
import argo.tie.net.NetCafe;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The first argument picks the mode. Call needs at least four arguments and serve at least three;
 * anything else prints usage and exits with status 2. Call exits with status 1 when agentCall
 * throws a RuntimeException. Serve answers 404 while the not-ready count lasts, then 403 on a
 * wrong key, and only after those checks looks at the method and path.
 */
public class StandInManager {

	public static void main(String[] args) throws Exception {
		if (args.length >= 4 && "call".equals(args[0])) {
			call(args);
		} else if (args.length >= 3 && "serve".equals(args[0])) {
			serve(args);
		} else {
			System.err.println("usage: call HOST PORT COMMAND [JSON] [FILE]");
			System.err.println("       serve HTTP_PORT UDP_PORT [-user USER] [-notReady COUNT]");
			System.exit(2);
		}
	}

	/**
	 * call HOST PORT COMMAND [JSON] [FILE]: a file is uploaded with the map; a file reply is saved in the current folder.
	 * A JSON string "base64:..." is sent as a byte[] value.
	 */
	static void call(String[] args) {
		List<AMPObject> objects = new ArrayList<AMPObject>();
		objects.add(toMessageMap(new JSONObject(args.length > 4 ? args[4] : "{}")));
		if (args.length > 5) {
			File file = new File(args[5]);
			objects.add(new DiskFile(file.getName(), file));
		}
		try {
			Object reply = NodeAgentManager.agentCall(args[1], Integer.parseInt(args[2]), args[3], objects, new File("."));
			if (reply instanceof DiskFile) {
				File file = ((DiskFile) reply).getFile();
				System.out.println("file " + file.getPath() + " (" + file.length() + " bytes)");
			} else {
				System.out.println(reply == null ? "OK (no content)" : reply.toString());
			}
		} catch (RuntimeException e) {
			System.out.println("FAIL " + (e.getCause() != null ? e.getCause() : e.getMessage()));
			System.exit(1);
		}
	}

	/**
	 * serve HTTP_PORT UDP_PORT [-user USER] [-notReady COUNT]: on 127.0.0.1, answers POST /lena/rest/nodes
	 * and DELETE /lena/rest/nodes/ID with a JSON map of what it registered or removed (404, not ready, to the
	 * first COUNT calls; 403 unless key is the SHA-512 digest of 127.0.0.1 + HTTP_PORT + USER, by default admin),
	 * and prints every UDP pack received on UDP_PORT.
	 */
	static void serve(String[] args) throws Exception {
		List<String> options = Arrays.asList(args);
		int httpPort = Integer.parseInt(args[1]);
		String user = options.contains("-user") ? args[options.indexOf("-user") + 1] : "admin";
		AtomicInteger notReady = new AtomicInteger(
				options.contains("-notReady") ? Integer.parseInt(args[options.indexOf("-notReady") + 1]) : 0);
		String key = DigestManager.digest("127.0.0.1" + httpPort + user, "SHA-512");
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/lena/rest/nodes", exchange -> answer(exchange, key, notReady));
		http.start();
		DatagramSocket udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[2])));
		System.out.println("serving on 127.0.0.1: http " + httpPort + " (user " + user + "), udp " + args[2]);
		byte[] buf = new byte[65536];
		while (true) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			udp.receive(packet);
			try {
				DataInputX in = new DataInputX(new ByteArrayInputStream(buf, 0, packet.getLength()));
				if (!Arrays.equals(NetCafe.JAVA, in.read(NetCafe.JAVA.length))) {
					throw new IOException("no NetCafe.JAVA marker");
				}
				System.out.println("UDP " + in.readPack());
			} catch (Exception e) {
				System.out.println("UDP undecodable datagram of " + packet.getLength() + " bytes: " + e);
			}
		}
	}

	static void answer(HttpExchange exchange, String key, AtomicInteger notReady) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		JSONObject reply = new JSONObject();
		int code = 200;
		if (notReady.getAndDecrement() > 0) {
			code = 404;
			reply.put("message", "Manager is not ready");
		} else if (!key.equals(query.get("key"))) {
			code = 403;
			reply.put("message", "Wrong key");
		} else if ("POST".equals(method) && path.equals("/lena/rest/nodes")) {
			JSONObject node = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			for (String name : node.keySet()) {
				reply.put(name, String.valueOf(node.get(name)));
			}
			reply.put("result", "registered");
		} else if ("DELETE".equals(method) && path.startsWith("/lena/rest/nodes/")) {
			reply.put("nodeId", path.substring("/lena/rest/nodes/".length()));
			for (String name : new String[] { "force", "deleteFiles", "stopServer" }) {
				reply.put(name, query.get(name));
			}
			reply.put("result", "unregistered");
		} else {
			code = 405;
			reply.put("message", "Unknown request");
		}
		System.out.println("HTTP " + method + " " + path + " -> " + code + " " + reply);
		byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	static MessageMap toMessageMap(JSONObject json) {
		MessageMap map = new MessageMap();
		for (String key : json.keySet()) {
			Object value = json.get(key);
			if (value instanceof JSONObject) {
				map.putMessageMap(key, toMessageMap((JSONObject) value));
			} else if (value instanceof JSONArray) {
				JSONArray array = (JSONArray) value;
				if (array.length() > 0 && array.get(0) instanceof JSONObject) {
					List<MessageMap> list = new ArrayList<MessageMap>();
					for (int i = 0; i < array.length(); i++) {
						list.add(toMessageMap(array.getJSONObject(i)));
					}
					map.putMessageMapList(key, list);
				} else {
					List<String> list = new ArrayList<String>();
					for (int i = 0; i < array.length(); i++) {
						list.add(array.get(i).toString());
					}
					map.putStringList(key, list);
				}
			} else if (value instanceof Boolean) {
				map.putBoolean(key, (Boolean) value);
			} else if (value instanceof Integer) {
				map.putInt(key, (Integer) value);
			} else if (value instanceof Long) {
				map.putLong(key, (Long) value);
			} else if (value instanceof Number) {
				map.putDouble(key, ((Number) value).doubleValue());
			} else if (value.toString().startsWith("base64:")) { // a byte[] value, such as a context file's contents
				map.putByteArray(key, Base64.getDecoder().decode(value.toString().substring(7)));
			} else {
				map.putString(key, value.toString());
			}
		}
		return map;
	}
}
