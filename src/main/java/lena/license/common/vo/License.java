/*
 * Holds one license's fields as plain strings, with setters that store values unchecked.
 * getIssueDate fills in a missing issue date from the first fourteen characters of issueNo and
 * keeps the result. toString builds a one-line summary that always shows the core fields and shows
 * optional fields only when they are not blank. equals(License) compares a fixed subset of fields,
 * and clone copies every field into a new instance. Several fields start as empty strings rather
 * than null, which affects both the blank checks in toString and the comparisons.
 */
package lena.license.common.vo;

import lena.license.common.util.StringUtil;

public class License {

	/**
	 * Source of the derived issue date: when getIssueDate runs with no issueDate set, this must be
	 * non-null and at least 14 characters long.
	 */
	private String issueNo;
	private String type;
	private String customerName;
	private String systemName;
	private String systemType;
	private String contractCode;
	/**
	 * Limits, dates and counts are all kept as strings; nothing in this class parses or
	 * range-checks them.
	 */
	private String cpuCoreLimit;
	private String macAddress;
	private String startDate;
	private String endDate;
	private String instanceLimit;
	private String contractCpuCoreLimit;
	private String contractInstanceLimit;
	private String ipPort;
	private String lenaHome;
	private String licenseKey;
	private String hardwareType;
	private String nodeUUID;

	/**
	 * Starts as an empty string, so toString skips it and equals can call equals on it without a
	 * NullPointerException until a setter stores null.
	 */
	private String managerAddress = "";

	/**
	 * Empty by default for the same reason as managerAddress; the day limits below have no default
	 * and start as null.
	 */
	private String meteringType = "";
	private String wasContractCpuCoreDayLimit;
	private String wasCpuCoreDayLimit;
	private String webContractCpuCoreDayLimit;
	private String webCpuCoreDayLimit;
	
	/**
	 * These three default to empty strings. For issueDate, empty means "not yet known", which
	 * makes getIssueDate derive it.
	 */
	private String usePostPaid = "";
	private String reissuance = "";
	private String issueDate = "";
	
	public License() {
	}

	/**
	 * Derives the date lazily and caches it in the field, so later calls skip the substring. For a
	 * 20-character issueNo it returns characters 0 through 13. If issueNo is null this throws
	 * NullPointerException, and if it is shorter than 14 characters it throws
	 * StringIndexOutOfBoundsException. Setting null or "" through setIssueDate makes the next call
	 * derive the date again.
	 */
	public String getIssueDate() {
		if(issueDate == null || issueDate.isEmpty()) {
			issueDate = issueNo.substring(0, 14);
		}
		
		return issueDate;
	}
	public void setIssueDate(String issueDate) {
		this.issueDate = issueDate;
	}
	
	public String getNodeUUID() {
		return nodeUUID;
	}

	public void setNodeUUID(String nodeUUID) {
		this.nodeUUID = nodeUUID;
	}

	public String getHardwareType() {
		return hardwareType;
	}
	
	public void setHardwareType(String hardwareType) {
		this.hardwareType = hardwareType;
	}
	
	public String getIssueNo() {
		return issueNo;
	}

	public void setIssueNo(String issueNo) {
		this.issueNo = issueNo;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getSystemName() {
		return systemName;
	}

	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}

	public String getSystemType() {
		return systemType;
	}

	public void setSystemType(String systemType) {
		this.systemType = systemType;
	}

	
	public String getCpuCoreLimit() {
		return cpuCoreLimit;
	}

	public void setCpuCoreLimit(String cpuCoreLimit) {
		this.cpuCoreLimit = cpuCoreLimit;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	/**
	 * Joins the two stored strings around " ~ " without any formatting, so start "A" and end "B"
	 * give "A ~ B", and a null side prints as "null".
	 */
	public String getValidDateString() {
		return startDate + " ~ " + endDate;
	}
	
	public String getInstanceLimit() {
		return instanceLimit;
	}

	public void setInstanceLimit(String instanceLimit) {
		this.instanceLimit = instanceLimit;
	}

	public String getContractCpuCoreLimit() {
		return contractCpuCoreLimit;
	}

	public void setContractCpuCoreLimit(String contractCpuCoreLimit) {
		this.contractCpuCoreLimit = contractCpuCoreLimit;
	}

	public String getContractInstanceLimit() {
		return contractInstanceLimit;
	}

	public void setContractInstanceLimit(String contractInstanceLimit) {
		this.contractInstanceLimit = contractInstanceLimit;
	}

	public String getIpPort() {
		return ipPort;
	}

	public void setIpPort(String ipPort) {
		this.ipPort = ipPort;
	}

	public String getLenaHome() {
		return lenaHome;
	}

	public void setLenaHome(String lenaHome) {
		this.lenaHome = lenaHome;
	}

	public String getManagerAddress() {
		return managerAddress;
	}
	
	public void setManagerAddress(String managerAddress) {
		this.managerAddress = managerAddress;
	}

	public String getMeteringType() {
		return meteringType;
	}
	
	public void setMeteringType(String meteringType) {
		this.meteringType = meteringType;
	}

	public String getUsePostPaid() {
		return usePostPaid;
	}
	
	public void setUsePostPaid(String usePostPaid) {
		this.usePostPaid = usePostPaid;
	}
	
	public String getReissuance() {
		return reissuance;
	}

	public void setReissuance(String reissuance) {
		this.reissuance = reissuance;
	}
	
	public String getWasContractCpuCoreDayLimit() {
		return wasContractCpuCoreDayLimit;
	}

	public void setWasContractCpuCoreDayLimit(String wasContractCpuCoreDayLimit) {
		this.wasContractCpuCoreDayLimit = wasContractCpuCoreDayLimit;
	}

	public String getWasCpuCoreDayLimit() {
		return wasCpuCoreDayLimit;
	}

	public void setWasCpuCoreDayLimit(String wasCpuCoreDayLimit) {
		this.wasCpuCoreDayLimit = wasCpuCoreDayLimit;
	}
	
	public String getWebContractCpuCoreDayLimit() {
		return webContractCpuCoreDayLimit;
	}

	public void setWebContractCpuCoreDayLimit(String webContractCpuCoreDayLimit) {
		this.webContractCpuCoreDayLimit = webContractCpuCoreDayLimit;
	}

	public String getWebCpuCoreDayLimit() {
		return webCpuCoreDayLimit;
	}

	public void setWebCpuCoreDayLimit(String webCpuCoreDayLimit) {
		this.webCpuCoreDayLimit = webCpuCoreDayLimit;
	}
	
	public String getContractCode() {
		return contractCode;
	}

	public void setContractCode(String contractCode) {
		this.contractCode = contractCode;
	}

	/**
	 * issueNo, type, customerName, systemName, systemType, cpuCoreLimit, startDate, endDate and
	 * licenseKey are always printed, with null shown as "null". Every other field is printed only
	 * when StringUtil.isBlank rejects it. The WAS and web day limits share the labels
	 * contractCoreDayLimit and coreDayLimit, so when both are set the same label appears twice.
	 * licenseKey comes last and has no trailing separator.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("issueNo : " + issueNo).append(", ");
		sb.append("type : " + type).append(", ");
		sb.append("customerName : " + customerName).append(", ");
		sb.append("systemName : " + systemName).append(", ");
		sb.append("systemType : " + systemType).append(", ");
		if (!StringUtil.isBlank(contractCode))
			sb.append("contractCode : " + contractCode).append(", ");
		sb.append("cpuCoreLimit : " + cpuCoreLimit).append(", ");
		if (!StringUtil.isBlank(contractCpuCoreLimit))
			sb.append("contractCpuCoreLimit : " + contractCpuCoreLimit).append(", ");
		if (!StringUtil.isBlank(macAddress))
			sb.append("macAddress : " + macAddress).append(", ");
		sb.append("startDate : " + startDate).append(", ");
		sb.append("endDate : " + endDate).append(", ");
		if (!StringUtil.isBlank(instanceLimit))
			sb.append("instanceLimit : " + instanceLimit).append(", ");
		if (!StringUtil.isBlank(contractInstanceLimit))
			sb.append("contractInstanceLimit : " + contractInstanceLimit).append(", ");
		if (!StringUtil.isBlank(ipPort))
			sb.append("ipPort : " + ipPort).append(", ");
		if (!StringUtil.isBlank(lenaHome))
			sb.append("lenaHome : " + lenaHome).append(", ");
		if (!StringUtil.isBlank(nodeUUID))
			sb.append("nodeUUID : " + nodeUUID).append(", ");
		if (!StringUtil.isBlank(managerAddress))
			sb.append("managerAddress : " + managerAddress).append(", ");
		if (!StringUtil.isBlank(meteringType))
			sb.append("meteringType : " + meteringType).append(", ");
		if (!StringUtil.isBlank(wasContractCpuCoreDayLimit))
			sb.append("contractCoreDayLimit : " + wasContractCpuCoreDayLimit).append(", ");
		if (!StringUtil.isBlank(wasCpuCoreDayLimit))
			sb.append("coreDayLimit : " + wasCpuCoreDayLimit).append(", ");
		if (!StringUtil.isBlank(webContractCpuCoreDayLimit))
			sb.append("contractCoreDayLimit : " + webContractCpuCoreDayLimit).append(", ");
		if (!StringUtil.isBlank(webCpuCoreDayLimit))
			sb.append("coreDayLimit : " + webCpuCoreDayLimit).append(", ");
		if (!StringUtil.isBlank(reissuance))
			sb.append("reissuance : " + reissuance).append(", ");
		if (!StringUtil.isBlank(usePostPaid))
			sb.append("usePostPaid : " + usePostPaid).append(", ");

		sb.append("licenseKey : " + licenseKey);
		return sb.toString();
	}
	
	/**
	 * This overloads equals rather than overriding Object.equals, so collections and Object-typed
	 * calls still compare by identity. Each check calls equals on this object's getter. A null
	 * field here, or a null argument, throws NullPointerException, while a null field on the other
	 * license only yields false. systemType, contractCode, hardwareType, ipPort, the contract
	 * limits, metering fields, day limits, usePostPaid, reissuance and issueDate are not compared.
	 */
	public boolean equals(License license) {
		if (!getIssueNo().equals(license.getIssueNo())) {
			return false;
		}
		if (!getType().equals(license.getType())) {
			return false;
		}
		if (!getCustomerName().equals(license.getCustomerName())) {
			return false;
		}
		if (!getSystemName().equals(license.getSystemName())) {
			return false;
		}
		if (!getCpuCoreLimit().equals(license.getCpuCoreLimit())) {
			return false;
		}
		if (!getMacAddress().equals(license.getMacAddress())) {
			return false;
		}
		if (!getStartDate().equals(license.getStartDate())) {
			return false;
		}
		if (!getEndDate().equals(license.getEndDate())) {
			return false;
		}
		if (!getInstanceLimit().equals(license.getInstanceLimit())) {
			return false;
		}
		if (!getLenaHome().equals(license.getLenaHome())) {
			return false;
		}
		if (!getNodeUUID().equals(license.getNodeUUID())) {
			return false;
		}
		if (!getManagerAddress().equals(license.getManagerAddress())) {
			return false;
		}
		if (!getCpuCoreLimit().equals(license.getCpuCoreLimit())) {
			return false;
		}
		if (!getLicenseKey().equals(license.getLicenseKey())) {
			return false;
		}
		return true;
	}
	
	/**
	 * Builds the copy through the constructor and field assignment instead of super.clone. Because
	 * strings are immutable, sharing the references gives an independent copy. The issueDate field
	 * is read directly rather than through getIssueDate, so a date that has not been derived stays
	 * empty in the copy and is derived there on demand.
	 */
	@Override
	public License clone() {
		License clone = new License();
		clone.issueNo = this.issueNo;
		clone.issueDate = this.issueDate;
		clone.type = this.type;
		clone.customerName = this.customerName;
		clone.systemName = this.systemName;
		clone.systemType = this.systemType;
		clone.contractCode = this.contractCode;
		clone.cpuCoreLimit = this.cpuCoreLimit;
		clone.macAddress = this.macAddress;
		clone.startDate = this.startDate;
		clone.endDate = this.endDate;
		clone.instanceLimit = this.instanceLimit;
		clone.contractCpuCoreLimit = this.contractCpuCoreLimit;
		clone.contractInstanceLimit = this.contractInstanceLimit;
		clone.ipPort = this.ipPort;
		clone.lenaHome = this.lenaHome;
		clone.licenseKey = this.licenseKey;
		clone.hardwareType = this.hardwareType;
		clone.nodeUUID = this.nodeUUID;
		clone.managerAddress = this.managerAddress;
		clone.wasContractCpuCoreDayLimit = this.wasContractCpuCoreDayLimit;
		clone.wasCpuCoreDayLimit = this.wasCpuCoreDayLimit;
		clone.webContractCpuCoreDayLimit = this.webContractCpuCoreDayLimit;
		clone.webCpuCoreDayLimit = this.webCpuCoreDayLimit;
		clone.reissuance = this.reissuance;
		clone.usePostPaid = this.usePostPaid;
		clone.meteringType = this.meteringType;
		return clone;
	}
}
