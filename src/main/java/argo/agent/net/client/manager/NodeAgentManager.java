package argo.agent.net.client.manager;

import argo.agent.common.exception.RuntimeAgentException;
import argo.agent.common.file.DiskFile;
import argo.agent.common.message.MessageMap;
import argo.agent.common.protocol.AMPObject;
import argo.agent.common.protocol.AMPResponseHeader;
import argo.common.io.DataInputX;
import argo.common.io.DataOutputX;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * The client side of the agent protocol: sends one request to an agent and reads its reply. The
 * wire format is described at {@link AMPObject}.
 */
public class NodeAgentManager {

	/**
	 * Sends the command with the map and returns the MessageMap of the reply (null when the reply
	 * carries none). A failed reply throws its message; a connection failure throws with the
	 * IOException, such as a ConnectException, as the cause.
	 */
	public static MessageMap agentCall(String host, int port, String command, MessageMap param) {
		Object result = agentCall(host, port, command, Arrays.<AMPObject>asList(param), null);
		return result instanceof MessageMap ? (MessageMap) result : null;
	}

	/**
	 * Sends the command with its objects (MessageMaps and files to upload) and returns what the
	 * reply carries: a MessageMap, a DiskFile saved in downloadDir (the temporary folder when
	 * null), or null.
	 */
	public static Object agentCall(String host, int port, String command, List<AMPObject> objects, File downloadDir) {
		try (Socket socket = new Socket(host, port)) {
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			DataOutputX head = new DataOutputX();
			head.writeText(command);
			head.writeInt(objects.size());
			writePart(out, head.toByteArray());
			for (AMPObject object : objects) {
				writePart(out, AMPObject.toPart(object));
				if (object instanceof DiskFile) {
					try (InputStream file = new FileInputStream(((DiskFile) object).getFile())) {
						IOUtils.copy(file, out);
					}
				}
			}
			out.flush();

			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			AMPResponseHeader header = AMPResponseHeader.read(readPart(in));
			if (header.getStatus() != 0) {
				throw new RuntimeAgentException(header.getMessage());
			}
			if (header.getContentCount() == 0) {
				return null;
			}
			DataInputX part = readPart(in);
			if (part.readByte() == AMPObject.MESSAGE_MAP) {
				return MessageMap.read(part);
			}
			String name = new File(part.readText()).getName();
			long length = part.readLong();
			File file = new File(downloadDir != null ? downloadDir : new File(System.getProperty("java.io.tmpdir")), name);
			try (OutputStream fileOut = new FileOutputStream(file)) {
				IOUtils.copyLarge(in, fileOut, 0, length);
			}
			return new DiskFile(name, file);
		} catch (IOException e) {
			throw new RuntimeAgentException(e);
		}
	}

	private static void writePart(OutputStream out, byte[] part) throws IOException {
		new DataOutputStream(out).writeInt(part.length);
		out.write(part);
	}

	private static DataInputX readPart(DataInputStream in) throws IOException {
		byte[] part = new byte[in.readInt()];
		in.readFully(part);
		return new DataInputX(part);
	}
}
