/*
 * Pairs a result category with a detail message, the license it concerns, and a user-facing
 * message chosen once in the constructor from the category. Each category in Type carries its own
 * validity flag and short message, and isValid and getMessage both delegate to that category.
 */
package lena.license.common.vo;

public class LicenseStatus {

	/**
	 * Only the first three constants have valid set to true. As a result, a license that will
	 * expire soon or that has expired but is still within its extra days still counts as valid.
	 */
	public enum Type {
		VALID_LICENSE(true, "Valid license"),
		WILL_BE_EXPIRED_LICENSE(true, "Will be expired"),
		EXPIRED_LICENSE_WITH_EXTRA_DAYS(true, "Expired with extra days"),

		/* invalid case */
		INVALID_LICENSE_KEY(false, "Invalid license key"),
		EXPIRED_LICENSE(false, "License expired"),
		CPU_CORE_EXCEEDED(false, "CPU core exceeded"),
		INSTANCE_LIMIT_EXCEEDED(false, "Instance limit exceeded"),
		HARDWARE_ID_NOT_MATCH(false, "Hardware ID not match"),

		LICENSE_FILE_NOT_EXIST(false, "File not exist"),
		LICENSE_TYPE_NOT_MATCH(false, "License type not match"),
		LICENSE_ERROR(false, "Unknown error"),
		
		LENA_HOME_NOT_MATCH(false, "Engine Path(LENA_HOME) not match"),
		LICENSE_VERSION_NOT_MATCH(false, "License Version not match"),
		MANAGER_ADDR_NOT_MATCH(false, "Manager Address not match"),

		VALID_LICENSE_NOT_EXIST(false, "Valid license not exist"),
		CONTRACT_CODE_EMPTY(false, "Contract code is empty"),
		CONTRACT_CODE_NOT_MATCH(false, "Contract code not match");

		private boolean valid;
		private final String message;

		private Type(final boolean valid, final String message) {
			this.valid = valid;
			this.message = message;
		}

		public boolean isValid() {
			return valid;
		}

		public String getMessage() {
			return message;
		}
	}

	private Type type;

	private String detailMessage;
	private String userMessage;
	private License license;

	/**
	 * Only four categories get a specific user message; every other category, including a null
	 * type, falls through to the generic invalid text. The messages contain "\n" line breaks. A
	 * null type is stored as is, so isValid and getMessage would later throw NullPointerException.
	 */
	public LicenseStatus(Type type, String detailMessage, License license) {
		this.type = type;
		this.detailMessage = detailMessage;
		if (this.type == Type.VALID_LICENSE) {
			this.userMessage = "";
		} else if (this.type == Type.WILL_BE_EXPIRED_LICENSE) {
			this.userMessage = "License will be expired in a few days.";
		} else if (this.type == Type.EXPIRED_LICENSE_WITH_EXTRA_DAYS) {
			this.userMessage = "License already expired.\nYou can't restart the server within a few days!";
		} else if (this.type == Type.EXPIRED_LICENSE) {
			this.userMessage = "License is expired.\nYou can't restart the server!";
		} else {
			this.userMessage = "License is invalid.\nYou can't restart the server!";
		}

		this.license = license;
	}

	public Type getType() {
		return type;
	}

	public boolean isValid() {
		return type.isValid();
	}

	public String getMessage() {
		return type.getMessage();
	}

	public String getDetailMessage() {
		return detailMessage;
	}

	public String getUserMessage() {
		return userMessage;
	}

	public License getLicense() {
		return license;
	}

	/**
	 * Replaces only the license; the type and the user message chosen in the constructor stay as
	 * they were.
	 */
	public void setLicense(License license) {
		this.license = license;
	}

	/**
	 * Leaves out userMessage and prints the license through License.toString, or "null" when no
	 * license is set.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("LicenseStatus[");
		sb.append("Type: " + type);
		sb.append(", DetailMessage: " + detailMessage);
		sb.append(", License: " + license);
		sb.append("]");

		return sb.toString();
	}
}
