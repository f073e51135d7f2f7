package argo.common.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import argo.common.data.TimeTypeEnum;
import argo.common.data.pack.PerfCounterPack;
import argo.common.data.value.BlobValue;
import argo.common.data.value.DecimalValue;
import argo.common.data.value.DoubleValue;
import argo.common.data.value.FloatValue;
import argo.common.data.value.ListValue;
import argo.common.data.value.MapValue;
import argo.common.data.value.NullValue;
import argo.common.data.value.TextValue;
import argo.tie.net.NetCafe;

import org.junit.Test;

/** The UDP datagram format: NetCafe.JAVA, then the pack, decoded as the Manager does. */
public class DataRoundTripTest {

	@Test
	public void perfCounterPackWithEveryValueTypeRoundTrips() throws Exception {
		PerfCounterPack pack = new PerfCounterPack();
		pack.timetype = TimeTypeEnum.REALTIME.getCode();
		pack.objName = "/host/web01/8080";
		MapValue inner = new MapValue();
		inner.put("jvmRoute", "was01");
		pack.put("null", new NullValue());
		pack.put("small", new DecimalValue(-7));
		pack.put("short", new DecimalValue(300));
		pack.put("int", new DecimalValue(-70000));
		pack.put("long", new DecimalValue(Long.MIN_VALUE));
		pack.put("float", new FloatValue(1.5f));
		pack.put("double", new DoubleValue(2.25));
		pack.put("text", new TextValue("가나 ok"));
		pack.put("blob", new BlobValue(new byte[] { 1, 2, 3 }));
		pack.put("list", new ListValue().add(inner).add(new DecimalValue(0)));

		DataOutputX out = new DataOutputX();
		out.write(NetCafe.JAVA);
		out.writePack(pack);
		byte[] datagram = out.toByteArray();

		DataInputX in = new DataInputX(datagram);
		assertArrayEquals(NetCafe.JAVA, in.read(NetCafe.JAVA.length));
		PerfCounterPack read = (PerfCounterPack) in.readPack();
		assertEquals(-1, in.read());

		assertEquals(pack.objName, read.objName);
		assertEquals(1, read.timetype);
		assertTrue(read.data.get("null") instanceof NullValue);
		assertEquals(-70000, ((DecimalValue) read.data.get("int")).value);
		assertEquals(Long.MIN_VALUE, ((DecimalValue) read.data.get("long")).value);
		assertEquals(1.5f, ((FloatValue) read.data.get("float")).value, 0);
		assertEquals("가나 ok", ((TextValue) read.data.get("text")).value);
		assertArrayEquals(new byte[] { 1, 2, 3 }, ((BlobValue) read.data.get("blob")).value);
		MapValue readInner = (MapValue) ((ListValue) read.data.get("list")).value.get(0);
		assertEquals("was01", ((TextValue) readInner.get("jvmRoute")).value);

		DataOutputX again = new DataOutputX();
		again.write(NetCafe.JAVA);
		again.writePack(read);
		assertArrayEquals(datagram, again.toByteArray());
	}
}
