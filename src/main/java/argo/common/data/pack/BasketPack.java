package argo.common.data.pack;

/**
 * A basket record, laid out as CounterCalcPack: time, objHash and its fields as a map.
 */
public class BasketPack extends CounterCalcPack {

    public byte getPackType() {
        return PackEnum.BASKET;
    }
}
