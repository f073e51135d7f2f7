package argo.common.data.pack;

/**
 * A text record, laid out as CounterCalcPack: time, objHash and its fields as a map.
 */
public class TextPack extends CounterCalcPack {

    public byte getPackType() {
        return PackEnum.TEXT;
    }
}
