/*
 * Wraps a byte array as a Value that can be written to and read from the data streams. Two
 * instances compare, hash and test equal by array content.
 */
package argo.common.data.value;

import argo.common.io.DataInputX;
import argo.common.io.DataOutputX;
import argo.common.util.CompareUtil;

import java.io.IOException;
import java.util.Arrays;

public class BlobValue implements Value, Comparable {

    public byte[] value;

    /**
     * Leaves value null so that read can fill it.
     */
    public BlobValue() {
    }

    public BlobValue(byte[] value) {
        // A null argument becomes an empty array, so only the no-arg constructor leaves value
        // null.
        this.value = (value == null) ? new byte[0] : value;
    }

    @Override
    public int compareTo(Object o) {
        if (o instanceof BlobValue) {
            // A null array sorts before any non-null one, and a BlobValue compared with any other
            // type reports itself as greater.
            if (value == null) {
                return ((BlobValue) o).value == null ? 0 : -1;
            }
            return CompareUtil.compareTo(value, ((BlobValue) o).value);
        }
        return 1;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof BlobValue) {
            if (this.value == null)
                return ((BlobValue) o).value == null;
            // Equality is by content, matching Arrays.hashCode below so that equal blobs hash
            // alike.
            return Arrays.equals(this.value, ((BlobValue) o).value);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        if (value == null)
            return 0;
        return Arrays.hashCode(value);
    }

    @Override
    public byte getValueType() {
        return ValueEnum.BLOB;
    }

    @Override
    public void write(DataOutputX out) throws IOException {
        out.writeBlob(value);
    }

    @Override
    public Value read(DataInputX in) throws IOException {
        this.value = in.readBlob();
        return this;
    }

    @Override
    public String toString() {
        if (value == null) {
            return null;
        } else {
            // Only the length is shown; e.g. a 3-byte array prints as "byte[3]".
            return "byte[" + value.length + "]";
        }
    }

    public Object toJavaObject() {
        // The same array is returned, so changes to it change this value.
        return value;
    }
}
