/*
 * DataInputX.readValue reads a type byte, create turns it into an empty instance, and that
 * instance's read then consumes the body.
 */
package argo.common.data.value;

/**
 * Byte codes identify each value type on the wire; create maps a code back to an empty instance
 * to read into.
 */
public class ValueEnum {

    /**
     * writeValue puts these codes on the wire, so changing one stops older data from reading back.
     */
    public final static byte NULL = 0;
    public final static byte DECIMAL = 20;
    public final static byte FLOAT = 30;
    public final static byte DOUBLE = 40;
    public final static byte TEXT = 50;
    public final static byte BLOB = 60;
    public final static byte LIST = 70;
    public final static byte MAP = 80;

    /**
     * Example: byte 50 yields an empty TextValue; a byte not among the eight constants throws a
     * RuntimeException instead of returning null, so reading stops there.
     */
    public static Value create(byte type) {
        switch (type) {
            case NULL:
                return new NullValue();
            case DECIMAL:
                return new DecimalValue();
            case FLOAT:
                return new FloatValue();
            case DOUBLE:
                return new DoubleValue();
            case TEXT:
                return new TextValue();
            case BLOB:
                return new BlobValue();
            case LIST:
                return new ListValue();
            case MAP:
                return new MapValue();
        }
        throw new RuntimeException("Unknown value type= " + type);
    }
}
