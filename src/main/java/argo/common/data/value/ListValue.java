/*
 * Holds an ordered list of typed values, each written through writeValue, so one list can mix
 * types and can nest lists or maps.
 */
package argo.common.data.value;

import argo.common.io.DataInputX;
import argo.common.io.DataOutputX;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Written as the element count (decimal), then each element as a typed value.
 */
public class ListValue implements Value {

    public List<Value> value = new ArrayList<Value>();

    /**
     * Returns this, so adds can be chained, as in new ListValue().add(a).add(b).
     */
    public ListValue add(Value v) {
        value.add(v);
        return this;
    }

    @Override
    public byte getValueType() {
        return ValueEnum.LIST;
    }

    @Override
    public void write(DataOutputX out) throws IOException {
        out.writeDecimal(value.size());
        for (Value v : value) {
            out.writeValue(v);
        }
    }

    @Override
    public Value read(DataInputX in) throws IOException {
        // Clearing first lets an instance be reused for read without keeping earlier elements.
        value.clear();
        // The count is read as a long and cast to int; a count of 0 leaves the list empty.
        int count = (int) in.readDecimal();
        for (int i = 0; i < count; i++) {
            value.add(in.readValue());
        }
        return this;
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
