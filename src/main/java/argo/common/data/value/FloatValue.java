/*
 * Holds one float that is written as the four big-endian bytes of writeFloat, with no length
 * prefix, unlike DecimalValue.
 */
package argo.common.data.value;

import argo.common.io.DataInputX;
import argo.common.io.DataOutputX;

import java.io.IOException;

public class FloatValue implements Value {

    public float value;

    public FloatValue() {
    }

    public FloatValue(float value) {
        this.value = value;
    }

    @Override
    public byte getValueType() {
        return ValueEnum.FLOAT;
    }

    @Override
    public void write(DataOutputX out) throws IOException {
        out.writeFloat(value);
    }

    @Override
    public Value read(DataInputX in) throws IOException {
        // Fills this instance in place and returns it, so readValue can chain the read straight
        // after ValueEnum.create.
        this.value = in.readFloat();
        return this;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
