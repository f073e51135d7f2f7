package argo.common.data.pack;

/**
 * A map record, laid out as CounterCalcPack: time, objHash and its fields as a map.
 */
public class MapPack extends CounterCalcPack {

    public byte getPackType() {
        return PackEnum.MAP;
    }
}
