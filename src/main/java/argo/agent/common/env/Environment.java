/*
 * Keeps the agent's settings in one Properties object, which load swaps out as a whole, so readers
 * see either the old set or the new one. The host facts are read from JVM system properties and
 * InetAddress on each call. getVersion reads the release XML again on every call.
 */
package argo.agent.common.env;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The agent's settings, read from ${lena.home}/conf/agent.conf, and facts about this host. Before
 * load every property is unset, so a getProperty with a default gives the default.
 */
public class Environment {
	private static final Logger LOGGER = LoggerFactory.getLogger(Environment.class);

	/**
	 * Volatile so that a Properties object assigned by load on one thread is seen by getProperty
	 * on every other thread. It starts empty.
	 */
	private static volatile Properties properties = new Properties();

	/**
	 * Loads (or reloads) the settings file.
	 */
	public static void load(String absPath) {
		Properties loaded = new Properties();
		try (InputStream in = new FileInputStream(absPath)) {
			loaded.load(in);
		} catch (IOException e) {
			LOGGER.error("Fail to load " + absPath + " : " + e.getMessage());
		}
		// Assigned even after a failed read, so a missing file leaves the settings empty and each
		// getProperty falls back to its default.
		properties = loaded;
	}

	public static String getProperty(String key) {
		return properties.getProperty(key);
	}

	public static String getProperty(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	public static boolean isWindows() {
		// For example, "Windows 10" lowercases to "windows 10" and matches. A missing os.name
		// reads as "" and gives false.
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	public static boolean isIbmVm() {
		return System.getProperty("java.vm.vendor", "").contains("IBM");
	}

	public static String getHostAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			// When the local host name cannot be resolved, the loopback address is used, such as
			// 127.0.0.1.
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}

	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress().getHostName();
		}
	}

	/**
	 * The product version, //release/version of ${lena.home}/etc/info/release-info.xml.
	 */
	public static String getVersion() {
		File releaseInfo = new File(System.getProperty("lena.home"), "etc" + File.separator + "info" + File.separator
				+ "release-info.xml");
		try {
			// A document without the element evaluates to an empty string, not null.
			return XPathFactory.newInstance().newXPath().evaluate("//release/version",
					DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(releaseInfo)).trim();
		} catch (Exception e) {
			LOGGER.error("Fail to read version from " + releaseInfo + " : " + e.getMessage());
			// Null only when the file cannot be read or parsed, or when the XPath evaluation
			// fails.
			return null;
		}
	}
}
