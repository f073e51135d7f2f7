package argo.common.data.pack;

import argo.common.io.DataInputX;
import argo.common.io.DataOutputX;

import java.io.IOException;

/**
 * A map carried as JSON text.
 */
public class MapJSON implements Pack {

    public String json;

    public byte getPackType() {
        return PackEnum.MAP_JSON;
    }

    public void write(DataOutputX dout) throws IOException {
        dout.writeText(json);
    }

    public Pack read(DataInputX din) throws IOException {
        this.json = din.readText();
        return this;
    }

    public String toString() {
        return "MapJSON " + json;
    }
}
