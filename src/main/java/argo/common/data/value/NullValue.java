package argo.common.data.value;

import argo.common.io.DataInputX;
import argo.common.io.DataOutputX;

/**
 * No value; only its type byte goes on the wire.
 */
public class NullValue implements Value {

    @Override
    public byte getValueType() {
        return ValueEnum.NULL;
    }

    @Override
    public void write(DataOutputX out) {
    }

    @Override
    public Value read(DataInputX in) {
        return this;
    }

    @Override
    public String toString() {
        return "null";
    }
}
