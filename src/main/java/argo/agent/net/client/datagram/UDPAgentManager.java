package argo.agent.net.client.datagram;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends datagrams to the Manager. No reply is awaited.
 */
public class UDPAgentManager {

	/**
	 * Sends data as one datagram to host:port.
	 */
	public static void agentCall(String host, int port, byte[] data) throws IOException {
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
		}
	}
}
