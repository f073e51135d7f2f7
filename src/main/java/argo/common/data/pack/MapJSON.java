package argo.common.data.pack;

/**
 * A map record in JSON, laid out as CounterCalcPack: time, objHash and its fields as a map.
 */
public class MapJSON extends CounterCalcPack {

    public byte getPackType() {
        return PackEnum.MAP_JSON;
    }
}
