package argo.common.data.pack;

/**
 * A web transaction record, laid out as CounterCalcPack: time, objHash and its fields as a map.
 */
public class WebPack extends CounterCalcPack {

    public byte getPackType() {
        return PackEnum.WEB_TX;
    }
}
