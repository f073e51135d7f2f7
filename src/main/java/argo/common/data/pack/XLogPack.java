package argo.common.data.pack;

/**
 * A transaction record, laid out as CounterCalcPack: time, objHash and its fields as a map.
 */
public class XLogPack extends CounterCalcPack {

    public byte getPackType() {
        return PackEnum.XLOG;
    }
}
