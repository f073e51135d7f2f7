package argo.common.io;

import argo.common.data.pack.Pack;
import argo.common.data.value.NullValue;
import argo.common.data.value.Value;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Big-endian writer of the agent's binary formats (UDP packs and the wire protocol). The no-arg
 * form writes to memory, read back with toByteArray.
 */
public class DataOutputX extends DataOutputStream {

	private final ByteArrayOutputStream bout;

	public DataOutputX() {
		this(new ByteArrayOutputStream());
	}

	public DataOutputX(OutputStream out) {
		super(out);
		this.bout = out instanceof ByteArrayOutputStream ? (ByteArrayOutputStream) out : null;
	}

	/**
	 * Only for the in-memory form; null otherwise.
	 */
	public byte[] toByteArray() throws IOException {
		flush();
		return bout == null ? null : bout.toByteArray();
	}

	/**
	 * A length byte (0, 1, 2, 4 or 8), then the value in that many bytes, so small numbers take
	 * one or two bytes.
	 */
	public DataOutputX writeDecimal(long v) throws IOException {
		if (v == 0) {
			writeByte(0);
		} else if (v >= Byte.MIN_VALUE && v <= Byte.MAX_VALUE) {
			writeByte(1);
			writeByte((int) v);
		} else if (v >= Short.MIN_VALUE && v <= Short.MAX_VALUE) {
			writeByte(2);
			writeShort((int) v);
		} else if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) {
			writeByte(4);
			writeInt((int) v);
		} else {
			writeByte(8);
			writeLong(v);
		}
		return this;
	}

	/**
	 * Length (writeDecimal) then the bytes; null is written as empty.
	 */
	public DataOutputX writeBlob(byte[] value) throws IOException {
		if (value == null) {
			value = new byte[0];
		}
		writeDecimal(value.length);
		write(value);
		return this;
	}

	/**
	 * UTF-8 bytes as a blob; null is written as "".
	 */
	public DataOutputX writeText(String s) throws IOException {
		return writeBlob(s == null ? null : s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Type byte then body; null is written as a NullValue.
	 */
	public DataOutputX writeValue(Value value) throws IOException {
		if (value == null) {
			value = new NullValue();
		}
		writeByte(value.getValueType());
		value.write(this);
		return this;
	}

	public DataOutputX writePack(Pack pack) throws IOException {
		writeByte(pack.getPackType());
		pack.write(this);
		return this;
	}
}
