/*
 * Decodes the big-endian formats DataOutputX writes, from a byte array or any stream; each
 * decimal, blob, text or typed value is read after its leading length or type byte.
 */
package argo.common.io;

import argo.common.data.pack.Pack;
import argo.common.data.pack.PackEnum;
import argo.common.data.value.Value;
import argo.common.data.value.ValueEnum;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads what DataOutputX writes.
 */
public class DataInputX extends DataInputStream {

	public DataInputX(byte[] buf) {
		this(new ByteArrayInputStream(buf));
	}

	public DataInputX(InputStream in) {
		super(in);
	}

	/**
	 * Reads exactly n bytes.
	 */
	public byte[] read(int n) throws IOException {
		byte[] buf = new byte[n];
		readFully(buf);
		return buf;
	}

	public long readDecimal() throws IOException {
		// The length byte says how many bytes follow and matches writeDecimal's choices; length 0
		// stands for the value zero, with no body.
		int len = readByte();
		switch (len) {
		case 0:
			return 0;
		case 1:
			return readByte();
		case 2:
			return readShort();
		case 4:
			return readInt();
		case 8:
			return readLong();
		default:
			// Any other length, such as 3, means the stream is out of step or corrupt.
			throw new IOException("Bad decimal length : " + len);
		}
	}

	/**
	 * Reads the length as a decimal and then exactly that many bytes; a stream that is too short
	 * makes readFully throw EOFException.
	 */
	public byte[] readBlob() throws IOException {
		return read((int) readDecimal());
	}

	public String readText() throws IOException {
		return new String(readBlob(), StandardCharsets.UTF_8);
	}

	public Value readValue() throws IOException {
		// The type byte chooses an empty value through ValueEnum.create, and that value's read
		// then consumes the body.
		return ValueEnum.create(readByte()).read(this);
	}

	public Pack readPack() throws IOException {
		return PackEnum.create(readByte()).read(this);
	}
}
