package argo.common.data.pack;

import argo.common.io.DataInputX;
import argo.common.io.DataOutputX;

import java.io.IOException;

/**
 * A text (such as a service name) sent once under its hash, so other packs can carry the hash
 * alone. xtype names the kind of text.
 */
public class TextPack implements Pack {

    public String xtype;
    public int hash;
    public String text;

    public byte getPackType() {
        return PackEnum.TEXT;
    }

    public void write(DataOutputX dout) throws IOException {
        dout.writeText(xtype);
        dout.writeDecimal(hash);
        dout.writeText(text);
    }

    public Pack read(DataInputX din) throws IOException {
        this.xtype = din.readText();
        this.hash = (int) din.readDecimal();
        this.text = din.readText();
        return this;
    }

    public String toString() {
        return "Text " + xtype + " " + hash + " " + text;
    }
}
