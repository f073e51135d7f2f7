/*
 * Holds one long that is written with writeDecimal, a length byte and then only as many bytes as
 * the value needs.
 */
package argo.common.data.value;

import argo.common.io.DataInputX;
import argo.common.io.DataOutputX;

import java.io.IOException;

public class DecimalValue implements Value {

    public long value;

    public DecimalValue() {
    }

    public DecimalValue(long value) {
        this.value = value;
    }

    @Override
    public byte getValueType() {
        return ValueEnum.DECIMAL;
    }

    @Override
    public void write(DataOutputX out) throws IOException {
        // Example: 300 is outside the byte range but inside the short range, so it goes out as
        // length 2 and then a two-byte short, three bytes in all.
        out.writeDecimal(value);
    }

    @Override
    public Value read(DataInputX in) throws IOException {
        this.value = in.readDecimal();
        return this;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
