/*
 * Request handlers that read and rewrite configuration files for the node agent and for the
 * servers it manages. Each takes a MessageMap of request parameters and returns a MessageMap that
 * carries either a result value or a failMessage string. The monitoring handlers find a running
 * server process by its catalina.home argument, read that process's lena.config system property,
 * and read or overwrite the file it names. The manager handlers first reject values that contain
 * line breaks, then read a file line by line, swap selected key=value lines for request values and
 * write the whole text back. saveAgentConf also reloads the agent environment and pushes the same
 * manager settings into the advertiser or session file of each registered server of a matching
 * type, stopping at the first failure.
 */
package argo.node.agent.server.handler;

import argo.agent.common.annotations.RequestHandler;
import argo.agent.common.env.Environment;
import argo.agent.common.message.MessageMap;
import argo.agent.common.util.HashUtil;
import argo.agent.common.util.SystemUtil;
import argo.common.util.SysJMX;
import argo.node.agent.server.common.ArgoServer;
import argo.node.agent.server.util.ArgoServerUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state besides the logger, so each call works only from its parameters, the registered
 * server list and the files on disk.
 */
public class ConfigHandler {
    private static final Logger LOGGER = LoggerFactory
            .getLogger(ConfigHandler.class);

    /**
     * Returns the whole text of the server's lena.config file under agentConfig. serverName must
     * name a registered server, and that server must be running, because the config path comes
     * from the live process's system properties rather than from the server directory.
     */
    @RequestHandler("/monitoring/retrieveConfig")
    public MessageMap retrieveAgentConfigure(MessageMap param) {

        MessageMap returnPack = new MessageMap();

        // The server's install path serves as the catalina.home value used to find its process.
        String catalinaHome = ArgoServerUtil.getArgoServer(
                param.getString("serverName")).getPath();
        // Looks up the process whose command line carries -Dcatalina.home=<path>; a negative id is
        // treated as no such process, for example a stopped server.
        long pid = SystemUtil.getProcessID("-Dcatalina.home=" + catalinaHome);

        if (pid < 0) {
            returnPack.putString("failMessage", "Server is not running.");
            return returnPack;
        }
        // The file location is whatever the process was started with as -Dlena.config, so the file
        // follows the process's own setting.
        Properties systemProperties = SystemUtil.getSystemProperties(pid);
        String confRoute = systemProperties.getProperty("lena.config");

        String confContent = "";
        File confFile = new File(confRoute);
        // canRead is false both when the file is missing and when permission is denied, so one
        // message covers both cases.
        if (confFile.canRead()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(confFile);
                // The buffer is sized from the file length at this moment; the int cast limits
                // this to files under 2 GB.
                byte[] data = new byte[(int) confFile.length()];
                fis.read(data);
                // Decoded as UTF-8 whatever the platform default charset is.
                confContent = new String(data, "UTF-8");
                returnPack.putString("agentConfig", confContent);
            } catch (Exception e) {
                LOGGER.error("Failed to execute handler.", e);
                // On failure agentConfig is not set, so the caller sees only failMessage.
                returnPack.putString("failMessage", e.getMessage());

            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                    // A close failure after a successful read leaves both agentConfig and
                    // failMessage in the map.
                    returnPack.putString("failMessage", e.getMessage());

                }
            }

        } else {

            returnPack.putString("failMessage",
                    "Fail to read the file "
                            + confRoute
                            + ". The file does not exist or you do not have read permission to the file.");
        }

        return returnPack;
    }

    /**
     * Overwrites the running server's lena.config file with the agentConfig text from the request
     * and reports result=Success. The path is found the same way as in retrieveAgentConfigure, so
     * the server must be running.
     */
    @RequestHandler("/monitoring/saveConfig")
    public MessageMap setAgentConfigure(MessageMap param) {
        MessageMap returnPack = new MessageMap();
        String catalinaHome = ArgoServerUtil.getArgoServer(
                param.getString("serverName")).getPath();
        long pid = SystemUtil.getProcessID("-Dcatalina.home=" + catalinaHome);

        if (pid < 0) {
            returnPack.putString("failMessage", "Server is not running.");
            return returnPack;
        }
        Properties systemProperties = SystemUtil.getSystemProperties(pid);
        String confRoute = systemProperties.getProperty("lena.config");

        // The value is the entire file text, so it gets no line-break check; its line endings are
        // converted instead.
        String confContent = param.getString("agentConfig");
        // This is the separator of the agent's own JVM. For example, on Linux it is "\n", so
        // "a\r\nb" from the request is written as "a\nb".
        String ls = System.getProperty("line.separator");

        File confFile = new File(confRoute);
        // Readability of the existing file gates the write, so a file that does not exist yet is
        // not created here.
        if (confFile.canRead()) {
            BufferedWriter writer = null;
            try {
                // FileWriter truncates the file when it opens, so the old content is gone before
                // any new text is written.
                writer = new BufferedWriter(new FileWriter(confFile));
                writer.write(changeLineSeparator(confContent, ls));
                writer.flush();
                returnPack.putString("result", "Success");
            } catch (Exception e) {
                LOGGER.error("Failed to execute handler.", e);
                returnPack.putString("failMessage", e.getMessage());

                // Returns straight from the catch; the finally block still closes the writer.
                return returnPack;

            } finally {
                try {
                    // Close errors are ignored here; the flush above has already handed the text
                    // to the file.
                    if (writer != null)
                        writer.close();
                } catch (Exception e) {
                }
            }

        } else {
            returnPack
                    .putString(
                            "failMessage",
                            "Fail to read the file argo server agent conf. The file does not exist or you do not have read permission to the file.");
        }
        return returnPack;
    }

    /**
     * Points the node agent and its local servers at a manager. It writes managerIp, dataUdpPort,
     * managerHttpPort and managerUUID into the agent conf and reloads the environment. It then
     * writes the address, port and uuid into each lena-se or lena-ee server's advertiser.conf, and
     * the address and port into each lena-session server's session.conf. Success is shown by
     * objHash with no failMessage; no result key is set.
     */
    @RequestHandler("/manager/saveAgentConf")
    public MessageMap saveAgentConf(MessageMap param) {
        MessageMap returnPack = new MessageMap();

        // The agent conf path comes from ArgoServerUtil and does not depend on any server name in
        // the request.
        String nodeAgentConfFilePath = ArgoServerUtil.getAgentConf();
        File agentConf = new File(nodeAgentConfFilePath);

        String ls = System.getProperty("line.separator");

        String managerIp = param.getString("managerIp");
        String dataUdpPort = param.getString("dataUdpPort");
        String managerHttpPort = param.getString("managerHttpPort");
        String managerUUID = param.getString("managerUUID");
        String host = SysJMX.getHostName();
        // machineHost is added before validation, so it is returned on every path, failures
        // included.
        returnPack.putString("machineHost", host);
        // A value with CR or LF would end its key=value line early and add extra lines to every
        // file rewritten below. Such requests are refused before any file is touched.
        if (containsLineBreak(managerIp, dataUdpPort, managerHttpPort,
                managerUUID)) {
            returnPack.putString("failMessage",
                    "Configuration values must not contain line breaks.");
            return returnPack;
        }
        if (agentConf.canRead()) {
            BufferedReader reader = null;
            BufferedWriter writer = null;
            // The rewritten file is built in memory and written only after the whole original has
            // been read.
            StringBuffer confContent = new StringBuffer();

            try {

                reader = new BufferedReader(new FileReader(agentConf));

                String line = "";
                // readLine strips each separator, so ls is appended to every kept line. The
                // rebuilt text therefore ends with a separator even if the original did not.
                while ((line = reader.readLine()) != null) {

                    // Matching is by prefix of the trimmed line, so leading spaces are dropped
                    // from replaced lines, and any key beginning with this text is replaced. Keys
                    // absent from the file are not added.
                    if (line.trim().startsWith("advertiser.server.address")) {
                        confContent.append("advertiser.server.address=")
                                .append(managerIp).append(ls);
                    } else if (line.trim().startsWith(
                            "advertiser.server.port")) {
                        confContent.append("advertiser.server.port=")
                                .append(dataUdpPort).append(ls);
                    } else if (line.trim().startsWith(
                            "advertiser.server.httpPort")) {
                        // The port branch is tested first, but advertiser.server.httpPort does not
                        // begin with advertiser.server.port, so the two keys never collide.
                        confContent.append("advertiser.server.httpPort=")
                                .append(managerHttpPort).append(ls);
                    } else if (line.trim().startsWith(
                            "advertiser.server.uuid")) {
                        confContent.append("advertiser.server.uuid=")
                                .append(managerUUID).append(ls);
                    } else {
                        confContent.append(line).append(ls);
                    }
                }

                // The file is opened for writing only after reading has finished; opening it
                // earlier would truncate it before it was read.
                writer = new BufferedWriter(new FileWriter(agentConf));
                writer.write(changeLineSeparator(confContent.toString(), ls));
                writer.flush();
                // reload the agent environment from the updated file
                Environment.load(agentConf.getAbsolutePath());
                // Set only after the agent conf was written and reloaded without an exception; the
                // value is the hash of the node.uuid system property.
                returnPack.putInt("objHash",
                        HashUtil.hash(System.getProperty("node.uuid")));

            } catch (Exception e) {
                LOGGER.error("Failed to execute handler.", e);
                returnPack.putString("failMessage", e.getMessage());
                // An error here returns before any server file is touched.
                return returnPack;
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (writer != null) {
                        writer.close();
                    }
                } catch (Exception e) {
                }
            }

            // Reached only after the agent conf was written; servers of any other type are
            // skipped.
            List<ArgoServer> argoServerList = ArgoServerUtil
                    .getArgoServerList();

            for (ArgoServer argoServer : argoServerList) {
                if ("lena-se".equals(argoServer.getType())
                        || "lena-ee".equals(argoServer.getType())) {
                    //adjust se and ee loader service config
                    String advertiserConfPath = argoServer.getPath()
                            + File.separator + "conf/advertiser.conf";
                    // The path is the server directory plus conf/advertiser.conf.
                    File advertiserConf = new File(advertiserConfPath);

                    if (advertiserConf.canRead()) {
                        BufferedReader reader1 = null;
                        BufferedWriter writer1 = null;
                        StringBuffer confContent1 = new StringBuffer();
                        try {
                            reader1 = new BufferedReader(new FileReader(
                                    advertiserConf));

                            String line = "";
                            while ((line = reader1.readLine()) != null) {

                                // This file uses the addr key and takes no HTTP port. As a prefix,
                                // the test also matches longer keys that begin with
                                // advertiser.server.addr.
                                if (line.trim().startsWith(
                                        "advertiser.server.addr")) {
                                    confContent1
                                            .append("advertiser.server.addr=")
                                            .append(managerIp).append(ls);
                                } else if (line.trim().startsWith(
                                        "advertiser.server.port")) {
                                    confContent1
                                            .append("advertiser.server.port=")
                                            .append(dataUdpPort).append(ls);
                                } else if (line.trim().startsWith(
                                        "advertiser.server.uuid")) {
                                    confContent1
                                            .append("advertiser.server.uuid=")
                                            .append(managerUUID).append(ls);
                                } else {
                                    confContent1.append(line).append(ls);
                                }
                            }

                            writer1 = new BufferedWriter(new FileWriter(
                                    advertiserConf));

                            writer1.write(changeLineSeparator(
                                    confContent1.toString(), ls));

                            writer1.flush();
                        } catch (Exception e) {
                            LOGGER.error("Failed to execute handler.", e);
                            returnPack.putString("failMessage", e.getMessage());
                            // Returning here leaves the agent conf and any servers already handled
                            // with their new values; servers later in the list are not updated.
                            return returnPack;
                        } finally {
                            try {
                                if (reader1 != null) {
                                    reader1.close();
                                }
                            } catch (Exception e) {
                            }
                            try {
                                if (writer1 != null) {
                                    writer1.close();
                                }
                            } catch (Exception e) {
                            }

                        }

                    } else {
                        returnPack
                                .putString(
                                        "failMessage",
                                        "Fail to read file "
                                                + advertiserConfPath
                                                + ". The file does not exist or you do not have read permission to the file.");
                        // An unreadable advertiser.conf also ends the whole request, with the same
                        // partly applied result.
                        return returnPack;
                    }
                }else if("lena-session".equals(argoServer.getType())){
                    // For session servers, session.conf sits directly in the server directory, not
                    // under conf.
                    String sessionConfPath = argoServer.getPath()
                            + File.separator + "session.conf";
                    File sessionConf = new File(sessionConfPath);

                    if (sessionConf.canRead()) {
                        BufferedReader reader1 = null;
                        BufferedWriter writer1 = null;
                        StringBuffer confContent1 = new StringBuffer();
                        try {
                            // These flags record whether each key was seen, so that missing keys
                            // can be added after the loop.
                            boolean addrChange = false;
                            boolean portChange = false;
                            reader1 = new BufferedReader(new FileReader(
                                    sessionConf));

                            String line = "";
                            while ((line = reader1.readLine()) != null) {

                                // managerHttpPort and managerUUID are not written for session
                                // servers.
                                if (line.trim().startsWith(
                                        "manager.addr")) {
                                    confContent1
                                            .append("manager.addr=")
                                            .append(managerIp).append(ls);
                                    addrChange = true;
                                } else if (line.trim().startsWith(
                                        "manager.port")) {
                                    confContent1
                                            .append("manager.port=")
                                            .append(dataUdpPort).append(ls);
                                    portChange = true;
                                } else {
                                    confContent1.append(line).append(ls);
                                }
                            }
                            // For example, a file that holds only manager.port gains
                            // manager.addr=<managerIp> as its last line.
                            if(!addrChange){
                                confContent1
                                .append("manager.addr=")
                                .append(managerIp).append(ls);
                            }
                            if(!portChange){
                                confContent1
                                .append("manager.port=")
                                .append(dataUdpPort).append(ls);
                            }

                            writer1 = new BufferedWriter(new FileWriter(
                                    sessionConf));

                            writer1.write(changeLineSeparator(
                                    confContent1.toString(), ls));

                            writer1.flush();
                        } catch (Exception e) {
                            LOGGER.error("Failed to execute handler.", e);
                            returnPack.putString("failMessage", e.getMessage());
                            // Same early return as the advertiser branch, leaving earlier updates
                            // in place.
                            return returnPack;
                        } finally {
                            try {
                                if (reader1 != null) {
                                    reader1.close();
                                }
                            } catch (Exception e) {
                            }
                            try {
                                if (writer1 != null) {
                                    writer1.close();
                                }
                            } catch (Exception e) {
                            }

                        }

                    } else {
                        returnPack
                                .putString(
                                        "failMessage",
                                        "Fail to read file "
                                                + sessionConfPath
                                                + ". The file does not exist or you do not have read permission to the file.");
                        return returnPack;
                    }
                }
            }

        } else {
            // When the agent conf itself cannot be read, no server file is changed.
            returnPack
                    .putString(
                            "failMessage",
                            "Fail to read file "
                                    + nodeAgentConfFilePath
                                    + ". The file does not exist or you do not have read permission to the file.");
        }
        return returnPack;
    }

    /**
     * Rewrites advertiser.server.addr and advertiser.server.port in one named server's
     * conf/advertiser.conf and reports result=Success. Unlike saveAgentConf, it does not check the
     * server's type and does not add missing keys.
     */
    @RequestHandler("/manager/saveAdvertiserConf")
    public MessageMap saveAdvertiserConf(MessageMap param) {
        MessageMap returnPack = new MessageMap();

        String serverName = param.getString("serverName");
        String managerIp = param.getString("managerIp");
        String dataUdpPort = param.getString("dataUdpPort");
        if (containsLineBreak(managerIp, dataUdpPort)) {
            returnPack.putString("failMessage",
                    "Configuration values must not contain line breaks.");
            return returnPack;
        }

        // The lookup result is dereferenced directly, so serverName is expected to name a
        // registered server.
        ArgoServer zodiacServer = ArgoServerUtil.getArgoServer(serverName);
        String advertiserConfPath = zodiacServer.getPath() + File.separator
                + "conf/advertiser.conf";
        File advertiserConf = new File(advertiserConfPath);

        String ls = System.getProperty("line.separator");

        if (advertiserConf.canRead()) {
            // Both streams are declared outside the try so the finally block can close whichever
            // was opened.
            BufferedReader reader = null;
            BufferedWriter writer = null;
            StringBuffer confContent = new StringBuffer();
            try {

                reader = new BufferedReader(new FileReader(advertiserConf));

                String line = "";
                // Lines other than the two keys, comments included, are copied unchanged.
                while ((line = reader.readLine()) != null) {

                    if (line.trim().startsWith("advertiser.server.addr")) {
                        confContent.append("advertiser.server.addr=")
                                .append(managerIp).append(ls);
                    } else if (line.trim().startsWith(
                            "advertiser.server.port")) {
                        confContent.append("advertiser.server.port=")
                                .append(dataUdpPort).append(ls);
                    } else {
                        confContent.append(line).append(ls);
                    }
                }

                writer = new BufferedWriter(new FileWriter(advertiserConf));

                writer.write(changeLineSeparator(confContent.toString(), ls));

                writer.flush();
                returnPack.putString("result", "Success");
            } catch (Exception e) {
                LOGGER.error("Failed to execute handler.", e);
                returnPack.putString("failMessage", e.getMessage());
                return returnPack;
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (writer != null) {
                        writer.close();
                    }
                } catch (Exception e) {
                }
            }
        } else {
            returnPack
                    .putString(
                            "failMessage",
                            "Fail to read file "
                                    + advertiserConfPath
                                    + ". The file does not exist or you do not have read permission to the file.");
        }

        return returnPack;
    }

    /**
     * Updates net_collector_ip and net_collector_udp_port in eum.properties for servers of type A.
     * Type T or E is refused with a message. Any other value, null included, returns an empty map
     * with neither result nor failMessage.
     */
    @RequestHandler("/manager/saveE2EConf")
    public MessageMap saveTunAConf(MessageMap param) {
        MessageMap returnPack = new MessageMap();

        String serverName = param.getString("serverName");
        String managerIp = param.getString("managerIp");
        String dataUdpPort = param.getString("dataUdpPort");
        String serverType = param.getString("serverType");
        if (containsLineBreak(managerIp, dataUdpPort)) {
            returnPack.putString("failMessage",
                    "Configuration values must not contain line breaks.");
            return returnPack;
        }

        ArgoServer zodiacServer = null;
        String eumConfPath = "";
        // Calling equals on the constant keeps a null serverType from throwing.
        if ("T".equals(serverType) || "E".equals(serverType)) {
            returnPack.putString("failMessage", "Not supported this server type.");
            return returnPack;
        } else if ("A".equals(serverType)) {
            zodiacServer = ArgoServerUtil.getArgoServer(serverName);
            // eum.properties sits under conf/extra/eum in the server directory.
            eumConfPath = zodiacServer.getPath() + File.separator
                        + "conf/extra/eum/eum.properties";
            File tunaConf = new File(eumConfPath);
            String ls = System.getProperty("line.separator");
            if (tunaConf.canRead()) {
                BufferedReader reader = null;
                BufferedWriter writer = null;
                StringBuffer confContent = new StringBuffer();
                try {
                    reader = new BufferedReader(new FileReader(tunaConf));
                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        // net_collector_udp_port does not begin with net_collector_ip, so the two
                        // branches cannot both match a line.
                        if (line.trim().startsWith("net_collector_ip")) {
                            confContent.append("net_collector_ip=")
                                    .append(managerIp).append(ls);
                        } else if (line.trim().startsWith("net_collector_udp_port")) {
                            confContent.append("net_collector_udp_port=")
                                    .append(dataUdpPort).append(ls);
                        } else {
                            confContent.append(line).append(ls);
                        }
                    }
                    writer = new BufferedWriter(new FileWriter(tunaConf));
                    writer.write(changeLineSeparator(confContent.toString(),
                            ls));
                    writer.flush();
                    returnPack.putString("result", "Success");
                } catch (Exception e) {
                    LOGGER.error("Failed to execute handler.", e);
                    returnPack.putString("failMessage", e.getMessage());
                    return returnPack;
                } finally {
                    try {
                        if (reader != null) {
                            reader.close();
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (writer != null) {
                            writer.close();
                        }
                    } catch (Exception e) {
                    }

                }
            } else {
                returnPack
                        .putString(
                                "failMessage",
                                "Fail to read file "
                                        + eumConfPath
                                        + ". The file does not exist or you do not have read permission to the file.");
            }
        }

        return returnPack;
    }
    
    /**
     * Applies the same session.conf update that saveAgentConf applies to lena-session servers, but
     * for one named server, and reports result=Success.
     */
    @RequestHandler("/manager/saveSessionConf")
    public MessageMap saveSessionConf(MessageMap param) {
        MessageMap returnPack = new MessageMap();

        String serverName = param.getString("serverName");
        String managerIp = param.getString("managerIp");
        String dataUdpPort = param.getString("dataUdpPort");
        if (containsLineBreak(managerIp, dataUdpPort)) {
            returnPack.putString("failMessage",
                    "Configuration values must not contain line breaks.");
            return returnPack;
        }

        ArgoServer zodiacServer = ArgoServerUtil.getArgoServer(serverName);
        String sessionConfPath = zodiacServer.getPath() + File.separator
                + "session.conf";
        File sessionConf = new File(sessionConfPath);

        String ls = System.getProperty("line.separator");

        if (sessionConf.canRead()) {
            BufferedReader reader = null;
            BufferedWriter writer = null;
            StringBuffer confContent = new StringBuffer();
            try {
                boolean addrChange = false;
                boolean portChange = false;
                reader = new BufferedReader(new FileReader(sessionConf));

                String line = "";
                while ((line = reader.readLine()) != null) {

                    if (line.trim().startsWith("manager.addr")) {
                        confContent.append("manager.addr=")
                                .append(managerIp).append(ls);
                        addrChange = true;
                    } else if (line.trim().startsWith(
                            "manager.port")) {
                        confContent.append("manager.port=")
                                .append(dataUdpPort).append(ls);
                        portChange = true;
                    } else {
                        confContent.append(line).append(ls);
                    }
                }
                // Missing keys are appended after the existing lines, so after the write both
                // manager.addr and manager.port are present.
                if(!addrChange){
                    confContent
                    .append("manager.addr=")
                    .append(managerIp).append(ls);
                }
                if(!portChange){
                    confContent
                    .append("manager.port=")
                    .append(dataUdpPort).append(ls);
                }

                writer = new BufferedWriter(new FileWriter(sessionConf));

                writer.write(changeLineSeparator(confContent.toString(), ls));

                writer.flush();
                returnPack.putString("result", "Success");
            } catch (Exception e) {
                LOGGER.error("Failed to execute handler.", e);
                returnPack.putString("failMessage", e.getMessage());
                return returnPack;
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (writer != null) {
                        writer.close();
                    }
                } catch (Exception e) {
                }
            }
        } else {
            returnPack
                    .putString(
                            "failMessage",
                            "Fail to read file "
                                    + sessionConfPath
                                    + ". The file does not exist or you do not have read permission to the file.");
        }

        return returnPack;
    }

    /**
     * Returns true if any non-null argument contains CR or LF. Null values are skipped, so an
     * absent parameter passes this check and is later appended as the text null.
     */
    private static boolean containsLineBreak(String... values) {
        for (String value : values) {
            if (value != null
                    && (value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts each CRLF pair to the given separator; when the separator is CRLF itself, the text
     * is returned unchanged. A lone CR or LF is left alone: with "\n", "a\r\nb\nc" becomes
     * "a\nb\nc". contents must not be null unless the separator is CRLF.
     */
    private String changeLineSeparator(String contents, String lineSeparator) {
        if ("\r\n".equals(lineSeparator)) {
            return contents;
        } else {
            return contents.replace("\r\n", lineSeparator);
        }
    }
    
    /**
     * Returns the agent type string from ArgoServerUtil under type, or the exception message under
     * failMessage if the lookup throws.
     */
    @RequestHandler("/manager/retrieveAgentType")
    public MessageMap retrieveAgentType(MessageMap param) {
       
        MessageMap result = new MessageMap();
        try {
            result.putString("type", ArgoServerUtil.getAgentType());
        } catch (Exception e) {
           result.putString("failMessage", e.getMessage());
        }
        return result;
        
    }
}
