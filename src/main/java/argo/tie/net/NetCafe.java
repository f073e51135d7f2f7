package argo.tie.net;

/**
 * Markers that open each datagram sent to the Manager, naming the kind of sender.
 */
public class NetCafe {

	/**
	 * One marker byte: the packs that follow come from a Java agent.
	 */
	public static final byte[] JAVA = { 'J' };
}
