package argo.common.data.pack;

/**
 * A snapshot of counters record, laid out as CounterCalcPack: time, objHash and its fields as a map.
 */
public class PerfSnapshotPack extends CounterCalcPack {

    public byte getPackType() {
        return PackEnum.PERF_SNAPSHOT;
    }
}
