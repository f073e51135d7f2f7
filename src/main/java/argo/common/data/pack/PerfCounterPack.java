/*
 * Carries one object's counters for one time: a time, a timetype and the object name, with the
 * counter values in a map. write and read move the four fields in the same order, so a pack
 * written by one side is read back whole by the other.
 */
package argo.common.data.pack;

import argo.common.data.value.MapValue;
import argo.common.data.value.Value;
import argo.common.io.DataInputX;
import argo.common.io.DataOutputX;

import java.io.IOException;

/**
 * Counters of one object, keyed by counter name. timetype is a TimeTypeEnum code.
 */
public class PerfCounterPack implements Pack {

    public long time;
    public byte timetype;
    public String objName;
    public MapValue data = new MapValue();

    public byte getPackType() {
        return PackEnum.PERF_COUNTER;
    }

    /**
     * Field order must match read exactly: time, timetype, objName, data.
     */
    public void write(DataOutputX dout) throws IOException {
        dout.writeLong(time);
        dout.writeByte(timetype);
        dout.writeText(objName);
        dout.writeValue(data);
    }

    public Pack read(DataInputX din) throws IOException {
        this.time = din.readLong();
        this.timetype = din.readByte();
        this.objName = din.readText();
        // The cast assumes the value was written as a MapValue, as write does.
        this.data = (MapValue) din.readValue();
        return this;
    }

    /**
     * Counters are added to the map by name before the pack is written.
     */
    public void put(String key, Value value) {
        data.put(key, value);
    }

    public String toString() {
        return "PerfCounter " + objName + " " + time + " " + timetype + " " + data;
    }
}
