/*
 * Checks the licence endpoints on the test home: validate and delete report on the file at
 * LicenseHandler.LICENSE_FILE_PATH, and retrieveConfiguration returns a home script's output.
 */
package argo.node.agent.server.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import argo.agent.common.message.MessageMap;
import argo.node.agent.server.TestHome;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** The licence requests on a stand-in home, where no public key ships. */
public class LicenseHandlerTest {

	@Test
	public void validateAndDeleteReportTheLicenceAsItWas() throws Exception {
		File license = new File(LicenseHandler.LICENSE_FILE_PATH);
		// With no licence file, validate reports valid false and an empty issueNo, plus the
		// install home.
		license.delete();
		MessageMap result = TestHome.call("/license/validate", new MessageMap());
		assertFalse(result.getBoolean("valid"));
		assertEquals("", result.getString("issueNo"));
		assertEquals(TestHome.HOME.getPath(), result.getString("installHome"));

		// The licence is well formed but cannot be verified. delete still reports its validity
		// (false, no public key) before removing the file, and a second delete reports deleted
		// false.
		FileUtils.write(license, "<licenses><license><issueNo>1</issueNo><type>Trial</type><customerName>t</customerName>"
				+ "<systemName>t</systemName><cpuCoreLimit>UNLIMITED</cpuCoreLimit><macAddress>UNLIMITED</macAddress>"
				+ "<nodeUUID>UNLIMITED</nodeUUID><lenaHome>UNLIMITED</lenaHome><startDate>20200101</startDate>"
				+ "<endDate>20991231</endDate><licenseKey>AAAA</licenseKey></license></licenses>", "UTF-8");
		result = TestHome.call("/license/delete", new MessageMap());
		assertFalse(result.getBoolean("valid"));
		assertTrue(result.getString("detailMessage").contains("Public key file does not exist"));
		assertTrue(result.getBoolean("deleted"));
		assertFalse(license.exists());
		assertFalse(TestHome.call("/license/delete", new MessageMap()).getBoolean("deleted"));
	}

	@Test
	public void configurationComesFromTheHomeScript() throws Exception {
		MessageMap result = TestHome.call("/license/retrieveConfiguration", new MessageMap());
		// The script's output comes back in MESSAGE with exitValue 0 and no RESULT.
		assertEquals(0, result.getInt("exitValue"));
		assertNull(result.getString("RESULT"));
		assertTrue(result.getString("MESSAGE").contains("[ Host Server Information ]"));
	}
}
