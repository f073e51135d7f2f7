package argo.common.data.pack;

/**
 * A transaction profile record, laid out as CounterCalcPack: time, objHash and its fields as a map.
 */
public class XLogProfilePack extends CounterCalcPack {

    public byte getPackType() {
        return PackEnum.XLOG_PROFILE;
    }
}
