package argo.common.data.pack;

import argo.common.data.value.MapValue;
import argo.common.data.value.Value;
import argo.common.io.DataInputX;
import argo.common.io.DataOutputX;

import java.io.IOException;

/**
 * A bare map, written as one map value.
 */
public class MapPack implements Pack {

    public MapValue data = new MapValue();

    public byte getPackType() {
        return PackEnum.MAP;
    }

    public void write(DataOutputX dout) throws IOException {
        dout.writeValue(data);
    }

    public Pack read(DataInputX din) throws IOException {
        this.data = (MapValue) din.readValue();
        return this;
    }

    public void put(String key, Value value) {
        data.put(key, value);
    }

    public String toString() {
        return "Map " + data;
    }
}
