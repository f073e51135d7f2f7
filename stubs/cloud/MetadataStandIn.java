/*
 * Stand-in for the EC2 instance metadata service (http://169.254.169.254/latest/meta-data/...) that
 * CloudHandler asks for the instance id. It listens on loopback only and answers
 * GET /latest/meta-data/instance-id with an id of this machine ("i-" + 17 hex digits of
 * /etc/machine-id, or of the host name's hash); any other path is 404.
 *   java stubs/cloud/MetadataStandIn.java [PORT]     (0 or none = a free port)
 * Prints the URL to put in agent.conf as aws.metadata.url, then serves until killed.
 */

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class MetadataStandIn {

	public static void main(String[] args) throws Exception {
		String id = "i-" + machineHex().substring(0, 17);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				args.length > 0 ? Integer.parseInt(args[0]) : 0), 0);
		server.createContext("/", exchange -> {
			boolean found = "GET".equals(exchange.getRequestMethod())
					&& "/latest/meta-data/instance-id".equals(exchange.getRequestURI().getPath());
			byte[] body = (found ? id : "Not Found").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(found ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/latest/meta-data/instance-id");
	}

	static String machineHex() throws Exception {
		String hex = Files.isReadable(Paths.get("/etc/machine-id"))
				? new String(Files.readAllBytes(Paths.get("/etc/machine-id")), StandardCharsets.US_ASCII).trim() : "";
		while (hex.length() < 17) {
			hex += String.format("%08x", (hex + InetAddress.getLocalHost().getHostName()).hashCode());
		}
		return hex;
	}
}
