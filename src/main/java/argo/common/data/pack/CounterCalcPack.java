/*
 * Carries one set of calculated counters for an object at a timestamp. It is serialized as time,
 * objHash and a MapValue in a fixed order that read mirrors, and clear lets an instance be reused.
 */
package argo.common.data.pack;

import argo.common.data.value.MapValue;
import argo.common.data.value.Value;
import argo.common.io.DataInputX;
import argo.common.io.DataOutputX;

import java.io.IOException;

import org.apache.commons.lang3.time.DateFormatUtils;

public class CounterCalcPack implements Pack {

    public long time;
    public int objHash;
    public MapValue data = new MapValue();

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("CalC ");
        // time is taken as epoch milliseconds by DateFormatUtils.
        buf.append(DateFormatUtils.format(time, "yyyyMMdd HH:mm:ss.S"));
        buf.append(" ").append(data);
        return buf.toString();
    }

    public byte getPackType() {
        return PackEnum.CAL_COUNTER;
    }

    public void write(DataOutputX dout) throws IOException {
        dout.writeLong(this.time);
        // objHash is written as a decimal rather than a fixed-width int, and read narrows it back
        // with a cast.
        dout.writeDecimal(this.objHash);
        dout.writeValue(this.data);
    }

    public Pack read(DataInputX din) throws IOException {
        this.time = din.readLong();
        this.objHash = (int) din.readDecimal();
        // If any value other than a MapValue sits at this position, the cast throws
        // ClassCastException.
        this.data = (MapValue) din.readValue();
        return this;
    }

    public void put(String key, Value value) {
        data.put(key, value);
    }

    public void clear() {
        time = 0;
        objHash = 0;
        data.clear();
    }


}
