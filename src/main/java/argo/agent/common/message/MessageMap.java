/*
 * Stores each value boxed under its key in an insertion-ordered map, and the getters convert on
 * the way out. write walks the entries in order and puts a one-byte type code before each value,
 * recursing into nested maps and map lists. read rebuilds a map from those codes, so both sides
 * must use the same codes and the same order of fields.
 */
package argo.agent.common.message;

import argo.agent.common.exception.RuntimeAgentException;
import argo.agent.common.protocol.AMPObject;
import argo.common.io.DataInputX;
import argo.common.io.DataOutputX;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The typed key/value map that requests and replies carry. Keys keep their insertion order. A
 * missing String, MessageMap or list reads as null and a missing boolean as false; a missing
 * number has no value and throws.
 */
public class MessageMap implements AMPObject {

	/**
	 * These numbers are the wire format shared by writeValue and readValue. Changing one breaks
	 * the exchange with any peer that uses the old numbers.
	 */
	private static final byte NULL = 0;
	private static final byte STRING = 1;
	private static final byte INT = 2;
	private static final byte LONG = 3;
	private static final byte BOOLEAN = 4;
	private static final byte DOUBLE = 5;
	private static final byte STRING_LIST = 6;
	private static final byte MESSAGE_MAP = 7;
	private static final byte MESSAGE_MAP_LIST = 8;
	private static final byte BYTE_ARRAY = 9;

	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public void putString(String key, String value) {
		values.put(key, value);
	}

	public void putInt(String key, int value) {
		values.put(key, value);
	}

	public void putLong(String key, long value) {
		values.put(key, value);
	}

	public void putBoolean(String key, boolean value) {
		values.put(key, value);
	}

	public void putDouble(String key, double value) {
		values.put(key, value);
	}

	public void putStringList(String key, List<String> value) {
		values.put(key, value);
	}

	public void putMessageMap(String key, MessageMap value) {
		values.put(key, value);
	}

	public void putMessageMapList(String key, List<MessageMap> value) {
		values.put(key, value);
	}

	public void putByteArray(String key, byte[] value) {
		values.put(key, value);
	}

	public String getString(String key) {
		Object value = values.get(key);
		// Any stored value reads as its text, so an int 5 gives "5".
		return value == null ? null : value.toString();
	}

	public int getInt(String key) {
		Object value = number(key);
		// Text is parsed after trimming, so " 42 " gives 42. A long is narrowed, so 3000000000L
		// gives -1294967296.
		return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
	}

	public long getLong(String key) {
		Object value = number(key);
		return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
	}

	public double getDouble(String key) {
		Object value = number(key);
		return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString().trim());
	}

	public boolean getBoolean(String key) {
		Object value = values.get(key);
		// A missing key becomes the text "null" and gives false. Text gives true only for "true",
		// ignoring case.
		return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value).trim());
	}

	@SuppressWarnings("unchecked")
	public List<String> getStringList(String key) {
		// Returns the stored list itself, so changes to it change this map.
		return (List<String>) values.get(key);
	}

	public String[] getStringArray(String key) {
		List<String> list = getStringList(key);
		return list == null ? null : list.toArray(new String[list.size()]);
	}

	public MessageMap getMessageMap(String key) {
		return (MessageMap) values.get(key);
	}

	@SuppressWarnings("unchecked")
	public List<MessageMap> getMessageMapList(String key) {
		return (List<MessageMap>) values.get(key);
	}

	public byte[] getByteArray(String key) {
		return (byte[]) values.get(key);
	}

	public boolean containsKey(String key) {
		return values.containsKey(key);
	}

	public List<String> keyList() {
		// A copy, so callers may change it without touching the map.
		return new ArrayList<String>(values.keySet());
	}

	public void putAll(MessageMap other) {
		// Entries of other replace those with the same key. Nested maps and lists are shared, not
		// copied.
		values.putAll(other.values);
	}

	private Object number(String key) {
		Object value = values.get(key);
		if (value == null) {
			throw new RuntimeAgentException("No value for '" + key + "'");
		}
		return value;
	}

	/**
	 * Writes the map as its entry count, then per entry the key, a type code and the value.
	 */
	public void write(DataOutputX out) throws IOException {
		out.writeInt(values.size());
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			out.writeText(entry.getKey());
			writeValue(out, entry.getValue());
		}
	}

	@SuppressWarnings("unchecked")
	private static void writeValue(DataOutputX out, Object value) throws IOException {
		if (value == null) {
			out.writeByte(NULL);
		} else if (value instanceof String) {
			out.writeByte(STRING);
			out.writeText((String) value);
		} else if (value instanceof Integer) {
			out.writeByte(INT);
			out.writeInt((Integer) value);
		} else if (value instanceof Long) {
			out.writeByte(LONG);
			out.writeLong((Long) value);
		} else if (value instanceof Boolean) {
			out.writeByte(BOOLEAN);
			out.writeBoolean((Boolean) value);
		} else if (value instanceof Double) {
			out.writeByte(DOUBLE);
			out.writeDouble((Double) value);
		} else if (value instanceof MessageMap) {
			out.writeByte(MESSAGE_MAP);
			((MessageMap) value).write(out);
		} else if (value instanceof byte[]) {
			out.writeByte(BYTE_ARRAY);
			out.writeBlob((byte[]) value);
		} else {
			// Any other value is cast to a List, so any other type fails here with a
			// ClassCastException.
			List<Object> list = (List<Object>) value;
			// The list kind is chosen by the first item only. An empty list goes as a string list
			// and reads back as an empty list.
			boolean maps = !list.isEmpty() && list.get(0) instanceof MessageMap;
			out.writeByte(maps ? MESSAGE_MAP_LIST : STRING_LIST);
			out.writeInt(list.size());
			for (Object item : list) {
				if (maps) {
					((MessageMap) item).write(out);
				} else {
					// A presence flag comes before each item, so null items survive the trip.
					// Items that are not strings go as their toString text, so Integer 7 reads
					// back as "7".
					out.writeBoolean(item != null);
					if (item != null) {
						out.writeText(item.toString());
					}
				}
			}
		}
	}

	public static MessageMap read(DataInputX in) throws IOException {
		MessageMap map = new MessageMap();
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			String key = in.readText();
			// If a key repeats in the stream, the later value wins.
			map.values.put(key, readValue(in));
		}
		return map;
	}

	private static Object readValue(DataInputX in) throws IOException {
		byte type = in.readByte();
		switch (type) {
		case NULL:
			return null;
		case STRING:
			return in.readText();
		case INT:
			return in.readInt();
		case LONG:
			return in.readLong();
		case BOOLEAN:
			return in.readBoolean();
		case DOUBLE:
			return in.readDouble();
		case MESSAGE_MAP:
			return read(in);
		case BYTE_ARRAY:
			return in.readBlob();
		case STRING_LIST:
		case MESSAGE_MAP_LIST:
			int size = in.readInt();
			List<Object> list = new ArrayList<Object>(size);
			for (int i = 0; i < size; i++) {
				if (type == MESSAGE_MAP_LIST) {
					list.add(read(in));
				} else {
					list.add(in.readBoolean() ? in.readText() : null);
				}
			}
			return list;
		default:
			// The bytes of the unknown value are left unread, so the rest of the stream cannot be
			// parsed.
			throw new IOException("Unknown MessageMap value type : " + type);
		}
	}

	@Override
	public String toString() {
		// Byte arrays print in Object's default form, not as their contents.
		return values.toString();
	}
}
