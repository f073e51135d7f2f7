package argo.common.data.pack;

/**
 * A log record, laid out as CounterCalcPack: time, objHash and its fields as a map.
 */
public class LogHousePack extends CounterCalcPack {

    public byte getPackType() {
        return PackEnum.LOGHOUSE;
    }
}
