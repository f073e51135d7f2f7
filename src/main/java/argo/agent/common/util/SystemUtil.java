package argo.agent.common.util;

import argo.agent.common.exception.RuntimeAgentException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.hyperic.sigar.Mem;
import org.hyperic.sigar.ProcCpu;
import org.hyperic.sigar.ProcExe;
import org.hyperic.sigar.ProcMem;
import org.hyperic.sigar.ProcState;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;

import com.sun.tools.attach.VirtualMachine;

/**
 * Facts about the processes of this machine, through Sigar, and JMX connections to local JVMs by
 * pid, through the attach API.
 */
public class SystemUtil {

	private static final Sigar SIGAR = new Sigar();

	private static final ExecutorService JMX_EXECUTOR = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "JMXConnector");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * The pid of the first process whose command line contains the text, or -1.
	 */
	public static long getProcessID(String commandLinePart) {
		return getProcessID(commandLinePart, false);
	}

	/**
	 * The pid of the first process whose executable path (byExe) or command line contains the
	 * text, or -1.
	 */
	public static synchronized long getProcessID(String text, boolean byExe) {
		long self = SIGAR.getPid();
		try {
			for (long pid : SIGAR.getProcList()) {
				if (pid == self) {
					continue;
				}
				try {
					String found = byExe ? SIGAR.getProcExe(pid).getName() : String.join(" ", SIGAR.getProcArgs(pid));
					if (found != null && found.contains(text)) {
						return pid;
					}
				} catch (SigarException e) {
					// The process ended or is not readable.
				}
			}
		} catch (SigarException e) {
			return -1;
		}
		return -1;
	}

	/** The state of the process, or null where there is none. */
	public static synchronized ProcState getProcessState(long pid) {
		try {
			return SIGAR.getProcState(pid);
		} catch (SigarException e) {
			return null;
		}
	}

	/** The executable of the process, or null where there is none. */
	public static synchronized ProcExe getProcessExe(long pid) {
		try {
			return SIGAR.getProcExe(pid);
		} catch (SigarException e) {
			return null;
		}
	}

	/** The CPU times of the process, or null where there is none. */
	public static synchronized ProcCpu getProcCpu(long pid) {
		try {
			return SIGAR.getProcCpu(pid);
		} catch (SigarException e) {
			return null;
		}
	}

	/** The memory of the process, or null where there is none. */
	public static synchronized ProcMem getProcMem(long pid) {
		try {
			return SIGAR.getProcMem(pid);
		} catch (SigarException e) {
			return null;
		}
	}

	/** The machine's memory, or null where it can't be read. */
	public static synchronized Mem getMem() {
		try {
			return SIGAR.getMem();
		} catch (SigarException e) {
			return null;
		}
	}

	/** CPU use of the whole machine in percent. */
	public static synchronized double getCpuUsage() {
		try {
			return SIGAR.getCpuPerc().getCombined() * 100.0;
		} catch (SigarException e) {
			return 0;
		}
	}

	/** Memory use of the whole machine in percent. */
	public static synchronized double getMemoryUsage() {
		try {
			return SIGAR.getMem().getUsedPercent();
		} catch (SigarException e) {
			return 0;
		}
	}

	/**
	 * A connected JMX connector to the JVM of the pid, or null when it can't be reached.
	 */
	public static JMXConnector getJMXConnector(long pid) {
		try {
			VirtualMachine vm = VirtualMachine.attach(String.valueOf(pid));
			try {
				String address = vm.startLocalManagementAgent();
				return JMXConnectorFactory.connect(new JMXServiceURL(address));
			} finally {
				vm.detach();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A connected JMX connector to the JVM of the pid, or null when it can't be reached within
	 * timeout ms.
	 */
	public static JMXConnector getJMXConnector(final long pid, long timeout) {
		Future<JMXConnector> future = JMX_EXECUTOR.submit(new Callable<JMXConnector>() {
			public JMXConnector call() throws Exception {
				return getJMXConnector(pid);
			}
		});
		try {
			return future.get(timeout, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			future.cancel(true);
			return null;
		}
	}

	/**
	 * The system properties of the JVM of the pid, through the attach API.
	 *
	 * @throws RuntimeAgentException when the JVM cannot be attached to
	 */
	public static Properties getSystemProperties(long pid) {
		try {
			VirtualMachine vm = VirtualMachine.attach(String.valueOf(pid));
			try {
				return vm.getSystemProperties();
			} finally {
				vm.detach();
			}
		} catch (Exception e) {
			throw new RuntimeAgentException("Fail to read the system properties of process " + pid, e);
		}
	}

	/**
	 * The environment of a process, from /proc; null where it can't be read.
	 */
	public static Map<String, String> getSystemEnvironment(long pid) {
		File environ = new File("/proc/" + pid + "/environ");
		if (!environ.canRead()) {
			return null;
		}
		try {
			Map<String, String> env = new HashMap<String, String>();
			for (String entry : new String(Files.readAllBytes(environ.toPath())).split("\0")) {
				int split = entry.indexOf('=');
				if (split > 0) {
					env.put(entry.substring(0, split), entry.substring(split + 1));
				}
			}
			return env;
		} catch (IOException e) {
			return null;
		}
	}
}
