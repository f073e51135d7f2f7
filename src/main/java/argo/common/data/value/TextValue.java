/*
 * Holds one string that is written as a length-prefixed blob of its UTF-8 bytes.
 */
package argo.common.data.value;

import argo.common.io.DataInputX;
import argo.common.io.DataOutputX;

import java.io.IOException;

public class TextValue implements Value {

    public String value;

    public TextValue() {
    }

    public TextValue(String value) {
        this.value = value;
    }

    @Override
    public byte getValueType() {
        return ValueEnum.TEXT;
    }

    @Override
    public void write(DataOutputX out) throws IOException {
        // A null value is written as empty text, so it reads back as "", not null.
        out.writeText(value);
    }

    @Override
    public Value read(DataInputX in) throws IOException {
        this.value = in.readText();
        return this;
    }

    @Override
    public String toString() {
        // String.valueOf shows a null value as "null".
        return String.valueOf(value);
    }
}
