package argo.node.agent.server.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import argo.node.agent.server.TestHome;
import argo.node.agent.server.common.ArgoServer;
import argo.node.agent.server.util.ArgoServerUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** The watch on the installed servers, on the stand-in home. */
public class ProcessStatusTest {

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
		String xml = FileUtils.readFileToString(new File(TestHome.HOME, "etc/info/install-info.xml"), StandardCharsets.UTF_8);
		for (ArgoServer server : ArgoServerUtil.getArgoServerList()) {
			ArgoServerUtil.getEnvInfo(server.getId(), server.getPath());
		}
		assertEquals(xml.split("<server>").length - 1, ArgoServerUtil.getArgoServerList().size());
		assertEquals(17110 + TestHome.OFFSET, ArgoServerUtil.getArgoServer("was01").getPort());
		assertEquals(17100 + TestHome.OFFSET, ArgoServerUtil.getArgoServer("web01").getPort());
	}

	@Test
	public void followsStartStopAndRecoversAServerKilledFromOutside() throws Exception {
		File installInfo = new File(TestHome.HOME, "etc/info/install-info.xml");
		String xml = FileUtils.readFileToString(installInfo, StandardCharsets.UTF_8);
		FileUtils.write(installInfo, xml.replaceFirst("<recovery>false</recovery>", "<recovery>true</recovery>"),
				StandardCharsets.UTF_8);
		assertEquals(Status.NORMAL_TERMINATED, waitFor("web01", Status.NORMAL_TERMINATED, 0));
		try {
			TestHome.startServer("web01");
			assertEquals(Status.NORMAL_RUNNING, waitFor("web01", Status.NORMAL_RUNNING, 0));
			long pid = ProcessStatusManager.getProcessStatus("web01").getPid();

			new ProcessBuilder("kill", "-9", String.valueOf(pid)).start().waitFor();
			assertEquals(Status.NORMAL_RUNNING, waitFor("web01", Status.NORMAL_RUNNING, pid));
		} finally {
			TestHome.stopServer("web01");
		}
		assertEquals(Status.NORMAL_TERMINATED, waitFor("web01", Status.NORMAL_TERMINATED, 0));
	}

	@Test
	public void stoppedAndStartedAgainTheWatchFollowsTheServers() throws Exception {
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
