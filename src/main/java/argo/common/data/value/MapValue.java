/*
 * Maps text keys to typed values; put, get and clear act directly on the public table, and write
 * and read round-trip it through DataOutputX and DataInputX.
 */
package argo.common.data.value;

import argo.common.io.DataInputX;
import argo.common.io.DataOutputX;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keys keep their insertion order. Written as the entry count (decimal), then per entry the key
 * as text and the value as a typed value.
 */
public class MapValue implements Value {

    public Map<String, Value> table = new LinkedHashMap<String, Value>();

    /**
     * Returns the previous value for the key, or null; a repeated key replaces the value but keeps
     * the key's first position.
     */
    public Value put(String key, Value value) {
        return table.put(key, value);
    }

    /**
     * Wraps the string in a TextValue; a null string still becomes a TextValue, whose body
     * writeText sends as empty text.
     */
    public Value put(String key, String value) {
        return put(key, new TextValue(value));
    }

    public Value get(String key) {
        return table.get(key);
    }

    public void clear() {
        table.clear();
    }

    @Override
    public byte getValueType() {
        return ValueEnum.MAP;
    }

    @Override
    public void write(DataOutputX out) throws IOException {
        out.writeDecimal(table.size());
        for (Map.Entry<String, Value> e : table.entrySet()) {
            out.writeText(e.getKey());
            out.writeValue(e.getValue());
        }
    }

    @Override
    public Value read(DataInputX in) throws IOException {
        // Clearing first keeps stale entries out; if the stream repeats a key, the later value
        // wins.
        table.clear();
        int count = (int) in.readDecimal();
        for (int i = 0; i < count; i++) {
            String key = in.readText();
            table.put(key, in.readValue());
        }
        return this;
    }

    @Override
    public String toString() {
        return table.toString();
    }
}
