package argo.common.data.pack;

/**
 * An alert record, laid out as CounterCalcPack: time, objHash and its fields as a map.
 */
public class AlertPack extends CounterCalcPack {

    public byte getPackType() {
        return PackEnum.ALERT;
    }
}
