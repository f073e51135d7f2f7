/*
 * Prints a console report of this host's identifying details and then the result of validating a
 * license file. System values come from SystemUtil, the license path comes from the "license.file"
 * system property, and LicenseValidator.validate turns that path into a LicenseStatus whose fields
 * are printed. The whole license section is skipped when the status type is
 * LICENSE_FILE_NOT_EXIST. The detailed field list is skipped when the status carries no license
 * object. The report is wrapped in a rule of asterisks at top and bottom.
 */
package lena.license;

import lena.license.common.util.DateUtil;
import lena.license.common.util.LicenseConstants;
import lena.license.common.util.SystemUtil;
import lena.license.common.vo.LicenseStatus;
import lena.license.validator.LicenseValidator;

public class LicenseCheck {
	
	public static void main(String[] args) {
		
		System.out.println("****************************************************************************");
		System.out.println("[System Information]");
		System.out.println("  Hostname : " + SystemUtil.getHostname());
		// The host address line appears only when SystemUtil.showHostAddress() returns true; the
		// other system lines are printed unconditionally.
		if(SystemUtil.showHostAddress()) {
		    System.out.println("  HostAddress : " + SystemUtil.getHostAddress());
		}		
		// The single hardware ID is followed by the full list of IDs from SystemUtil, in
		// parentheses.
		System.out.println("  Hardware ID : " + SystemUtil.getHardwareId() + " ( " + SystemUtil.getHardwareIdListByString() + " )");
		System.out.println("  Engine Path(LENA_HOME) : " + SystemUtil.getLenaHome());
        System.out.println("  Node UUID : " + SystemUtil.getNodeUUID());
        System.out.println("  Manager Address : " + SystemUtil.getManagerAddress());
        System.out.println("  CPU Core : " + SystemUtil.getCpuCore());
        // isHyperthreadingEnabled is read as a static field rather than called, so its value is
        // whatever SystemUtil holds at this point.
        System.out.println("  HyperThreading : " + (SystemUtil.isHyperthreadingEnabled ? "ENABLED" : "DISABLED"));
        // The current time is shown as eight digits in year, month, day order, the same form as
        // LICENSE_ISSUE_LIMIT_DATE.
        System.out.println("  Current Date : " + DateUtil.getDate(System.currentTimeMillis(), "yyyyMMdd"));

        // Passing -Dlicense.file overrides the path; otherwise license.xml is looked up relative
        // to the working directory.
        String licenseFilePath = System.getProperty("license.file", "./" + LicenseConstants.LICENSE_FILE_NAME);
		LicenseStatus status = LicenseValidator.validate(licenseFilePath);
		
		// When the file is missing, only the system block and the closing rule are printed.
		if(status.getType() != LicenseStatus.Type.LICENSE_FILE_NOT_EXIST) {
		
		    System.out.println();
		    System.out.println("[License Information]");
		
		    // isValid() prints as true or false, followed by the validator's detail message in
		    // brackets.
		    System.out.println("   License Status : " + status.isValid() + " [" + status.getDetailMessage() + "]");
		
		    // The license object can be null even when the file exists, so every field access
		    // below sits behind this check.
		    if(status.getLicense() != null) {
		        System.out.println("   ISSUE_NO : " + status.getLicense().getIssueNo());
		        System.out.println("   ISSUE_DATE : " + status.getLicense().getIssueDate());
		        System.out.println("   TYPE : " + status.getLicense().getType());
		        System.out.println("   CUSTOMER_NAME : " + status.getLicense().getCustomerName());
		        System.out.println("   SYSTEM_NAME : " + status.getLicense().getSystemName());
		        System.out.println("   SYSTEM_TYPE : " + status.getLicense().getSystemType());
		        // The line is labelled HARDWARE_ID, but its value comes from getMacAddress().
		        System.out.println("   HARDWARE_ID : " + status.getLicense().getMacAddress());
		        System.out.println("   LENA_HOME : " + status.getLicense().getLenaHome());
                // Each contract limit is printed directly above its matching effective limit so
                // the two can be compared.
                System.out.println("   CONTRACT_CPU_CORE_LIMIT : " + status.getLicense().getContractCpuCoreLimit());
                System.out.println("   CPU_CORE_LIMIT : " + status.getLicense().getCpuCoreLimit());
                System.out.println("   CONTRACT_INSTANCE_LIMIT : " + status.getLicense().getContractInstanceLimit());
                System.out.println("   INSTANCE_LIMIT : " + status.getLicense().getInstanceLimit());
                System.out.println("   MANAGER_ADDRESS : " + status.getLicense().getManagerAddress());
                System.out.println("   WEB_CONTRACT_CPUCOREDAY_LIMIT : " + status.getLicense().getWebContractCpuCoreDayLimit());
                System.out.println("   WEB_CPUCOREDAY_LIMIT : " + status.getLicense().getWebCpuCoreDayLimit());
                System.out.println("   WAS_CONTRACT_CPUCOREDAY_LIMIT : " + status.getLicense().getWasContractCpuCoreDayLimit());
                System.out.println("   WAS_CPUCOREDAY_LIMIT : " + status.getLicense().getWasCpuCoreDayLimit());
		        System.out.println("   RE_ISSUEANCE : " + status.getLicense().getReissuance());
		        System.out.println("   USE_POSTPAID : " + status.getLicense().getUsePostPaid());
		        System.out.println("   START_DATE : " + status.getLicense().getStartDate());
		        System.out.println("   END_DATE : " + status.getLicense().getEndDate());
		        System.out.println("   LICENSE_KEY : " + status.getLicense().getLicenseKey());
		        System.out.println();

		    }
		}
		// The closing rule is printed in every case, including a missing file.
		System.out.println("****************************************************************************");
		
	}
	
}
