package argo.common.data.value;

import argo.common.io.DataInputX;
import argo.common.io.DataOutputX;

import java.io.IOException;

/**
 * A typed value of the counter packs. On the wire a value is its type byte (see ValueEnum), then
 * the body that write gives and read takes back.
 */
public interface Value {

    byte getValueType();

    void write(DataOutputX out) throws IOException;

    Value read(DataInputX in) throws IOException;
}
