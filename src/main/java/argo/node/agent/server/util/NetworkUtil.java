package argo.node.agent.server.util;

import java.io.IOException;
import java.net.ServerSocket;

public class NetworkUtil {

	/**
	 * @return true when the local TCP port cannot be bound, because something already listens on it
	 */
	public static boolean isUsingPort(int port) {
		try (ServerSocket socket = new ServerSocket(port)) {
			return false;
		} catch (IOException e) {
			return true;
		}
	}

}
