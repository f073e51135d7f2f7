package argo.agent.common.protocol;

import argo.agent.common.file.DiskFile;
import argo.agent.common.message.MessageMap;
import argo.common.io.DataOutputX;

import java.io.IOException;

/**
 * On the wire every request and reply is a sequence of parts, each an int length and that many
 * bytes written with DataOutputX: a request starts with a part holding the command and the number
 * of objects, a reply with the AMPResponseHeader. Each object is a part holding its type code and
 * its body (a MessageMap, or a DiskFile's name and length); a DiskFile's raw bytes follow its part.
 * <p>
 * An object carried in the body of a request or a reply: a MessageMap or a DiskFile.
 */
public interface AMPObject {
	/** Type code of a MessageMap on the wire. */
	byte MESSAGE_MAP = 1;
	/** Type code of a DiskFile on the wire. */
	byte DISK_FILE = 2;

	/**
	 * The part of an object: its type code and body. A DiskFile's part holds its name and length.
	 */
	static byte[] toPart(AMPObject object) throws IOException {
		DataOutputX out = new DataOutputX();
		if (object instanceof MessageMap) {
			out.writeByte(MESSAGE_MAP);
			((MessageMap) object).write(out);
		} else {
			DiskFile diskFile = (DiskFile) object;
			out.writeByte(DISK_FILE);
			out.writeText(diskFile.getOriginalFileName());
			out.writeLong(diskFile.getFile().length());
		}
		return out.toByteArray();
	}
}
