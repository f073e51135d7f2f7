package argo.agent.common.executor;

import argo.agent.common.env.Environment;
import argo.agent.common.exception.RuntimeAgentException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a script of a server or of the agent home, such as "bin/print-env" or "/start", from a work
 * folder. The command is found under the work folder with or without a leading separator; where
 * no such file exists the platform's script extension (.sh, or .bat on Windows) is added. Standard
 * output and error are captured.
 */
public class CommandExecutor {

	/** How long a command started without waiting may take to return before it is left running. */
	private static final long NO_WAIT_TIME = 10000L;

	private final String workDir;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final ByteArrayOutputStream err = new ByteArrayOutputStream();

	public CommandExecutor(String workDir) {
		this.workDir = workDir;
	}

	public int execute(String command, String[] args, String stdin, boolean wait) {
		return execute(command, args, stdin, wait, 0L, NO_WAIT_TIME);
	}

	public int execute(String command, String[] args, String stdin, boolean wait, long timeout) {
		return execute(command, args, stdin, wait, timeout, NO_WAIT_TIME);
	}

	/**
	 * Runs the command. With wait, it waits for the exit (at most timeout ms when timeout is
	 * positive, after which the command is ended and -1 returned). Without wait, it waits at most
	 * waitTime ms: a command that has returned by then gives its exit value, one still running is
	 * left running and gives 0.
	 */
	public int execute(String command, String[] args, String stdin, boolean wait, long timeout, long waitTime) {
		try {
			return run(command, args, stdin, wait, timeout, waitTime);
		} catch (IOException e) {
			throw new RuntimeAgentException(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeAgentException(e);
		}
	}

	private int run(String command, String[] args, String stdin, boolean wait, long timeout, long waitTime)
			throws IOException, InterruptedException {
		File script = resolve(command);
		List<String> cmd = new ArrayList<String>();
		if (Environment.isWindows()) {
			cmd.add("cmd.exe");
			cmd.add("/c");
		} else if (!script.canExecute()) {
			cmd.add("sh");
		}
		cmd.add(script.getAbsolutePath());
		if (args != null) {
			for (String arg : args) {
				cmd.add(arg);
			}
		}

		Process process = new ProcessBuilder(cmd).directory(new File(workDir)).start();
		Thread outPump = pump(process.getInputStream(), out);
		Thread errPump = pump(process.getErrorStream(), err);
		try (OutputStream in = process.getOutputStream()) {
			if (stdin != null) {
				in.write(stdin.getBytes(Charset.defaultCharset()));
			}
		} catch (IOException e) {
			// The command ended without reading its input.
		}

		boolean exited;
		if (wait) {
			exited = timeout > 0 ? process.waitFor(timeout, TimeUnit.MILLISECONDS) : process.waitFor() >= 0;
			if (!exited) {
				process.destroyForcibly();
				return -1;
			}
		} else {
			exited = process.waitFor(waitTime, TimeUnit.MILLISECONDS);
		}
		// A child left in the background may keep the pipes open, so the pumps get a short while.
		outPump.join(2000L);
		errPump.join(2000L);
		return exited ? process.exitValue() : 0;
	}

	private File resolve(String command) {
		String name = command.startsWith("/") || command.startsWith("\\") ? command.substring(1) : command;
		File script = new File(workDir, name);
		if (!script.isFile()) {
			script = new File(workDir, name + (Environment.isWindows() ? ".bat" : ".sh"));
		}
		return script;
	}

	private static Thread pump(final InputStream in, final ByteArrayOutputStream to) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				byte[] buffer = new byte[4096];
				try {
					for (int n; (n = in.read(buffer)) > 0;) {
						synchronized (to) {
							to.write(buffer, 0, n);
						}
					}
				} catch (IOException e) {
					// The stream closed.
				}
			}
		}, "CommandExecutor-pump");
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	public ByteArrayOutputStream getOut() {
		return out;
	}

	public ByteArrayOutputStream getErr() {
		return err;
	}
}
