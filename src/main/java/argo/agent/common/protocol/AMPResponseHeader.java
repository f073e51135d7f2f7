package argo.agent.common.protocol;

import argo.common.io.DataInputX;
import argo.common.io.DataOutputX;

import java.io.IOException;

/**
 * The header sent first in every reply. Status 0 is success and 1 failure, with the error text in
 * the message. The content count tells whether one object (MessageMap or file) follows.
 */
public class AMPResponseHeader {

	private int status;
	private String message;
	private int contentCount;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getContentCount() {
		return contentCount;
	}

	public void setContentCount(int contentCount) {
		this.contentCount = contentCount;
	}

	public void write(DataOutputX out) throws IOException {
		out.writeInt(status);
		out.writeText(message);
		out.writeInt(contentCount);
	}

	public static AMPResponseHeader read(DataInputX in) throws IOException {
		AMPResponseHeader header = new AMPResponseHeader();
		header.setStatus(in.readInt());
		header.setMessage(in.readText());
		header.setContentCount(in.readInt());
		return header;
	}
}
