package argo.common.data.pack;

import argo.common.io.DataInputX;
import argo.common.io.DataOutputX;

import java.io.IOException;

/**
 * A TextPack kept per day: the date (yyyyMMdd) comes first.
 */
public class DailyTextPack extends TextPack {

    public String date;

    public byte getPackType() {
        return PackEnum.DAILY_TEXT;
    }

    public void write(DataOutputX dout) throws IOException {
        dout.writeText(date);
        super.write(dout);
    }

    public Pack read(DataInputX din) throws IOException {
        this.date = din.readText();
        return super.read(din);
    }

    public String toString() {
        return date + " " + super.toString();
    }
}
