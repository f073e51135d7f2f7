package argo.common.util;

import java.lang.management.ManagementFactory;

/**
 * Facts about this JVM and its machine, as the platform MXBeans report them.
 */
public class SysJMX {

	/**
	 * The host name part of the runtime name "pid@host".
	 */
	public static String getHostName() {
		String name = ManagementFactory.getRuntimeMXBean().getName();
		return name.substring(name.indexOf('@') + 1);
	}
}
