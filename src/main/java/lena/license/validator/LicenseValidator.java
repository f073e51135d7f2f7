/*
 * Decides whether a license is usable on the current system by decoding it with LicenseDecoder and
 * checking the decoded fields against local facts. Those facts are the license file and tags,
 * Manager address or UUID, Container contract code, LENA_HOME, OS, CPU cores, installed instance
 * count, MAC address and the current date. Every check returns a LicenseStatus at its first
 * failure, so the order of checks decides which status a caller sees. Date checks compare
 * zero-padded yyyyMMdd strings, where lexicographic order equals chronological order. Most types
 * get a 15-day grace window after the end date, reported by a status separate from VALID_LICENSE.
 */
package lena.license.validator;

import java.util.List;
import java.util.Properties;

import lena.license.common.util.CryptoUtil;
import lena.license.common.util.DateUtil;
import lena.license.common.util.FileUtil;
import lena.license.common.util.HashUtil;
import lena.license.common.util.LicenseUtil;
import lena.license.common.util.StringUtil;
import lena.license.common.util.SystemUtil;
import lena.license.common.vo.License;
import lena.license.common.vo.LicenseStatus;
import lena.license.decoder.LicenseDecoder;

/**
 * Lena License Validator Class
 */
public class LicenseValidator {

	/**
	 * @param licenseFilePath
	 * @return LicenseStatus
	 */
	public static LicenseStatus validate(String licenseFilePath) {
		// The file-based entry point checks file existence, then version tags, then validates
		// every license read from the file.
		if (!FileUtil.exists(licenseFilePath))
			return new LicenseStatus(LicenseStatus.Type.LICENSE_FILE_NOT_EXIST
					, "License file doesn't exist. '" + licenseFilePath + "'", null);
		
		if (!LicenseUtil.checkTags(licenseFilePath))
			return new LicenseStatus(LicenseStatus.Type.LICENSE_VERSION_NOT_MATCH
					, "License Version not match.", null);
		
		return validate(LicenseUtil.readLicenseFromFile(licenseFilePath));
	}
	
	/**
	 * For Manager, Manager Container
	 * @param licenseList
	 * @return LicenseStatus
	 */
	public static LicenseStatus validate(List<License> licenseList) {
		try {
			// A null or empty list is reported as a hardware or node ID mismatch, not as a read
			// error.
			if (licenseList == null || licenseList.size() == 0) {
				return new LicenseStatus(LicenseStatus.Type.HARDWARE_ID_NOT_MATCH
						,"Hardware ID or Node ID doesn't match to the license.", null);
			}				
				
			License decodedLicense = null;
			
			try {
				for (int i = 0; i < licenseList.size(); i++) {
					License tmpLicense = licenseList.get(i);
					// A new LicenseDecoder is built for each entry, so the public key resource is
					// read once per license.
					decodedLicense = new LicenseDecoder().decode(tmpLicense, tmpLicense.getLicenseKey());
					
					if (decodedLicense.getType().equals("Manager")) {
						LicenseStatus licenseStatus = validateManagerLicense(tmpLicense, decodedLicense, false);
						// A Manager or Container entry ends the loop when it is valid or when it
						// is the last entry. Otherwise its failure is dropped and the next entry
						// is tried.
						if (licenseStatus.getType().isValid() || i == licenseList.size() - 1) {
							return licenseStatus;
						}
					} else if (decodedLicense.getType().equals("Container")) {
						LicenseStatus licenseStatus = validateContainerLicense(tmpLicense, decodedLicense, false);
						if (licenseStatus.getType().isValid() || i == licenseList.size() - 1) {
							return licenseStatus;
						}
					} else {
						// Any other type is validated only when its LENA_HOME is set and matches
						// this system (or is UNLIMITED). For example, given a failing Container
						// followed by a Standard license with a matching LENA_HOME, the Standard
						// one is validated.
						if (!StringUtil.isBlank(decodedLicense.getLenaHome()) && isValidLenaHome(decodedLicense)) {
							return validate(tmpLicense, decodedLicense);
						}
					}
				}
				
				// Reached only when no entry returned, which requires the last entry not to be a
				// Manager or Container. The status carries the last decoded license.
				return new LicenseStatus(LicenseStatus.Type.LENA_HOME_NOT_MATCH
						, "Engine Path(LENA_HOME) doesn't match to the license. [Engine Path(LENA_HOME): " + SystemUtil.getLenaHome() + "]", decodedLicense);
			} catch(Exception e) {
				// A decoding failure or a thrown check becomes LICENSE_ERROR with the exception
				// message.
				return new LicenseStatus(LicenseStatus.Type.LICENSE_ERROR,e.getMessage(),null);
			} 
		} catch(Exception e) {
			return new LicenseStatus(LicenseStatus.Type.LICENSE_ERROR, "Error occured when checking license. " + e.getMessage(), null);
		}
	}
	
	/**
	 * For Manager
	 * @param license
	 * @param decodedLicense
	 * @return LicenseStatus
	 */
	public static LicenseStatus validateManagerLicense(License license, License decodedLicense, boolean byManager) {
		String managerAddress = null;
		String managerUUID = null;
		//by Manager
		if (byManager) {
			managerAddress = SystemUtil.getHostAddress() + ":" + System.getProperty("port.http");
			managerUUID = HashUtil.convertToSHA256Stretching(SystemUtil.getNodeUUID(), HashUtil.STRETCHING_CNT);
		} else {
			Properties props = SystemUtil.readAgentConf();
			managerAddress = props.getProperty("advertiser.server.address") + ":" + props.getProperty("advertiser.server.httpPort");
			managerUUID = props.getProperty("advertiser.server.uuid");
		}
		
		// This is a substring test: the licensed manager address passes if it contains either the
		// address string or the UUID anywhere.
		if (!decodedLicense.getManagerAddress().contains(managerAddress) &&
				!decodedLicense.getManagerAddress().contains(managerUUID)) {
			return new LicenseStatus(LicenseStatus.Type.MANAGER_ADDR_NOT_MATCH
					, "Manager Address doesn't match to the license. [Manager Address : " + managerAddress + "]", decodedLicense);
		}
		
		// Expiry is checked first with a 15-day allowance. A date inside that allowance then
		// yields the extra-days status instead of VALID_LICENSE.
		if (!isValidLicenseDate(decodedLicense, 15)) {
			return new LicenseStatus(LicenseStatus.Type.EXPIRED_LICENSE, "License is expired.", decodedLicense);
		}
		
		if (isExtraDateLicense(decodedLicense)) {
			return new LicenseStatus(LicenseStatus.Type.EXPIRED_LICENSE_WITH_EXTRA_DAYS, "License already expired. It'll only work with an extra few days.", decodedLicense);
		}
		
		return new LicenseStatus(LicenseStatus.Type.VALID_LICENSE, "License is valid.", decodedLicense);
	}
	
	/**
	 * For Container
	 * @param license
	 * @param decodedLicense
	 * @return LicenseStatus
	 */
	public static LicenseStatus validateContainerLicense(License license, License decodedLicense, boolean byManager) {
		String contractCodeEncrypted = SystemUtil.getContractCode();
		
		if (contractCodeEncrypted == null || contractCodeEncrypted.isEmpty()) {
			return new LicenseStatus(LicenseStatus.Type.CONTRACT_CODE_EMPTY,
				"Contract code is empty or not setted in environment variable.", decodedLicense);
		}
		
		try {
			// The configured contract code is decrypted with a key derived from an MD5 hash. A
			// decryption exception is reported the same way as a decrypted value that differs from
			// the license's contract code.
			String contractCodeDecrypted = CryptoUtil.decodeWithKeyValue(HashUtil.convertToMD5("ContainerUNLIMITED"), contractCodeEncrypted);
			if (!contractCodeDecrypted.equals(decodedLicense.getContractCode())) {
				return new LicenseStatus(LicenseStatus.Type.CONTRACT_CODE_NOT_MATCH,
					"Contract code doesn't match to the license.", decodedLicense);
			}
		} catch (Exception e) {
			return new LicenseStatus(LicenseStatus.Type.CONTRACT_CODE_NOT_MATCH,
				"Contract code doesn't match to the license.", decodedLicense);
		}
		
		if (!isValidLicenseDate(decodedLicense, 15)) {
			return new LicenseStatus(LicenseStatus.Type.EXPIRED_LICENSE, "License is expired.", decodedLicense);
		}
		
		if (isExtraDateLicense(decodedLicense)) {
			return new LicenseStatus(LicenseStatus.Type.EXPIRED_LICENSE_WITH_EXTRA_DAYS
					, "License already expired. It'll only work with an extra few days.", decodedLicense);
		}
		
		return new LicenseStatus(LicenseStatus.Type.VALID_LICENSE, "License is valid.", decodedLicense);
	}
	
	/**
	 * For Manager Container
	 * @param license
	 * @param decodedLicense
	 * @return LicenseStatus
	 */
	public static LicenseStatus validateContainerLicenseOnManager(License license, License decodedLicense, boolean byManager) {
		// Only the date window and grace period are checked here; no contract code or manager
		// address is compared.
		if (!isValidLicenseDate(decodedLicense, 15)) {
			return new LicenseStatus(LicenseStatus.Type.EXPIRED_LICENSE, "License is expired.", decodedLicense);
		}
		
		if (isExtraDateLicense(decodedLicense)) {
			return new LicenseStatus(LicenseStatus.Type.EXPIRED_LICENSE_WITH_EXTRA_DAYS
					, "License already expired. It'll only work with an extra few days.", decodedLicense);
		}
		
		return new LicenseStatus(LicenseStatus.Type.VALID_LICENSE, "License is valid.", decodedLicense);
	}
	
	public static LicenseStatus validate(License license, License decodedLicense) {
		// Checks run in this order: Developer OS, CPU cores, instance limit (only when the license
		// sets one), hardware ID, then dates.
		if ("Developer".equals(decodedLicense.getType())) {
			if (!SystemUtil.isWindowsPC()) {
				return new LicenseStatus(LicenseStatus.Type.LICENSE_TYPE_NOT_MATCH, "Developer license doesn't work in this OS.", decodedLicense);
			}
		}
		if (!isValidLicenseCpuCore(decodedLicense)) {
			return new LicenseStatus(LicenseStatus.Type.CPU_CORE_EXCEEDED, "CPU core is exceeded. [System CPU Core : " + SystemUtil.getCpuCore() + ", License CPU Core Limit : " + decodedLicense.getCpuCoreLimit() + "]", decodedLicense);
		}
		if (!StringUtil.isBlank(decodedLicense.getInstanceLimit()) && !isValidInstanceLimit(decodedLicense)) {
			return new LicenseStatus(LicenseStatus.Type.INSTANCE_LIMIT_EXCEEDED, "Instance limit is exceeded. [Installed Instance Count : " + SystemUtil.getInstalledAppServerCount() +", License Instance Limit : " + decodedLicense.getInstanceLimit() + "]", decodedLicense);
		}
		if (!isValidHardwareId(license, decodedLicense)) {
			return new LicenseStatus(LicenseStatus.Type.HARDWARE_ID_NOT_MATCH,
					"Hardware ID doesn't match to the license. [System Hardware ID : " + SystemUtil.getHardwareIdListByString() + "]", decodedLicense);
		}
		
		// Trial and Developer licenses get no grace period: they are checked with zero extra days
		// and never receive the extra-days status.
		if ("Trial".equals(decodedLicense.getType()) || "Developer".equals(decodedLicense.getType())) {
			if (!isValidLicenseDate(decodedLicense)) {
				return new LicenseStatus(LicenseStatus.Type.EXPIRED_LICENSE, "License is expired.", decodedLicense);
			}
		} else {
			if (!isValidLicenseDate(decodedLicense, 15)) {
				return new LicenseStatus(LicenseStatus.Type.EXPIRED_LICENSE, "License is expired.", decodedLicense);
			}
			
			if (isExtraDateLicense(decodedLicense)) {
				return new LicenseStatus(LicenseStatus.Type.EXPIRED_LICENSE_WITH_EXTRA_DAYS, "License already expired. It'll only work with an extra few days.", decodedLicense);
			}
		}
		return new LicenseStatus(LicenseStatus.Type.VALID_LICENSE, "License is valid.", decodedLicense);
	}
	/**
	 * For Manager license
	 * @param license
	 * @return
	 */
	@Deprecated
	public static LicenseStatus validate(License license) {
		// Behaves like validate(License, License) but decodes the key itself and first checks
		// LENA_HOME when the license sets one. A null license is reported as a hardware ID
		// mismatch.
		try {
			if (license == null) {
				return new LicenseStatus(LicenseStatus.Type.HARDWARE_ID_NOT_MATCH,
					"Hardware ID doesn't match to the license. [System Hardware ID : " + SystemUtil.getHardwareIdListByString() + " ]", null);
			}				
				
			License decodedLicense = null;
			
			try {
				decodedLicense = new LicenseDecoder().decode(license, license.getLicenseKey());
			} catch(Exception e) {
				//FIXME: 이 부분이 어떤 error인지에 대한 확인과 좀 더 적절한 code를 넣는게 필요함.
				return new LicenseStatus(LicenseStatus.Type.LICENSE_ERROR,e.getMessage(),null);
			} 
			
			// The mismatch message shows the license's LENA_HOME, while the list-based validate
			// shows the system's.
			if (!StringUtil.isBlank(decodedLicense.getLenaHome()) && !isValidLenaHome(decodedLicense)) {
				return new LicenseStatus(LicenseStatus.Type.LENA_HOME_NOT_MATCH
						, "Engine Path(LENA_HOME) doesn't match to the license. [Engine Path(LENA_HOME): " + decodedLicense.getLenaHome() + "]", decodedLicense);
			}
			if ("Developer".equals(decodedLicense.getType())) {
				if (!SystemUtil.isWindowsPC()) {
					return new LicenseStatus(LicenseStatus.Type.LICENSE_TYPE_NOT_MATCH, "Developer license doesn't work in this OS.", decodedLicense);
				}
			}
			if (!isValidLicenseCpuCore(decodedLicense)) {
				return new LicenseStatus(LicenseStatus.Type.CPU_CORE_EXCEEDED, "CPU core is exceeded. [System CPU Core : " + SystemUtil.getCpuCore() + ", License CPU Core Limit : " + decodedLicense.getCpuCoreLimit() + "]", decodedLicense);
			}
			if (!StringUtil.isBlank(decodedLicense.getInstanceLimit()) && !isValidInstanceLimit(decodedLicense)) {
				return new LicenseStatus(LicenseStatus.Type.INSTANCE_LIMIT_EXCEEDED, "Instance limit is exceeded. [Installed Instance Count : " + SystemUtil.getInstalledAppServerCount() +", License Instance Limit : " + decodedLicense.getInstanceLimit() + "]", decodedLicense);
			}
			if (!isValidHardwareId(license, decodedLicense)) {
				return new LicenseStatus(LicenseStatus.Type.HARDWARE_ID_NOT_MATCH,
						"Hardware ID doesn't match to the license. [System Hardware ID : " + SystemUtil.getHardwareIdListByString() + "]", decodedLicense);
			}
			
			if ("Trial".equals(decodedLicense.getType()) || "Developer".equals(decodedLicense.getType())) {
				if (!isValidLicenseDate(decodedLicense)) {
					return new LicenseStatus(LicenseStatus.Type.EXPIRED_LICENSE, "License is expired.", decodedLicense);
				}
			} else {
				if (!isValidLicenseDate(decodedLicense, 15)) {
					return new LicenseStatus(LicenseStatus.Type.EXPIRED_LICENSE, "License is expired.", decodedLicense);
				}
				
				if (isExtraDateLicense(decodedLicense)) {
					return new LicenseStatus(LicenseStatus.Type.EXPIRED_LICENSE_WITH_EXTRA_DAYS, "License already expired. It'll only work with an extra few days.", decodedLicense);
				}
			}
			return new LicenseStatus(LicenseStatus.Type.VALID_LICENSE, "License is valid.", decodedLicense);
		} catch(Exception e) {
			return new LicenseStatus(LicenseStatus.Type.LICENSE_ERROR, "Error occured when checking license. " + e.getMessage(), null);
		}
	}
	
	private static boolean isValidLenaHome(License decodedLicense) {
		// UNLIMITED accepts any install path; otherwise the system LENA_HOME must equal the
		// licensed value exactly.
		if ("UNLIMITED".equals(decodedLicense.getLenaHome())) {
			return true;
		}

		String lenaHome = SystemUtil.getLenaHome();
		if (!lenaHome.equals(decodedLicense.getLenaHome())) {
			return false;
		}
		return true;
	}

	public static boolean isValidLicenseDate(License license) {
		return isValidLicenseDate(license, 0);
	}
	
	/**
	 * The start date is inclusive. The upper bound comes from DateUtil.getExpireDateByDays applied
	 * to the end date with extraLicenseDays + 1. Today is rejected only when it sorts after that
	 * bound.
	 */
	private static boolean isValidLicenseDate(License license, int extraLicenseDays) {
		String currentDate = DateUtil.getCurrentDate("yyyyMMdd");
		
		if (currentDate.compareTo(license.getStartDate()) < 0) {
			return false;
		}
		String endDate = DateUtil.getExpireDateByDays(license.getEndDate(), "yyyyMMdd", extraLicenseDays + 1);
		if (currentDate.compareTo(endDate) > 0) {
			return false;
		}
		return true;
	}
	
	public static boolean isWillBeExpiredLicense(License license) {
		String currentDate = DateUtil.getCurrentDate("yyyyMMdd");
		
		// Returns true from one month before the end date through the end date, both inclusive.
		String startDate = DateUtil.getDateBeforeMonths(license.getEndDate(), "yyyyMMdd", 1);
		String endDate = license.getEndDate();
		if (currentDate.compareTo(startDate) < 0) {
			return false;
		}
		if (currentDate.compareTo(endDate) > 0) {
			return false;
		}
		return true;
	}
	
	public static boolean isExtraDateLicense(License license) {
		String currentDate = DateUtil.getCurrentDate("yyyyMMdd");
		
		// Returns true from the day after the end date through 15 days after it, both inclusive.
		// Callers test this after the 15-day date check, so a true result marks the grace period.
		String startDate = DateUtil.getDateAfterDays(license.getEndDate(), "yyyyMMdd", 1);
		String endDate = DateUtil.getDateAfterDays(license.getEndDate(), "yyyyMMdd", 15);
		if (currentDate.compareTo(startDate) < 0) {
			return false;
		}
		if (currentDate.compareTo(endDate) > 0) {
			return false;
		}
		return true;
	}
	
	public static boolean isValidLicenseCpuCore(License license) {
		if ("UNLIMITED".equals(license.getCpuCoreLimit())) {
			return true;
		}

		// A non-numeric, non-UNLIMITED limit throws NumberFormatException here. With a limit of
		// "8", a system with 8 cores passes and one with 9 fails.
		int cpuCoreLimit = Integer.valueOf(license.getCpuCoreLimit());
		int currentCpuCore = SystemUtil.getCpuCore();
		return (currentCpuCore <= cpuCoreLimit);
	}
	
	public static boolean isValidHardwareId(License license, License decodedLicense) {
		// The MAC comparison happens only when the supplied license's node UUID is UNLIMITED; any
		// other node UUID passes. In that case a decoded MAC of UNLIMITED passes, and otherwise
		// the MACs must match ignoring case.
		if (license.getNodeUUID().equals("UNLIMITED")) {
			if ("UNLIMITED".equals(decodedLicense.getMacAddress())) {
				return true;
			}
			if (!license.getMacAddress().equalsIgnoreCase(decodedLicense.getMacAddress())) {
				return false;
			}
		}
		return true;
	}
	
	public static boolean isValidInstanceLimit(License license) {
		if ("UNLIMITED".equals(license.getInstanceLimit())) {
			return true;
		}
		
		// A numeric instance limit can only be checked against an existing LENA_HOME; without one,
		// this throws, and callers turn that into LICENSE_ERROR.
		if (StringUtil.isBlank(SystemUtil.getLenaHome()) || !FileUtil.exists(SystemUtil.getLenaHome())) {
			throw new RuntimeException("Instance Limit license need LENA_HOME.");
		}

		int installedAppServerCount = SystemUtil.getInstalledAppServerCount();
		// The installed count is compared with the limit plus one, so a limit of "3" allows up to
		// 4 installed app servers.
		int instanceLimit = Integer.valueOf(license.getInstanceLimit()) + 1;
		return (installedAppServerCount <= instanceLimit);
	}
}
