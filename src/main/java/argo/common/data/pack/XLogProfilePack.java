package argo.common.data.pack;

import argo.common.io.DataInputX;
import argo.common.io.DataOutputX;

import java.io.IOException;

/**
 * The profile of one transaction: its id and the profile steps as raw bytes, after the CounterCalcPack body.
 */
public class XLogProfilePack extends CounterCalcPack {

    public long txid;
    public byte[] profile;

    public byte getPackType() {
        return PackEnum.XLOG_PROFILE;
    }

    public void write(DataOutputX dout) throws IOException {
        super.write(dout);
        dout.writeLong(txid);
        dout.writeBlob(profile);
    }

    public Pack read(DataInputX din) throws IOException {
        super.read(din);
        this.txid = din.readLong();
        this.profile = din.readBlob();
        return this;
    }
}
