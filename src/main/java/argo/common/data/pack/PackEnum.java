/*
 * Holds the one-byte type codes of the pack kinds, and create builds an empty pack for a code read
 * off the wire. toValue converts plain Java and org.json values into the Value tree that packs
 * carry.
 */
package argo.common.data.pack;

import argo.common.data.value.DecimalValue;
import argo.common.data.value.DoubleValue;
import argo.common.data.value.FloatValue;
import argo.common.data.value.ListValue;
import argo.common.data.value.MapValue;
import argo.common.data.value.NullValue;
import argo.common.data.value.TextValue;
import argo.common.data.value.Value;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class PackEnum {

    /**
     * A code returned by a pack's getPackType must lead create to that same class, as CAL_COUNTER
     * does for CounterCalcPack, so codes must stay unique.
     */
    public final static byte MAP = 10;          // Map
    public final static byte MAP_JSON = 11;          // Map/JSON
    public final static byte XLOG = 20;         // XLog
    public final static byte XLOG_PROFILE = 25; // XLogProfile
    public final static byte CAL_COUNTER = 30;
    public final static byte LOGHOUSE = 40;     // LogHouse
    public final static byte TEXT = 50;
    public final static byte DAILY_TEXT = 51;

    public final static byte PERF_COUNTER = 60;
    public final static byte PERF_SNAPSHOT = 61;

    public static final byte ALERT = 70;        // Alert
    public static final byte OBJECT = 80;         // Object
    public static final byte BASKET = 85;         // BASKET


    public static final byte WEB_TX = 90;

    public static final byte END_USER = 91;

    public final static byte TRACE = 99;

    /**
     * Returns a fresh, empty instance whose read method then fills it from the stream.
     */
    public static Pack create(byte type) {
        switch (type) {
            case MAP:
                return new MapPack();
            case MAP_JSON:
                return new MapJSON();
            case XLOG:
                return new XLogPack();
            case XLOG_PROFILE:
                return new XLogProfilePack();
            case CAL_COUNTER:
                return new CounterCalcPack();
            case LOGHOUSE:
                return new LogHousePack();
            case TEXT:
                return new TextPack();
            case DAILY_TEXT:
                return new DailyTextPack();

            case PERF_COUNTER:
                return new PerfCounterPack();
            case PERF_SNAPSHOT:
                return new PerfSnapshotPack();

            case ALERT:
                return new AlertPack();
            case OBJECT:
                return new ObjectPack();
            case BASKET:
                return new BasketPack();

            case WEB_TX:
                return new WebPack();
            case END_USER:
                return new EndUserPack();
            case TRACE:
                return new TracePack();
        }
        // This is reached only when no case matched, so an unrecognized byte such as 12 fails here
        // instead of yielding null.
        throw new RuntimeException("Unknown pack type= " + type);
    }

    /**
     * Checks run in a fixed order: null, String, Number, JSONArray, JSONObject, then a text
     * fallback.
     */
    public static Value toValue(Object value) throws Exception {
        if (value == null) {
            return new NullValue();
        } else if (value instanceof String) {
            return new TextValue((String) value);
        } else if (value instanceof Number) {
            // Float and Double keep their floating types, and every other Number, such as Integer,
            // Long or BigDecimal, goes through longValue; a BigDecimal 2.7 therefore becomes
            // DecimalValue 2.
            if (value instanceof Float) {
                return new FloatValue(((Float) value).floatValue());
            } else if (value instanceof Double) {
                return new DoubleValue(((Double) value).doubleValue());
            } else {
                return new DecimalValue(((Number) value).longValue());
            }
        } else if (value instanceof JSONArray) {
            JSONArray arr = (JSONArray) value;
            ListValue list = new ListValue();
            for (int i = 0; i < arr.length(); i++) {
                // Each element is converted recursively, so nested arrays and objects become
                // nested ListValue and MapValue.
                list.add(PackEnum.toValue(arr.get(i)));
            }
            return list;
        } else if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            MapValue m = new MapValue();
            // keys() returns a raw Iterator, hence the cast of each key to String.
            Iterator itr = json.keys();
            while (itr.hasNext()) {
                String key = (String) itr.next();
                Object o = json.get(key);
                m.put(key, toValue(o));
            }
            return m;
        } else {
            // Anything else, such as a Boolean, is stored as its text, so true becomes TextValue
            // "true".
            return new TextValue(value.toString());
        }
    }

}
