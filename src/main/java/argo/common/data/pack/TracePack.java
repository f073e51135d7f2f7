/*
 * Holds one request line of a web server's trace log and moves it to the Manager. write sends the
 * eleven texts, then the four longs, then the four ints; read takes them back in that same order.
 * The ints are written as decimals like the longs, so both sides must agree on this grouping
 * rather than on the order of the fields in the class.
 */
package argo.common.data.pack;

import argo.common.io.DataInputX;
import argo.common.io.DataOutputX;

import java.io.IOException;

/**
 * One request line of a web server's trace log.
 */
public class TracePack implements Pack {

    public String objType;
    public String instName;
    public String url;
    public String status;
    public String traceEvent;
    public String jsessionid;
    public String lenaAID;
    public String lenaSID;
    public String lenaTID;
    public String lenaUID;
    public String lenaWID;
    public long endTime;
    public long elapsedTime;
    public long lenaWTS;
    public long lenaATS;
    public int lenaTTI;
    public int lenaASTI;
    public int lenaATI;
    public int lenaWATI;

    public byte getPackType() {
        return PackEnum.TRACE;
    }

    /**
     * Field order must match read exactly: the texts, then the longs, then the ints, each in
     * declaration order.
     */
    public void write(DataOutputX dout) throws IOException {
        for (String s : new String[] { objType, instName, url, status, traceEvent, jsessionid, lenaAID, lenaSID, lenaTID, lenaUID, lenaWID }) {
            dout.writeText(s);
        }
        // The four int fields are widened into this long array, so each is written with
        // writeDecimal just like the longs.
        for (long l : new long[] { endTime, elapsedTime, lenaWTS, lenaATS, lenaTTI, lenaASTI, lenaATI, lenaWATI }) {
            dout.writeDecimal(l);
        }
    }

    public Pack read(DataInputX din) throws IOException {
        objType = din.readText();
        instName = din.readText();
        url = din.readText();
        status = din.readText();
        traceEvent = din.readText();
        jsessionid = din.readText();
        lenaAID = din.readText();
        lenaSID = din.readText();
        lenaTID = din.readText();
        lenaUID = din.readText();
        lenaWID = din.readText();
        endTime = din.readDecimal();
        elapsedTime = din.readDecimal();
        lenaWTS = din.readDecimal();
        lenaATS = din.readDecimal();
        // The int fields come back as decimals and are narrowed again with a cast, which keeps any
        // value that fit in an int on writing.
        lenaTTI = (int) din.readDecimal();
        lenaASTI = (int) din.readDecimal();
        lenaATI = (int) din.readDecimal();
        lenaWATI = (int) din.readDecimal();
        return this;
    }

    public String toString() {
        // Only the fields useful to tell one trace line from another are printed.
        return "Trace " + instName + " " + url + " " + elapsedTime + " " + lenaAID + " " + lenaTID;
    }
}
