package argo.common.data.pack;

/**
 * A daily text record, laid out as CounterCalcPack: time, objHash and its fields as a map.
 */
public class DailyTextPack extends CounterCalcPack {

    public byte getPackType() {
        return PackEnum.DAILY_TEXT;
    }
}
