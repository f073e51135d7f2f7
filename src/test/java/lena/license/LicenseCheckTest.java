/*
 * Runs the licence check program and the licence validator against licence XML files written under
 * TestHome.HOME, and checks what each reports. runLicenseCheck points the license.file system
 * property at a file and captures standard output while LicenseCheck.main runs. It restores both
 * afterwards, so one run does not leak into the next. The second test sets node.uuid itself and
 * puts back the earlier value in its finally block.
 */
package lena.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import argo.node.agent.server.TestHome;
import lena.license.common.util.HashUtil;
import lena.license.common.vo.LicenseStatus;
import lena.license.validator.LicenseValidator;

/**
 * The licence check program on a stand-in home. No public key ships, so no licence can pass.
 */
public class LicenseCheckTest {

	/**
	 * Writes one licence element in which only the MAC address and node UUID vary and every other
	 * field is fixed, so each test changes just the hardware match.
	 */
	private static File licenseFile(String name, String macAddress, String nodeUUID) throws Exception {
		File file = new File(TestHome.HOME, "license/" + name);
		FileUtils.write(file, "<licenses><license><issueNo>20200101000000-1</issueNo><type>Trial</type>"
				+ "<customerName>t</customerName><systemName>t</systemName><cpuCoreLimit>UNLIMITED</cpuCoreLimit>"
				+ "<macAddress>" + macAddress + "</macAddress><nodeUUID>" + nodeUUID + "</nodeUUID><lenaHome>UNLIMITED</lenaHome>"
				+ "<startDate>20200101</startDate><endDate>20991231</endDate><licenseKey>AAAA</licenseKey></license></licenses>",
				StandardCharsets.UTF_8);
		return file;
	}

	private static String runLicenseCheck(File licenseFile) throws Exception {
		// Kept so the finally block can restore standard output even when main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setProperty("license.file", licenseFile.getPath());
		// Autoflush is on so printed lines reach the buffer before it is turned into a string.
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			LicenseCheck.main(new String[0]);
		} finally {
			System.setOut(out);
			// Cleared so a later run or test does not read this file.
			System.clearProperty("license.file");
		}
		return buffer.toString("UTF-8");
	}

	@Test
	public void printsSystemBlockAndLicenseErrorWithoutPublicKey() throws Exception {
		// This file is never written, so the check still prints the system block but no licence
		// block.
		String output = runLicenseCheck(new File(TestHome.HOME, "license/missing.xml"));
		assertTrue(output.contains("[System Information]"));
		assertTrue(output.contains("Engine Path(LENA_HOME) : " + TestHome.HOME.getPath()));
		assertFalse(output.contains("[License Information]"));

		output = runLicenseCheck(licenseFile("license.xml", "UNLIMITED", "UNLIMITED"));
		assertTrue(output.contains("[License Information]"));
		// The licence passes its hardware fields but fails because no public key file exists, and
		// the status carries that exception's text.
		assertTrue(output.contains("License Status : false [java.lang.RuntimeException: Public key file does not exist.]"));
		assertFalse(output.contains("ISSUE_NO"));
	}

	@Test
	public void entriesAreMatchedBeforeTheDecoder() throws Exception {
		File home = TestHome.HOME; // made first: -config sets node.uuid
		// Saved so the finally block can restore the previous value, or clear it if there was
		// none.
		String nodeUUID = System.getProperty("node.uuid");
		System.setProperty("node.uuid", "test-node");
		try {
			// The node UUID field holds the stretched SHA-256 of node.uuid, so this licence gets
			// past hardware matching and fails later with LICENSE_ERROR and no licence object.
			String hash = HashUtil.convertToSHA256Stretching("test-node", HashUtil.STRETCHING_CNT);
			LicenseStatus status = LicenseValidator.validate(licenseFile("uuid.xml", "00-00-00-00-00-00", hash).getPath());
			assertEquals(LicenseStatus.Type.LICENSE_ERROR, status.getType());
			assertNull(status.getLicense());

			// With the same zero MAC but an UNLIMITED node UUID the result is
			// HARDWARE_ID_NOT_MATCH, which shows the hashed UUID is what let the previous file
			// through.
			status = LicenseValidator.validate(licenseFile("other.xml", "00-00-00-00-00-00", "UNLIMITED").getPath());
			assertEquals(LicenseStatus.Type.HARDWARE_ID_NOT_MATCH, status.getType());

			// A licence with only a type, and no issue number or other fields, is reported as
			// LICENSE_VERSION_NOT_MATCH.
			FileUtils.write(new File(home, "license/old.xml"), "<licenses><license><type>Trial</type></license></licenses>",
					StandardCharsets.UTF_8);
			status = LicenseValidator.validate(new File(home, "license/old.xml").getPath());
			assertEquals(LicenseStatus.Type.LICENSE_VERSION_NOT_MATCH, status.getType());
			assertFalse(status.isValid());
		} finally {
			if (nodeUUID == null) {
				System.clearProperty("node.uuid");
			} else {
				System.setProperty("node.uuid", nodeUUID);
			}
		}
	}
}
