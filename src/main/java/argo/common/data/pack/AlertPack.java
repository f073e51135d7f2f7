package argo.common.data.pack;

import argo.common.io.DataInputX;
import argo.common.io.DataOutputX;

import java.io.IOException;

/**
 * An alert about one object: level, title and message, after the CounterCalcPack body.
 */
public class AlertPack extends CounterCalcPack {

    public byte level;
    public String title;
    public String message;

    public byte getPackType() {
        return PackEnum.ALERT;
    }

    public void write(DataOutputX dout) throws IOException {
        super.write(dout);
        dout.writeByte(level);
        dout.writeText(title);
        dout.writeText(message);
    }

    public Pack read(DataInputX din) throws IOException {
        super.read(din);
        this.level = din.readByte();
        this.title = din.readText();
        this.message = din.readText();
        return this;
    }

    public String toString() {
        return "Alert " + level + " " + title + " " + message;
    }
}
