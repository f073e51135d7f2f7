package argo.common.data.pack;

/**
 * A end user record, laid out as CounterCalcPack: time, objHash and its fields as a map.
 */
public class EndUserPack extends CounterCalcPack {

    public byte getPackType() {
        return PackEnum.END_USER;
    }
}
