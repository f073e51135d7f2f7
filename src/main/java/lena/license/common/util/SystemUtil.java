package lena.license.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FileUtils;

/**
 * Facts about this machine and the installation that a license is checked against.
 */
public class SystemUtil {

	/** Value of isHyperthreadingEnabled() when the class was loaded. */
	public static final boolean isHyperthreadingEnabled = isHyperthreadingEnabled();

	private static final String BOUNCY_CASTLE_PROVIDER_NAME = "BC";
	private static final String BOUNCY_CASTLE_PROVIDER_CLASS = "org.bouncycastle.jce.provider.BouncyCastleProvider";
	private static final String CONTRACT_CODE_ENV = "CONTRACT_CODE";

	public static String getHostname() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			return StringUtil.nvl(System.getenv("HOSTNAME"), "localhost");
		}
	}

	/**
	 * @return the local host address, or the first IPv4 address of an interface that is up when
	 *         the local host name resolves to a loopback address
	 */
	private static InetAddress getHostInetAddress() {
		try {
			InetAddress local = InetAddress.getLocalHost();
			if (!local.isLoopbackAddress()) {
				return local;
			}
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address instanceof Inet4Address && !address.isLoopbackAddress() && ni.isUp()) {
						return address;
					}
				}
			}
			return local;
		} catch (IOException e) {
			return InetAddress.getLoopbackAddress();
		}
	}

	public static String getHostAddress() {
		return getHostInetAddress().getHostAddress();
	}

	/**
	 * The host address is worth showing only when it is not a loopback address.
	 */
	public static boolean showHostAddress() {
		return !getHostInetAddress().isLoopbackAddress();
	}

	/**
	 * @return MAC address (XX-XX-XX-XX-XX-XX) of the interface holding the host address, else the
	 *         first of getHardwareIdList(), else ""
	 */
	public static String getHardwareId() {
		try {
			NetworkInterface ni = NetworkInterface.getByInetAddress(getHostInetAddress());
			String hardwareId = ni == null ? null : toHardwareId(ni.getHardwareAddress());
			if (hardwareId != null) {
				return hardwareId;
			}
		} catch (IOException e) {
			// fall through to the list
		}
		List<String> hardwareIdList = getHardwareIdList();
		return hardwareIdList.isEmpty() ? "" : hardwareIdList.get(0);
	}

	/**
	 * @return MAC addresses of every non-loopback interface that has one
	 */
	public static List<String> getHardwareIdList() {
		Set<String> hardwareIds = new LinkedHashSet<String>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				String hardwareId = ni.isLoopback() ? null : toHardwareId(ni.getHardwareAddress());
				if (hardwareId != null) {
					hardwareIds.add(hardwareId);
				}
			}
		} catch (IOException e) {
			// no interface can be read
		}
		return new ArrayList<String>(hardwareIds);
	}

	public static String getHardwareIdListByString() {
		return String.join(", ", getHardwareIdList());
	}

	private static String toHardwareId(byte[] mac) {
		if (mac == null || mac.length == 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : mac) {
			sb.append(sb.length() == 0 ? "" : "-").append(String.format("%02X", b));
		}
		return sb.toString();
	}

	public static String getLenaHome() {
		return System.getProperty("lena.home");
	}

	/**
	 * @return -Dnode.uuid, else the content of LENA_HOME/etc/info/node-uuid.info (read as the agent
	 *         reads it), else null
	 */
	public static String getNodeUUID() {
		String uuid = System.getProperty("node.uuid");
		File file = new File(getLenaHome() + File.separator + "etc" + File.separator + "info" + File.separator + "node-uuid.info");
		if (uuid == null && file.exists()) {
			try {
				uuid = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
			} catch (IOException e) {
				// no uuid
			}
		}
		return uuid;
	}

	private static File getAgentConfFile() {
		return new File(System.getProperty("agent.conf", getLenaHome() + File.separator + "conf" + File.separator + "agent.conf"));
	}

	public static boolean agentConfExists() {
		return getAgentConfFile().exists();
	}

	/**
	 * @return the agent.conf properties (-Dagent.conf, else LENA_HOME/conf/agent.conf); empty when
	 *         the file is missing or unreadable
	 */
	public static Properties readAgentConf() {
		Properties props = new Properties();
		InputStream is = null;
		try {
			is = new FileInputStream(getAgentConfFile());
			props.load(is);
		} catch (IOException e) {
			// empty
		} finally {
			FileUtil.close(is);
		}
		return props;
	}

	/**
	 * @return "address:httpPort" of the Manager from agent.conf, "" without agent.conf
	 */
	public static String getManagerAddress() {
		if (!agentConfExists()) {
			return "";
		}
		Properties props = readAgentConf();
		return props.getProperty("advertiser.server.address") + ":" + props.getProperty("advertiser.server.httpPort");
	}

	/**
	 * @return {logical processors, physical cores}, counted from /proc/cpuinfo where it lists them,
	 *         else the processor count of the JVM for both
	 */
	private static int[] readCpuInfo() {
		int available = Runtime.getRuntime().availableProcessors();
		int processors = 0;
		Set<String> cores = new HashSet<String>();
		File cpuinfo = new File("/proc/cpuinfo");
		try {
			String physicalId = "";
			for (String line : cpuinfo.exists() ? FileUtils.readLines(cpuinfo, StandardCharsets.UTF_8) : Collections.<String>emptyList()) {
				String[] keyValue = line.split(":", 2);
				String key = keyValue[0].trim();
				if ("processor".equals(key)) {
					processors++;
					physicalId = "";
				} else if ("physical id".equals(key)) {
					physicalId = keyValue[1].trim();
				} else if ("core id".equals(key)) {
					cores.add(physicalId + "/" + keyValue[1].trim());
				}
			}
		} catch (IOException e) {
			processors = 0;
		}
		if (processors == 0) {
			return new int[] { available, available };
		}
		return new int[] { processors, cores.isEmpty() ? processors : cores.size() };
	}

	public static int getCpuCore() {
		return readCpuInfo()[1];
	}

	public static boolean isHyperthreadingEnabled() {
		int[] cpuInfo = readCpuInfo();
		return cpuInfo[0] > cpuInfo[1];
	}

	/**
	 * @return the encrypted contract code of a container, from the environment
	 */
	public static String getContractCode() {
		return System.getenv(CONTRACT_CODE_ENV);
	}

	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	public static boolean isWindowsPC() {
		return isWindows();
	}

	/**
	 * @return number of application servers (lena-se, lena-ee) in LENA_HOME/etc/info/install-info.xml
	 */
	public static int getInstalledAppServerCount() {
		String path = getLenaHome() + File.separator + "etc" + File.separator + "info" + File.separator + "install-info.xml";
		if (!FileUtil.exists(path)) {
			return 0;
		}
		try {
			Double count = (Double) XmlUtil.xpathEvaluate("count(//install/servers/server[type='lena-se' or type='lena-ee'])",
					XmlUtil.createDocument(path), XPathConstants.NUMBER, XPathFactory.newInstance().newXPath());
			return count.intValue();
		} catch (XPathExpressionException e) {
			throw new RuntimeException(e);
		}
	}

	public static boolean isIbmJava() {
		return System.getProperty("java.vendor", "").contains("IBM");
	}

	public static boolean isExistsBouncyCastleProvider() {
		return Security.getProvider(BOUNCY_CASTLE_PROVIDER_NAME) != null;
	}

	public static void addBouncyCastleProvider() {
		try {
			Security.addProvider((Provider) Class.forName(BOUNCY_CASTLE_PROVIDER_CLASS).getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Bouncy Castle provider is not on the classpath.", e);
		}
	}

	public static void removeBouncyCastleProvider() {
		Security.removeProvider(BOUNCY_CASTLE_PROVIDER_NAME);
	}
}
