/*
 * Holds one double that is written as the eight big-endian bytes of writeDouble, with no length
 * prefix, unlike DecimalValue.
 */
package argo.common.data.value;

import argo.common.io.DataInputX;
import argo.common.io.DataOutputX;

import java.io.IOException;

public class DoubleValue implements Value {

    public double value;

    public DoubleValue() {
    }

    public DoubleValue(double value) {
        this.value = value;
    }

    @Override
    public byte getValueType() {
        return ValueEnum.DOUBLE;
    }

    @Override
    public void write(DataOutputX out) throws IOException {
        out.writeDouble(value);
    }

    @Override
    public Value read(DataInputX in) throws IOException {
        // Fills this instance in place and returns it, so readValue can chain the read straight
        // after ValueEnum.create.
        this.value = in.readDouble();
        return this;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
