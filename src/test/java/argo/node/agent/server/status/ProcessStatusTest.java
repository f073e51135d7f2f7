/*
 * Checks the agent's server list and its process watch against TestHome.HOME. The server list is
 * read from install-info.xml and each server's environment. Requests keep succeeding from two
 * threads while a third keeps changing the modification time of install-info.xml or env.sh. The
 * watch follows web01 through start, stop and a kill -9 with recovery on, and after
 * ProcessStatusManager itself is stopped and started again. waitFor polls the manager's status
 * until it matches.
 */
package argo.node.agent.server.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import argo.agent.common.message.MessageMap;
import argo.node.agent.server.TestHome;
import argo.node.agent.server.common.ArgoServer;
import argo.node.agent.server.util.ArgoServerUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** The watch on the installed servers, on the stand-in home. */
public class ProcessStatusTest {

	/**
	 * Polls every 200 ms, up to 300 times (60 s), for the expected status with a pid other than
	 * notPid. The last status seen is returned even after a timeout, so the caller's assertEquals
	 * shows what was reached.
	 */
	private static Status waitFor(String id, Status expected, long notPid) throws InterruptedException {
		ProcessStatus status = null;
		for (int i = 0; i < 300 && (status == null || status.getStatus() != expected || status.getPid() == notPid); i++) {
			Thread.sleep(200);
			status = ProcessStatusManager.getProcessStatus(id);
		}
		return status.getStatus();
	}

	@BeforeClass
	public static void makeHome() {
		assertTrue(TestHome.HOME.isDirectory());
	}

	@Test
	public void listsEveryServerWithItsOwnPortAfterReadingItsEnvironment() throws Exception {
		// Counts the servers by splitting on the <server> tag: the pieces minus one.
		String xml = FileUtils.readFileToString(new File(TestHome.HOME, "etc/info/install-info.xml"), StandardCharsets.UTF_8);
		for (ArgoServer server : ArgoServerUtil.getArgoServerList()) {
			// Each server's environment is read before its port is checked.
			ArgoServerUtil.getEnvInfo(server.getId(), server.getPath());
		}
		assertEquals(xml.split("<server>").length - 1, ArgoServerUtil.getArgoServerList().size());
		assertEquals(17110 + TestHome.OFFSET, ArgoServerUtil.getArgoServer("was01").getPort());
		assertEquals(17100 + TestHome.OFFSET, ArgoServerUtil.getArgoServer("web01").getPort());
	}

	/** Runs the request 400 times from two threads while change runs over and over in a third; fails on any error. */
	private static void whileChanging(Runnable change, String command, MessageMap param) throws Exception {
		// Signals the changer to stop; the finally block sets it even when a call fails.
		AtomicBoolean done = new AtomicBoolean();
		Thread changer = new Thread(() -> {
			while (!done.get()) {
				change.run();
			}
		});
		changer.start();
		ExecutorService callers = Executors.newFixedThreadPool(2);
		try {
			List<Future<MessageMap>> calls = new ArrayList<Future<MessageMap>>();
			for (int i = 0; i < 400; i++) {
				// Both pool threads share the same param map across all 400 calls.
				calls.add(callers.submit(() -> TestHome.call(command, param)));
			}
			for (Future<MessageMap> call : calls) {
				// get rethrows any failure of a call wrapped in an ExecutionException, which fails
				// the test.
				call.get();
			}
		} finally {
			done.set(true);
			callers.shutdown();
			// Waits for the changer's current change to finish, so it does not keep touching files
			// after the test.
			changer.join();
		}
	}

	@Test
	public void serversStayKnownWhileInstallInfoIsReloaded() throws Exception {
		File installInfo = new File(TestHome.HOME, "etc/info/install-info.xml");
		long modified = installInfo.lastModified();
		// Swaps between the original time and one second later, so each change is a new time while
		// the file returns to its first date each second round.
		whileChanging(() -> installInfo.setLastModified(installInfo.lastModified() == modified ? modified + 1000 : modified),
				"/monitoring/retrieveThreadDumpList", TestHome.map("serverName", "was01"));
	}

	@Test
	public void environmentStaysKnownWhileEnvShIsReloaded() throws Exception {
		File env = new File(TestHome.HOME, "servers/web01/env.sh");
		whileChanging(() -> {
			// Adds 1 ms per round, with a 1 ms pause, so the time keeps moving while the requests
			// read the environment.
			env.setLastModified(env.lastModified() + 1);
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
			}
		}, "/apacheServer/retrieveVhostList", TestHome.map("serverName", "web01"));
	}

	@Test
	public void followsStartStopAndRecoversAServerKilledFromOutside() throws Exception {
		File installInfo = new File(TestHome.HOME, "etc/info/install-info.xml");
		String xml = FileUtils.readFileToString(installInfo, StandardCharsets.UTF_8);
		// Turns recovery on, so the watch restarts web01 after the kill below.
		FileUtils.write(installInfo, xml.replaceFirst("<recovery>false</recovery>", "<recovery>true</recovery>"),
				StandardCharsets.UTF_8);
		// Starts from a stopped server; a pid of 0 accepts any pid.
		assertEquals(Status.NORMAL_TERMINATED, waitFor("web01", Status.NORMAL_TERMINATED, 0));
		try {
			TestHome.startServer("web01");
			assertEquals(Status.NORMAL_RUNNING, waitFor("web01", Status.NORMAL_RUNNING, 0));
			long pid = ProcessStatusManager.getProcessStatus("web01").getPid();

			new ProcessBuilder("kill", "-9", String.valueOf(pid)).start().waitFor();
			// Waits for running again under a pid other than the killed one.
			assertEquals(Status.NORMAL_RUNNING, waitFor("web01", Status.NORMAL_RUNNING, pid));
		} finally {
			// Stops web01 even if the recovery check fails.
			TestHome.stopServer("web01");
		}
		assertEquals(Status.NORMAL_TERMINATED, waitFor("web01", Status.NORMAL_TERMINATED, 0));
	}

	@Test
	public void stoppedAndStartedAgainTheWatchFollowsTheServers() throws Exception {
		// Stops and restarts the watch itself before web01 is started.
		ProcessStatusManager.stop();
		ProcessStatusManager.start();
		try {
			TestHome.startServer("web01");
			assertEquals(Status.NORMAL_RUNNING, waitFor("web01", Status.NORMAL_RUNNING, 0));
		} finally {
			TestHome.stopServer("web01");
		}
		assertEquals(Status.NORMAL_TERMINATED, waitFor("web01", Status.NORMAL_TERMINATED, 0));
	}
}
