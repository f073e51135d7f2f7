/*
 * Shared license values: the key separator, the unlimited marker, license type names, validation
 * day and month counts, file names and metering codes.
 */
package lena.license.common.util;

public class LicenseConstants {

    public static final String LICENSE_KEY_SEPARATOR = "|";
    public static final String LICENSE_UNLIMITED_VALUE = "UNLIMITED";

    public static final String LICENSE_TYPE_TRIAL = "Trial";
    public static final String LICENSE_TYPE_ENTERPRISE = "Enterprise";
    public static final String LICENSE_TYPE_STANDARD = "Standard";
    public static final String LICENSE_TYPE_DEVELOPER = "Developer";
    public static final String LICENSE_TYPE_MANAGER = "Manager";
    public static final String LICENSE_TYPE_CONTAINER = "Container";
    public static final String LICENSE_TYPE_BUNDLE = "Bundle";
    public static final String LICENSE_TYPE_OFFICIAL = "Official";
    
    /**
     * Written as eight digits, year then month then day, the same pattern LicenseCheck uses to
     * print the current date.
     */
    public static final String LICENSE_ISSUE_LIMIT_DATE = "20201231";
    public static final int LICENSE_VALIDATION_WILL_BE_EXPIRED_MONTHS = 1;
    public static final int LICENSE_VALIDATION_EXTRA_DAYS = 15;
    /**
     * LicenseCheck looks for this file name in the working directory when the license.file
     * property is unset.
     */
    public static final String LICENSE_FILE_NAME = "license.xml";
    public static final String MANAGER_LICENSE_FILE_NAME = "manager-license.xml";

    /**
     * Metering type codes, one each for core-day metering and instance-count metering.
     */
    public static final String LICENSE_METERING_TYPE_COREDAYS = "CPD";
    public static final String LICENSE_METERING_TYPE_INSTANCECOUNT = "INS";
    
}
