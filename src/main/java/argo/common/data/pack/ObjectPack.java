package argo.common.data.pack;

import argo.common.io.DataInputX;
import argo.common.io.DataOutputX;

import java.io.IOException;

/**
 * Announces one monitored object (the node or a server) to the Manager on each tick.
 */
public class ObjectPack implements Pack {

    public String objType;
    public int objHash;
    public String objName;
    public String address;
    public String version;
    public String userName;

    public byte getPackType() {
        return PackEnum.OBJECT;
    }

    /**
     * Field order must match read exactly: objType, objHash, objName, address, version, userName.
     */
    public void write(DataOutputX dout) throws IOException {
        dout.writeText(objType);
        dout.writeDecimal(objHash);
        dout.writeText(objName);
        dout.writeText(address);
        dout.writeText(version);
        dout.writeText(userName);
    }

    public Pack read(DataInputX din) throws IOException {
        this.objType = din.readText();
        this.objHash = (int) din.readDecimal();
        this.objName = din.readText();
        this.address = din.readText();
        this.version = din.readText();
        this.userName = din.readText();
        return this;
    }

    public String toString() {
        return "Object " + objType + " " + objName + " " + objHash + " " + address + " " + version + " " + userName;
    }
}
