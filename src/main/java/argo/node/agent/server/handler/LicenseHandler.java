/*
 * Provides request handlers that report license validation results, run two check scripts under
 * the home directory, and delete the license file. validateLicense turns a LicenseStatus into a
 * flat map of messages, a validity flag, host facts and license fields. deleteLicense reuses that
 * map before removing the file. retrieveSystemInfo and retrieveConfiguration run a script, then
 * pass the executor to getResultMessageMap, which turns the captured output into MESSAGE and
 * RESULT entries. All handlers read the license path that is fixed once, when the class is loaded.
 */
package argo.node.agent.server.handler;

import argo.agent.common.annotations.RequestHandler;
import argo.agent.common.executor.CommandExecutor;
import argo.agent.common.message.MessageMap;
import argo.node.agent.server.util.ArgoServerUtil;

import java.io.File;

import lena.license.common.vo.License;
import lena.license.common.vo.LicenseStatus;
import lena.license.validator.LicenseValidator;

public class LicenseHandler {

    /**
     * This is resolved once, at class load, so a later change to the license.file system property
     * has no effect. The property wins when set; otherwise the path is the home directory plus
     * license/license.xml, e.g. home "/opt/a" on a "/" separator gives
     * "/opt/a/license/license.xml".
     */
    public static final String LICENSE_FILE_PATH = (System.getProperty("license.file") != null ? System.getProperty("license.file") : ArgoServerUtil.getLenaHome() + File.separator + "license" + File.separator + "license.xml");

    @RequestHandler("/license/validate")
    public MessageMap validateLicense(MessageMap param) {
        MessageMap result = new MessageMap();

        // Messages and the validity flag come from the status itself, so they are reported even
        // when no License object could be built.
        LicenseStatus licenseStatus = LicenseValidator.validate(LICENSE_FILE_PATH);

        result.putString("message", licenseStatus.getMessage());
        result.putString("detailMessage", licenseStatus.getDetailMessage());
        result.putString("userMessage", licenseStatus.getUserMessage());

        result.putBoolean("valid", licenseStatus.isValid());

        // The core count and install home describe this host, not the license, so they appear in
        // every response.
        result.putInt("cpuCore", lena.license.common.util.SystemUtil.getCpuCore());
        result.putString("installHome", lena.license.common.util.SystemUtil.getLenaHome());

        // The license may be absent, for instance when validation failed to read it; both branches
        // below write the same key set.
        License license = licenseStatus.getLicense();
        if(license != null) {
            result.putString("issueNo", license.getIssueNo());
            result.putString("issueDate", license.getIssueDate());
            result.putString("type", license.getType());
            result.putString("customerName", license.getCustomerName());
            result.putString("systemName", license.getSystemName());
            result.putString("contractCpuCoreLimit", license.getContractCpuCoreLimit());
            result.putString("cpuCoreLimit", license.getCpuCoreLimit());
            result.putString("macAddress", license.getMacAddress());
            result.putString("startDate", license.getStartDate());
            result.putString("endDate", license.getEndDate());
            result.putString("licenseKey", license.getLicenseKey());

            result.putString("contractInstanceLimit", license.getContractInstanceLimit());
            result.putString("instanceLimit", license.getInstanceLimit());
            result.putString("lenaHome", license.getLenaHome());
            result.putString("managerAddress", license.getManagerAddress());
            result.putString("wasCpuCoreDayLimit", license.getWasCpuCoreDayLimit());
            result.putString("wasContractCpuCoreDayLimit", license.getWasContractCpuCoreDayLimit());
            result.putString("webCpuCoreDayLimit", license.getWebCpuCoreDayLimit());
            result.putString("webContractCpuCoreDayLimit", license.getWebContractCpuCoreDayLimit());
            result.putString("reissuance", license.getReissuance());
            result.putString("usePostPaid", license.getUsePostPaid());
        } else {
            result.putString("issueNo", "");
            result.putString("issueDate", "");
            result.putString("type", "");
            result.putString("customerName", "");
            result.putString("systemName", "");
            result.putString("contractCpuCoreLimit", "");
            result.putString("cpuCoreLimit", "");
            result.putString("macAddress", "");
            result.putString("startDate", "");
            result.putString("endDate", "");
            result.putString("licenseKey", "");

            result.putString("contractInstanceLimit", "");
            result.putString("instanceLimit", "");
            result.putString("lenaHome", "");
            result.putString("managerAddress", "");
            result.putString("wasCpuCoreDayLimit", "");
            result.putString("wasContractCpuCoreDayLimit", "");
            result.putString("webCpuCoreDayLimit", "");
            result.putString("webContractCpuCoreDayLimit", "");
            result.putString("reissuance", "");
            result.putString("usePostPaid", "");
        }

        return result;
    }

    @RequestHandler("/license/retrieveSystemInfo")
    public MessageMap retrieveSystemInfo(MessageMap param) {
        CommandExecutor commandExecutor = new CommandExecutor(ArgoServerUtil.getLenaHome());
        // The script path is relative to the directory given to the executor; its exit value is
        // returned to the caller next to the parsed output.
        int exitValue = commandExecutor.execute("bin/check-license", null, null, true);
        // The output is parsed first and exitValue is added to that map afterwards, so both appear
        // in one response.
        MessageMap result = getResultMessageMap(commandExecutor);
        result.putInt("exitValue", exitValue);
        return result;
    }

    @RequestHandler("/license/retrieveConfiguration")
    public MessageMap retrieveConfiguration(MessageMap param) {
        CommandExecutor commandExecutor = new CommandExecutor(ArgoServerUtil.getLenaHome());
        int exitValue = commandExecutor.execute("bin/check-config", null, null, true);
        MessageMap result = getResultMessageMap(commandExecutor);
        result.putInt("exitValue", exitValue);
        return result;
    }

    @RequestHandler("/license/delete")
    public MessageMap deleteLicense(MessageMap param) {
        // Validation runs before deletion, so the response describes the license as it was just
        // before the file was removed.
        MessageMap result = validateLicense(param);
        File licenseFile = new File(LICENSE_FILE_PATH);
        // File.delete returns false when the file is absent or could not be removed, and that is
        // reported as deleted=false.
        result.putBoolean("deleted", licenseFile.delete());

        return result;
    }

    /**
     * Success is judged by stdout containing one of two section headers, not by the exit value. On
     * success only MESSAGE is set and RESULT is left out. Otherwise RESULT is "Fail" and MESSAGE
     * is stderr, or stdout when stderr is blank; e.g. stdout "error" with empty stderr gives
     * MESSAGE "error".
     */
    private MessageMap getResultMessageMap(CommandExecutor commandExecutor) {
        String outString = commandExecutor.getOut().toString();
        MessageMap resultMap = new MessageMap();

        if (outString.contains("[System Information]") || outString.contains("[ Host Server Information ]")) {
            resultMap.putString("MESSAGE", outString);
        } else {
            resultMap.putString("RESULT", "Fail");
            String message = commandExecutor.getErr().toString();
            if (message == null || "".equals(message.trim())) {
                message = outString;
            }
            resultMap.putString("MESSAGE", message);
        }
        return resultMap;
    }

}
