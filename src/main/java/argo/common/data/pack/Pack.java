package argo.common.data.pack;

import argo.common.io.DataInputX;
import argo.common.io.DataOutputX;

import java.io.IOException;

/**
 * A unit sent to the Manager. On the wire a pack is its PackEnum code, then the body that write
 * gives and read takes back.
 */
public interface Pack {

    byte getPackType();

    void write(DataOutputX out) throws IOException;

    Pack read(DataInputX in) throws IOException;
}
