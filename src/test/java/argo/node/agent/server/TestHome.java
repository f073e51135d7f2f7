package argo.node.agent.server;

import argo.agent.common.message.MessageMap;
import argo.agent.common.reflection.RequestHandlerProxy;

import java.io.File;
import java.nio.file.Files;

/**
 * One stand-in home (made by stubs/make-home.sh) per test JVM, configured as -config does, with
 * the handlers loaded. Ports are shifted by a multiple of 20 taken from the pid, so test runs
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
			RequestHandlerProxy.load("argo.node.agent.server.handler");
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private TestHome() {
	}

	/** Runs a request through the handlers as the agent does. */
	public static MessageMap call(String command, MessageMap param, Object... more) throws Exception {
		Object[] args = new Object[1 + more.length];
		args[0] = param;
		System.arraycopy(more, 0, args, 1, more.length);
		return (MessageMap) RequestHandlerProxy.execute(command, args);
	}

	public static MessageMap map(String... keyValues) {
		MessageMap map = new MessageMap();
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			map.putString(keyValues[i], keyValues[i + 1]);
		}
		return map;
	}
}
