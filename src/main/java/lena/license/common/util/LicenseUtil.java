/*
 * Reads license entries from an XML license file into License objects, writes a list of them to a
 * new file, and clamps or rejects license date ranges. Every reader parses the file through
 * XmlUtil, selects license elements with an XPath expression whose values are bound as variables,
 * and maps each element through getLicenseByElement. readLicenseFromFile chains several readers as
 * fallbacks and returns the first non-empty result. restrictLicenseInfo and validateLicenseInfo
 * change the License passed in and can end the JVM on combinations they reject. No state is kept
 * between calls, so each reader opens and parses the file again.
 */
package lena.license.common.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import lena.license.common.vo.License;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LicenseUtil {
    
    /**
     * Tries the match strategies in a fixed order: entries bound to this node's hashed UUID, then
     * the primary hardware id, then each id in the hardware id list, then entries bound to no
     * machine, then Container and Manager licenses. A more specific binding therefore wins over a
     * generic one. Any reader that fails to parse throws a RuntimeException, which stops the chain
     * instead of moving on to the next strategy.
     */
    public static List<License> readLicenseFromFile(String licenseFilePath) {

        List<License> licenseList = readLicenseListFromUUID(licenseFilePath); // by Node UUID
        if (licenseList != null && licenseList.size() != 0) {
            return licenseList;
        }

        licenseList = readLicenseListFromFile(SystemUtil.getHardwareId(), licenseFilePath);
        if (licenseList != null && licenseList.size() != 0) {
            return licenseList;
        }

        // Stops at the first hardware id in the list that yields at least one license, so ids
        // later in the list are never tried.
        for (String hardwareId : SystemUtil.getHardwareIdList()) {
            licenseList = readLicenseListFromFile(hardwareId, licenseFilePath);
            if (licenseList != null && licenseList.size() != 0) {
                return licenseList;
            }
        }

        // Passing UNLIMITED as the hardware id matches entries whose macAddress and nodeUUID are
        // both UNLIMITED. Manager and Container types are still dropped by
        // readLicenseListFromFile.
        licenseList = readLicenseListFromFile("UNLIMITED", licenseFilePath);
        if (licenseList != null && licenseList.size() != 0) {
            return licenseList;
        }

        // Returns null unless the image-build.info marker file exists, so on other installs this
        // step always falls through.
        licenseList = readContainerLicenseListFromFile("UNLIMITED", licenseFilePath);
        if (licenseList != null && licenseList.size() != 0) {
            return licenseList;
        }

        // The last result is returned unchecked, so the caller can get null (no agent
        // configuration) or an empty list.
        licenseList = readManagerLicenseListFromFile("UNLIMITED", licenseFilePath);
        return licenseList;
    }
    
    /**
     * Returns true only when the file has a nodeUUID element under some license and a lenaHome
     * element under some license. Each XPath asks for a single NODE, so the two elements may come
     * from different license entries. Parse or XPath failures are wrapped in a RuntimeException.
     */
    public static boolean checkTags(String licenseFilePath) {
    	boolean ver125 = false;
        try {
            Document document = XmlUtil.createDocument(licenseFilePath);
            XPath xpath = XPathFactory.newInstance().newXPath();
            
            // nodeUUID is checked first, so a file that has lenaHome but no nodeUUID reports
            // false.
            Element element = (Element) XmlUtil.xpathEvaluate("//licenses/license/nodeUUID", document, XPathConstants.NODE, xpath);
            if( element == null ) {
            	return false;
            }
            
            element = (Element) XmlUtil.xpathEvaluate("//licenses/license/lenaHome", document, XPathConstants.NODE, xpath);
            if( element != null ) {
            	ver125 = true;
            }
            
        } catch (Throwable t) {
            throw new RuntimeException("An error occured when reading " + licenseFilePath + " file", t);
        }
        
        return ver125;
    }

    /**
     * Matches license entries whose nodeUUID equals the SHA-256-stretched hash of this node's
     * UUID, so the file is expected to hold the hash and not the raw UUID. Returns null when the
     * UUID is blank and an empty list when nothing matches. Unlike readLicenseListFromFile, it
     * does not filter by type.
     */
    @SuppressWarnings("restriction")
    public static List<License> readLicenseListFromUUID(String licenseFilePath) {
    	String UUID = SystemUtil.getNodeUUID();
    	String encodedUUID;
        
        try {
        	if( StringUtil.isBlank(UUID) ) {
        		return null;
        	}
        	
        	// The stretching count must match the one used when the entry was issued, otherwise no
        	// nodeUUID value compares equal.
        	encodedUUID = HashUtil.convertToSHA256Stretching( UUID, HashUtil.STRETCHING_CNT);
        	
            List<License> licenseList = new ArrayList<License>();
            Document document = XmlUtil.createDocument(licenseFilePath);
            XPath xpath = XPathFactory.newInstance().newXPath();
            // The hash is bound as the XPath variable $nodeUUID instead of being concatenated into
            // the expression, so its characters cannot change the query.
            NodeList nodeList = (NodeList) XmlUtil.xpathEvaluate("//licenses/license[nodeUUID=$nodeUUID]", document, XPathConstants.NODESET, xpath, 
                                                                 new XmlXpathVariable("nodeUUID", encodedUUID));
            for (int i = 0; nodeList != null && i < nodeList.getLength(); i++) {
                Element element = (Element) nodeList.item(i);
                License license = getLicenseByElement(element);
                licenseList.add(license);
            }
            return licenseList;

        } catch (Throwable t) {
            throw new RuntimeException("An error occured when reading " + licenseFilePath + " file", t);
        }
    }

    /**
     * Collects Manager licenses for an agent node. It returns null when no agent configuration
     * exists and otherwise identifies the manager by host:httpPort and by UUID, both read from the
     * agent properties.
     */
    public static List<License> readManagerLicenseListFromFile(String licenseUnlimitedValue, String licenseFilePath) {
        if (!SystemUtil.agentConfExists()) { return null; }

        Properties props = SystemUtil.readAgentConf();
        String managerAddress = props.getProperty("advertiser.server.address") + ":" + props.getProperty("advertiser.server.httpPort");
        String managerUUID = props.getProperty("advertiser.server.uuid");
        String nodeUUID = SystemUtil.getNodeUUID();

        try {
            List<License> licenseList = new ArrayList<License>();

            Document document = XmlUtil.createDocument(licenseFilePath);
            XPath xpath = XPathFactory.newInstance().newXPath();
            // contains() is a substring test, so a managerAddress element that lists several
            // host:port values or UUIDs matches if any one of them equals this manager's value.
            NodeList nodeList = (NodeList) XmlUtil
                .xpathEvaluate("//licenses/license[(contains(managerAddress,$managerAddress) or contains(managerAddress,$managerUUID))]", document,
                               XPathConstants.NODESET, xpath, 
                               new XmlXpathVariable[] { new XmlXpathVariable("managerAddress", managerAddress), 
                                                        new XmlXpathVariable("managerUUID", managerUUID) });
            for (int i = 0; nodeList != null && i < nodeList.getLength(); i++) {
                Element element = (Element) nodeList.item(i);
                License license = getLicenseByElement(element);

                // Only Manager entries are kept. The key was encrypted with the MD5 of the node
                // UUID, so decryption succeeds only on the node the entry was published for.
                if (license.getType().equals("Manager")) {
                    try {
                        // The decrypted key replaces the stored one on the License object, so
                        // callers see plain key text.
                        String licenseKey = CryptoUtil.decodeWithKeyValue(HashUtil.convertToMD5(nodeUUID), license.getLicenseKey());
                        license.setLicenseKey(licenseKey);
                    } catch (Exception e) {
                        System.err.println("License Key can't be decrypt. This may be occured by license-copy instead of Manager publishing.");
                        // A key that cannot be decrypted skips only that entry, with a message on
                        // stderr. The rest of the file is still read.
                        continue;
                    }
                    licenseList.add(license);
                }
            }
            return licenseList;
        } catch (Throwable t) {
            throw new RuntimeException("An error occured when reading " + licenseFilePath + " file", t);
        }
    }

    /**
     * Runs the same address or UUID match as readManagerLicenseListFromFile, but on the manager
     * itself. The address is this host plus the port.http system property, and the UUID is
     * compared in its stretched SHA-256 form. Keys are returned as stored, without decryption.
     */
    public static List<License> readManagerLicenseListFromFileOnManager(String licenseFilePath) {
        
    	String managerAddress = SystemUtil.getHostAddress() + ":" + System.getProperty("port.http");
    	String managerUUID = HashUtil.convertToSHA256Stretching( SystemUtil.getNodeUUID(), HashUtil.STRETCHING_CNT);

        try {
            List<License> licenseList = new ArrayList<License>();

            Document document = XmlUtil.createDocument(licenseFilePath);
            XPath xpath = XPathFactory.newInstance().newXPath();
            NodeList nodeList = (NodeList) XmlUtil
                .xpathEvaluate("//licenses/license[(contains(managerAddress,$managerAddress) or contains(managerAddress,$managerUUID))]",
                               document, XPathConstants.NODESET, xpath, new XmlXpathVariable[] { new XmlXpathVariable("managerAddress",
                                                                                                                     managerAddress),
                                   new XmlXpathVariable("managerUUID", managerUUID) });
            for (int i = 0; nodeList != null && i < nodeList.getLength(); i++) {
                Element element = (Element) nodeList.item(i);
                License license = getLicenseByElement(element);

                if (license.getType().equals("Manager")) {
                    licenseList.add(license);
                }
                
            }
            return licenseList;

        } catch (Throwable t) {
            throw new RuntimeException("An error occured when reading " + licenseFilePath + " file", t);
        }
    }

    /**
     * Returns every entry whose type is exactly Container, with no host, address or marker-file
     * check.
     */
    public static List<License> readContainerLicenseListFromFileOnManager(String licenseFilePath) {
        try {
            List<License> licenseList = new ArrayList<License>();
            Document document = XmlUtil.createDocument(licenseFilePath);
            XPath xpath = XPathFactory.newInstance().newXPath();
            NodeList nodeList = (NodeList) XmlUtil.xpathEvaluate("//licenses/license[type=$type]", document, XPathConstants.NODESET,
                                                                 xpath, new XmlXpathVariable("type", "Container"));
            for (int i = 0; nodeList != null && i < nodeList.getLength(); i++) {
                Element element = (Element) nodeList.item(i);
                License license = getLicenseByElement(element);
                licenseList.add(license);
            }
            return licenseList;
        } catch (Throwable t) {
            throw new RuntimeException("An error occured when reading " + licenseFilePath + " file", t);
        }
    }

    /**
     * Runs the same Container query as the manager-side reader, but only when image-build.info
     * exists under the home directory. It returns null otherwise, and readLicenseFromFile treats
     * null as no match.
     */
    public static List<License> readContainerLicenseListFromFile(String licenseUnlimitedValue, String licenseFilePath) {
        File file = new File(SystemUtil.getLenaHome() + "/etc/info/image-build.info");
        if (!file.exists()) { return null; }

        try {
            List<License> licenseList = new ArrayList<License>();
            Document document = XmlUtil.createDocument(licenseFilePath);
            XPath xpath = XPathFactory.newInstance().newXPath();
            NodeList nodeList = (NodeList) XmlUtil.xpathEvaluate("//licenses/license[type=$type]", document, XPathConstants.NODESET,
                                                                 xpath, new XmlXpathVariable("type", "Container"));
            for (int i = 0; nodeList != null && i < nodeList.getLength(); i++) {
                Element element = (Element) nodeList.item(i);
                License license = getLicenseByElement(element);
                licenseList.add(license);
            }
            return licenseList;
        } catch (Throwable t) {
            throw new RuntimeException("An error occured when reading " + licenseFilePath + " file", t);
        }
    }

    /**
     * Selects entries whose macAddress equals hardwareId exactly and whose nodeUUID is the literal
     * UNLIMITED. Both predicates must hold. A blank id returns null before the file is opened.
     */
    public static List<License> readLicenseListFromFile(String hardwareId, String licenseFilePath) {
        try {
        	if( StringUtil.isBlank(hardwareId)) {	
        		return null;
        	}
            List<License> licenseList = new ArrayList<License>();
            Document document = XmlUtil.createDocument(licenseFilePath);
            XPath xpath = XPathFactory.newInstance().newXPath();
            NodeList nodeList = (NodeList) XmlUtil.xpathEvaluate("//licenses/license[macAddress=$macAddress][nodeUUID=$nodeUUID]",
                                                                 document, XPathConstants.NODESET, xpath, 
                                                                 new XmlXpathVariable("macAddress", hardwareId), 
                                                                 new XmlXpathVariable("nodeUUID", "UNLIMITED"));
            for (int i = 0; nodeList != null && i < nodeList.getLength(); i++) {
                Element element = (Element) nodeList.item(i);
                License license = getLicenseByElement(element);
                
                // Manager and Container entries are excluded so that host-bound reads never return
                // licenses meant for the manager or for container images.
                if( !license.getType().equals("Manager") && !license.getType().equals("Container")) {
                	licenseList.add(license);
                }
            }
            return licenseList;
        } catch (Throwable t) {
            throw new RuntimeException("An error occured when reading " + licenseFilePath + " file", t);
        }
    }

    /**
     * Returns only the first license element in document order, ignoring any hardware or node
     * binding. Only XPathExpressionException is wrapped here; other runtime failures propagate as
     * they are.
     */
    public static License readLicenseFromFileWithoutHardwareId(String licenseFilePath) {
        try {
            Document document = XmlUtil.createDocument(licenseFilePath);
            XPath xpath = XPathFactory.newInstance().newXPath();
            Element element = (Element) XmlUtil.xpathEvaluate("//licenses/license", document, XPathConstants.NODE, xpath);
            return getLicenseByElement(element);
        } catch (XPathExpressionException e) {
            throw new RuntimeException("Errors in license.xml file", e);
        }
    }

    /**
     * Returns every license entry unfiltered, in document order, with keys as stored.
     */
    public static List<License> readLicenseListFromFile(String licenseFilePath) {
        try {
            List<License> licenseList = new ArrayList<License>();
            Document document = XmlUtil.createDocument(licenseFilePath);
            XPath xpath = XPathFactory.newInstance().newXPath();
            NodeList nodeList = (NodeList) XmlUtil.xpathEvaluate("//licenses/license", document, XPathConstants.NODESET, xpath);
            for (int i = 0; nodeList != null && i < nodeList.getLength(); i++) {
                Element element = (Element) nodeList.item(i);
                licenseList.add(getLicenseByElement(element));
            }
            return licenseList;
        } catch (Throwable t) {
            throw new RuntimeException("An error occured when reading " + licenseFilePath + " file", t);
        }
    }

    /**
     * Copies the text of each known child tag into a new License. Tags not listed here are
     * ignored, and a missing tag yields whatever XmlUtil.getValueByTagName returns for an absent
     * tag.
     */
    private static License getLicenseByElement(Element element) {
        License license = new License();
        license.setIssueNo(XmlUtil.getValueByTagName(element, "issueNo"));
        license.setIssueDate(XmlUtil.getValueByTagName(element, "issueDate"));
        license.setType(XmlUtil.getValueByTagName(element, "type"));
        license.setCustomerName(XmlUtil.getValueByTagName(element, "customerName"));
        license.setSystemName(XmlUtil.getValueByTagName(element, "systemName"));
        license.setSystemType(XmlUtil.getValueByTagName(element, "systemType"));
        license.setContractCode(XmlUtil.getValueByTagName(element, "contractCode"));
        license.setContractCpuCoreLimit(XmlUtil.getValueByTagName(element, "contractCpuCoreLimit"));
        license.setCpuCoreLimit(XmlUtil.getValueByTagName(element, "cpuCoreLimit"));
        license.setContractInstanceLimit(XmlUtil.getValueByTagName(element, "contractInstanceLimit"));
        license.setInstanceLimit(XmlUtil.getValueByTagName(element, "instanceLimit"));
        license.setMacAddress(XmlUtil.getValueByTagName(element, "macAddress"));
        license.setStartDate(XmlUtil.getValueByTagName(element, "startDate"));
        license.setEndDate(XmlUtil.getValueByTagName(element, "endDate"));
        license.setLicenseKey(XmlUtil.getValueByTagName(element, "licenseKey"));
        license.setIpPort(XmlUtil.getValueByTagName(element, "ipPort"));
        license.setLenaHome(XmlUtil.getValueByTagName(element, "lenaHome"));
        license.setNodeUUID(XmlUtil.getValueByTagName(element, "nodeUUID"));
        license.setManagerAddress(XmlUtil.getValueByTagName(element, "managerAddress"));
        license.setWasContractCpuCoreDayLimit(XmlUtil.getValueByTagName(element, "wasContractCpuCoreDayLimit"));
        license.setWasCpuCoreDayLimit(XmlUtil.getValueByTagName(element, "wasCpuCoreDayLimit"));
        license.setWebContractCpuCoreDayLimit(XmlUtil.getValueByTagName(element, "webContractCpuCoreDayLimit"));
        license.setWebCpuCoreDayLimit(XmlUtil.getValueByTagName(element, "webCpuCoreDayLimit"));
        license.setReissuance(XmlUtil.getValueByTagName(element, "reissuance"));
        license.setUsePostPaid(XmlUtil.getValueByTagName(element, "usePostPaid"));
        
        return license;
    }

    /**
     * Wraps a single license in a list so both overloads share one writer.
     */
    public static String writeLicenseToFile(License license, String licenseFilePath) {
        List<License> licenseList = new ArrayList<License>();
        licenseList.add(license);
        return writeLicenseToFile(licenseList, licenseFilePath);
    }

    /**
     * Creates a new file only. It throws if the path already exists and never merges with existing
     * content. Issue, type, name, limit and date fields are always written; the optional fields
     * are written only when non-blank.
     */
    public static String writeLicenseToFile(List<License> licenseList, String licenseFilePath) {
        File licenseFile = new File(licenseFilePath);
        if (licenseFile.exists()) {
            throw new RuntimeException(licenseFilePath + " is already exist.");
        }

        // licenseFilePath needs a parent directory component, because getParentFile() returns null
        // for a bare file name.
        if (!licenseFile.getParentFile().exists()) {
            licenseFile.getParentFile().mkdirs();
        }

        // Each write starts from an empty licenses root, so the output holds exactly the licenses
        // in licenseList.
        Document document = XmlUtil.createDocumentWithXmlString("<licenses></licenses>");
        XPath xpath = XPathFactory.newInstance().newXPath();

        try {
            Element licensesElement = (Element) XmlUtil.xpathEvaluate("//licenses", document, XPathConstants.NODE, xpath);
            for (License license : licenseList) {
                Element licenseElement = XmlUtil.createNodeToParent(licensesElement, "license");
                XmlUtil.createNodeToParent(licenseElement, "issueNo", license.getIssueNo());
                XmlUtil.createNodeToParent(licenseElement, "issueDate", license.getIssueDate());
                XmlUtil.createNodeToParent(licenseElement, "type", license.getType());
                XmlUtil.createNodeToParent(licenseElement, "customerName", license.getCustomerName());
                XmlUtil.createNodeToParent(licenseElement, "systemName", license.getSystemName());
                // Blank optional values produce no element at all. A reader then sees an absent
                // tag instead of an empty one, and XPath predicates such as macAddress=$macAddress
                // simply fail to match.
                if (!StringUtil.isBlank(license.getSystemType())) XmlUtil.createNodeToParent(licenseElement, "systemType", license
                    .getSystemType());
                if (!StringUtil.isBlank(license.getContractCode())) XmlUtil.createNodeToParent(licenseElement, "contractCode",
                                                                                               license.getContractCode());
                if (!StringUtil.isBlank(license.getMacAddress())) XmlUtil.createNodeToParent(licenseElement, "macAddress", license.getMacAddress());
                if (!StringUtil.isBlank(license.getIpPort())) XmlUtil.createNodeToParent(licenseElement, "ipPort", license.getIpPort());
                if (!StringUtil.isBlank(license.getLenaHome())) {
                    XmlUtil.createNodeToParent(licenseElement, "lenaHome", license.getLenaHome());
                }
                XmlUtil.createNodeToParent(licenseElement, "contractCpuCoreLimit", license.getContractCpuCoreLimit());
                XmlUtil.createNodeToParent(licenseElement, "cpuCoreLimit", license.getCpuCoreLimit());
                XmlUtil.createNodeToParent(licenseElement, "contractInstanceLimit", license.getContractInstanceLimit());
                XmlUtil.createNodeToParent(licenseElement, "instanceLimit", license.getInstanceLimit());
                XmlUtil.createNodeToParent(licenseElement, "startDate", license.getStartDate());
                XmlUtil.createNodeToParent(licenseElement, "endDate", license.getEndDate());
                if (!StringUtil.isBlank(license.getNodeUUID())) XmlUtil.createNodeToParent(licenseElement, "nodeUUID", license.getNodeUUID());
                if (!StringUtil.isBlank(license.getManagerAddress())) XmlUtil.createNodeToParent(licenseElement, "managerAddress", license
                    .getManagerAddress());
                if (!StringUtil.isBlank(license.getMeteringType())) XmlUtil.createNodeToParent(licenseElement, "meteringType", license
                    .getMeteringType());
                if (!StringUtil.isBlank(license.getWasContractCpuCoreDayLimit())) XmlUtil.createNodeToParent(licenseElement, "wasContractCpuCoreDayLimit",
                                                                                                             license.getWasContractCpuCoreDayLimit());
                if (!StringUtil.isBlank(license.getWasCpuCoreDayLimit())) XmlUtil.createNodeToParent(licenseElement, "wasCpuCoreDayLimit",
                                                                                                     license.getWasCpuCoreDayLimit());
                if (!StringUtil.isBlank(license.getWebContractCpuCoreDayLimit())) XmlUtil.createNodeToParent(licenseElement, "webContractCpuCoreDayLimit",
                                                                                                             license.getWebContractCpuCoreDayLimit());
                if (!StringUtil.isBlank(license.getWebCpuCoreDayLimit())) XmlUtil.createNodeToParent(licenseElement, "webCpuCoreDayLimit",
                                                                                                     license.getWebCpuCoreDayLimit());
                if (!StringUtil.isBlank(license.getReissuance())) XmlUtil.createNodeToParent(licenseElement, "reissuance",
                                                                                             license.getReissuance());
                if (!StringUtil.isBlank(license.getUsePostPaid())) XmlUtil.createNodeToParent(licenseElement, "usePostPaid",
                                                                                               license.getUsePostPaid());
                // licenseKey is always appended as the last child of each license element.
                XmlUtil.createNodeToParent(licenseElement, "licenseKey", license.getLicenseKey());
            }

            // The document is written only after every license element is built, so an exception
            // inside the loop leaves no file behind. Any directories already created stay in
            // place.
            XmlUtil.writeXmlDocument(document, licenseFilePath);
            return licenseFilePath;
        } catch (Throwable t) {
            throw new RuntimeException("Errors in " + licenseFilePath + " file", t);
        }
    }

    /**
     * Builds an identifier from the USERNAME environment variable, or lena when it is unset,
     * followed by its reverse. For example, abc gives abccba. It encodes the identifier under the
     * name license and reports true when the text from CryptoUtil.readUserPub contains the encoded
     * value as a substring.
     */
    public static boolean isAdministrator() {
        boolean isAdministrator = false;
        String userName = StringUtil.nvl(System.getenv("USERNAME"), "lena");
        String luid = userName + new StringBuffer(userName).reverse().toString();

        String encodeLuid = null;
        try {
            encodeLuid = CryptoUtil.encode("license", luid);
        } catch (Throwable t) {
            throw new RuntimeException("Encoding Error", t);
        }

        if (CryptoUtil.readUserPub().contains(encodeLuid)) {
            isAdministrator = true;
        }

        return isAdministrator;
    }
    
    /**
     * Clamps the date range of the given License in place and returns the same object. It measures
     * both today-to-end and start-to-end in months and in days, and either measure over its limit
     * triggers a reset. For a non-Trial license starting today and ending 400 days later:
     * today-to-end 400 is at most 427, but start-to-end 400 exceeds 396, so the start becomes
     * today and the end becomes 13 months later.
     */
    public static License restrictLicenseInfo(License license) {
        long currentTime = System.currentTimeMillis();

        String currentDate = DateUtil.getCurrentDate("yyyyMMdd");
        String licenseType = license.getType();
        String startDate = license.getStartDate();
        String endDate = license.getEndDate();
        int currentDaysBetween = DateUtil.getDaysBetween(currentDate, endDate);
        int currentMonthsBetween = DateUtil.getMonthsBetween(currentDate, endDate);
        int licenseDaysBetween = DateUtil.getDaysBetween(startDate, endDate);
        int licenseMonthsBetween = DateUtil.getMonthsBetween(startDate, endDate);
        boolean exceedLicenseLimit = false;
        String macAddress = license.getMacAddress();
        String nodeUUID = license.getNodeUUID();
        String managerAddress = license.getManagerAddress();

        // Trial limits: today-to-end over 2 months or 62 days, or start-to-end over 1 month or 31
        // days. Either one resets the range to today through 2 months ahead.
        if (licenseType.equals("Trial")) {
                if (currentMonthsBetween > 2 || currentDaysBetween > 62) { // 오늘로부터 2개월 초과
                    license.setStartDate(DateUtil.getDate(currentTime, "yyyyMMdd"));
                    license.setEndDate(DateUtil.getExpireDateByMonths(currentTime, "yyyyMMdd", 2)); // 시작일로부터 2개월 이후
                    exceedLicenseLimit = true;
                } else {
                    if (licenseMonthsBetween > 1 || licenseDaysBetween > 31) { // 시작날짜로부터 1개월 초과
                        license.setStartDate(DateUtil.getDate(currentTime, "yyyyMMdd"));
                        license.setEndDate(DateUtil.getExpireDateByMonths(currentTime, "yyyyMMdd", 2)); // 시작일로부터 2개월 이후
                        exceedLicenseLimit = true;
                    }
                }
        } else {
            	// Non-Trial limits: today-to-end over 14 months or 427 days, or start-to-end over
            	// 13 months or 396 days. Either one resets the range to 13 months from today.
            	if (currentMonthsBetween > 14 || currentDaysBetween > 427) { // 오늘로부터 14개월 초과
                    license.setStartDate(DateUtil.getDate(currentTime, "yyyyMMdd"));
                    license.setEndDate(DateUtil.getExpireDateByMonths(currentTime, "yyyyMMdd", 13)); // 시작일로부터 13개월 이후
                    exceedLicenseLimit = true;
                } else {
                    if (licenseMonthsBetween > 13 || licenseDaysBetween > 396) { // 시작날짜로부터 1년 + 1개월 초과
                        license.setStartDate(DateUtil.getDate(currentTime, "yyyyMMdd"));
                        license.setEndDate(DateUtil.getExpireDateByMonths(currentTime, "yyyyMMdd", 13)); // 시작일로부터 13개월 이후
                        exceedLicenseLimit = true;
                    }
                }
            
            // For non-Trial types, the process exits with status 1 when a Manager has an UNLIMITED
            // manager address. It also exits when a type other than Manager or Container has both
            // macAddress and nodeUUID UNLIMITED. In those cases the caller never gets a return
            // value.
            if (licenseType.equals("Manager")) {
                if (managerAddress.equals("UNLIMITED")) {
                    System.out.println("Licensing restrictions : Manager Address can't be Unlimited. ");
                    System.exit(1);
                }
            } else if (licenseType.equals("Container")) {
                if (managerAddress.equals("UNLIMITED")) {
                }
            } else {
                if (macAddress.equals("UNLIMITED") && nodeUUID.equals("UNLIMITED")) {
                    System.out.println("Licensing restrictions : MacAddress & NodeUUID can't be Unlimited at the same time");
                    System.exit(1);
                }
            }
        }

        // startDate was captured before any reset above, so this compares the license's original
        // start date. A plain string comparison orders yyyyMMdd values chronologically. Starts
        // after the fixed cutoff end the process.
        if (startDate.compareTo("20201231") > 0) {
            System.out.println("License generator expired...");
            System.exit(1);
        }

        // Exceeding a limit only prints a notice. The adjusted license is still returned.
        if (exceedLicenseLimit) {
            System.out.println("Exceeding the license limit...(r)");
        }
        
        return license;
    }
    
    /**
     * Checks a License in place like restrictLicenseInfo, but only Trial licenses have their dates
     * adjusted; non-Trial dates pass through unchanged. For a bound Trial license starting today
     * and ending 70 days later: today-to-end 70 is at most 92, but start-to-end 70 exceeds 62, so
     * the end is reset to 1 month from today.
     */
    public static License validateLicenseInfo(License license) {
        long currentTime = System.currentTimeMillis();

        String currentDate = DateUtil.getCurrentDate("yyyyMMdd");
        String licenseType = license.getType();
        String startDate = license.getStartDate();
        String endDate = license.getEndDate();
        int currentDaysBetween = DateUtil.getDaysBetween(currentDate, endDate);
        int currentMonthsBetween = DateUtil.getMonthsBetween(currentDate, endDate);
        int licenseDaysBetween = DateUtil.getDaysBetween(startDate, endDate);
        int licenseMonthsBetween = DateUtil.getMonthsBetween(startDate, endDate);
        boolean exceedLicenseLimit = false;
        String macAddress = license.getMacAddress();
        String nodeUUID = license.getNodeUUID();
        String managerAddress = license.getManagerAddress();

        if (licenseType.equals("Trial")) {
            // A Trial bound to no machine gets wider limits: today-to-end over 4 months or 122
            // days, or start-to-end over 3 months or 92 days. Either one resets the range to 3
            // months from today.
            if (macAddress.equals("UNLIMITED") && nodeUUID.equals("UNLIMITED")) {
                if (currentMonthsBetween > 4 || currentDaysBetween > 122) { // 오늘로부터 4개월 초과
                    license.setStartDate(DateUtil.getDate(currentTime, "yyyyMMdd"));
                    license.setEndDate(DateUtil.getExpireDateByMonths(currentTime, "yyyyMMdd", 3)); // 시작일로부터 3개월 이후
                    exceedLicenseLimit = true;
                } else {
                    if (licenseMonthsBetween > 3 || licenseDaysBetween > 92) { // 시작날짜로부터 3개월 초과
                        license.setStartDate(DateUtil.getDate(currentTime, "yyyyMMdd"));
                        license.setEndDate(DateUtil.getExpireDateByMonths(currentTime, "yyyyMMdd", 3)); // 시작일로부터 3개월 이후
                        exceedLicenseLimit = true;
                    }
                }
            } else {
                // A Trial bound to a MAC address or node gets narrower limits, and a reset yields
                // a 1-month range from today.
                if (currentMonthsBetween > 3 || currentDaysBetween > 92) { // 오늘로부터 3개월 초과
                    license.setStartDate(DateUtil.getDate(currentTime, "yyyyMMdd"));
                    license.setEndDate(DateUtil.getExpireDateByMonths(currentTime, "yyyyMMdd", 1)); // 시작일로부터 1개월 이후
                    exceedLicenseLimit = true;
                } else {
                    if (licenseMonthsBetween > 2 || licenseDaysBetween > 62) { // 시작날짜로부터 2개월 초과
                        license.setStartDate(DateUtil.getDate(currentTime, "yyyyMMdd"));
                        license.setEndDate(DateUtil.getExpireDateByMonths(currentTime, "yyyyMMdd", 1)); // 시작일로부터 1개월 이후
                        exceedLicenseLimit = true;
                    }
                }
            }
        } else {
            // Non-Trial types face the same exit rules as in restrictLicenseInfo, with no date
            // checks. Trial licenses may have both macAddress and nodeUUID UNLIMITED without
            // exiting.
            if (licenseType.equals("Manager")) {
                if (managerAddress.equals("UNLIMITED")) {
                    System.out.println("Licensing restrictions : Manager Address can't be Unlimited. ");
                    System.exit(1);
                }
            } else if (licenseType.equals("Container")) {
            } else {
                if (macAddress.equals("UNLIMITED") && nodeUUID.equals("UNLIMITED")) {
                    System.out.println("Licensing restrictions : MacAddress & NodeUUID can't be Unlimited at the same time");
                    System.exit(1);
                }
            }
        }

        // Uses the same original-start-date cutoff as restrictLicenseInfo and ends the process
        // with status 1 when it is exceeded.
        if (startDate.compareTo("20201231") > 0) {
            System.out.println("License generator expired...");
            System.exit(1);
        }

        // The (v) marker tells this method's notice apart from the (r) notice printed by
        // restrictLicenseInfo.
        if (exceedLicenseLimit) {
            System.out.println("Exceeding the license limit...(v)");
        }
        
        return license;
    }
}
