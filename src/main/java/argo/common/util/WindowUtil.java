package argo.common.util;

import java.io.File;

public class WindowUtil {

	/**
	 * Marker file, relative to the installation's home, that says the agent runs as a Windows service.
	 */
	public static final String SERVICE_MODE_FILE = "etc" + File.separator + "info" + File.separator + "service-mode.info";

	/**
	 * True when the agent of this installation was installed as a Windows service, so that its stop
	 * runs inside the service JVM.
	 */
	public static boolean isServiceMode(String lenaHome) {
		return lenaHome != null && new File(lenaHome, SERVICE_MODE_FILE).exists();
	}
}
