package argo.node.agent.server;

import argo.agent.common.message.MessageMap;
import argo.agent.common.reflection.RequestHandlerProxy;

import java.io.File;
import java.nio.file.Files;

/**
 * One stand-in home (made by stubs/make-home.sh) per test JVM, configured as -config does, and the
 * agent started on it as -start does. Ports are shifted by a multiple of 20 taken from the pid, so test runs
 * side by side don't collide.
 */
public final class TestHome {

	public static final int OFFSET = 20 * (1 + (int) (ProcessHandle.current().pid() % 40));
	public static final int AGENT_PORT = 16800 + OFFSET;
	public static final File HOME;

	static {
		try {
			File dir = Files.createTempDirectory("lena-home").toFile();
			dir.setReadable(true, false);
			dir.setExecutable(true, false);
			Process make = new ProcessBuilder("bash", "stubs/make-home.sh", dir.getPath(), String.valueOf(OFFSET))
					.inheritIO().start();
			if (make.waitFor() != 0) {
				throw new IllegalStateException("make-home.sh failed");
			}
			HOME = dir.getCanonicalFile();
			System.setProperty("lena.home", HOME.getPath());
			NodeAgentServer.main(new String[] { "-config", String.valueOf(AGENT_PORT) });
			// The agent itself, as -start runs it: handlers, status pool, timers and the listener.
			// Not a lambda: its body would wait for this class's initialisation to end.
			final String[] start = { "-start", String.valueOf(AGENT_PORT) };
			Thread agent = new Thread(new Runnable() {
				public void run() {
					try {
						NodeAgentServer.main(start);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, "test-agent");
			agent.setDaemon(true);
			agent.start();
			for (int i = 0; i < 600 && !listening(); i++) {
				Thread.sleep(100);
			}
			if (!listening()) {
				throw new IllegalStateException("The agent did not start on port " + AGENT_PORT);
			}
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private TestHome() {
	}

	private static boolean listening() {
		try (java.net.Socket probe = new java.net.Socket("127.0.0.1", AGENT_PORT)) {
			return true;
		} catch (java.io.IOException notYet) {
			return false;
		}
	}

	/** Runs a request through the handlers as the agent does. */
	public static MessageMap call(String command, MessageMap param, Object... more) throws Exception {
		Object[] args = new Object[1 + more.length];
		args[0] = param;
		System.arraycopy(more, 0, args, 1, more.length);
		return (MessageMap) RequestHandlerProxy.execute(command, args);
	}

	/**
	 * Starts a stand-in server of the home with its start.sh and waits (at most 10 s) until the agent's status pool,
	 * started here once per JVM, sees it running. Stop it with stopServer.
	 */
	public static void startServer(String id) throws Exception {
		new ProcessBuilder("bash", HOME + "/servers/" + id + "/start.sh").inheritIO().start().waitFor();
		try {
			argo.node.agent.server.status.ProcessStatusManager.start();
		} catch (IllegalStateException startedBefore) {
			// the status pool runs once per JVM
		}
		for (int i = 0; i < 100 && argo.node.agent.server.status.ProcessStatusManager.getProcessStatus(id).getStatus()
				!= argo.node.agent.server.status.Status.NORMAL_RUNNING; i++) {
			Thread.sleep(100);
		}
	}

	public static void stopServer(String id) throws Exception {
		new ProcessBuilder("bash", HOME + "/servers/" + id + "/stop.sh").inheritIO().start().waitFor();
	}

	public static MessageMap map(String... keyValues) {
		MessageMap map = new MessageMap();
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			map.putString(keyValues[i], keyValues[i + 1]);
		}
		return map;
	}
}
