/*
 * Manages timestamped snapshots of server configuration files kept under catalinaHome/history,
 * mirroring each file's relative path. getPath maps a file-type label to the configuration files
 * it covers. getHistoryFileList reads the snapshot folder for each of those files through
 * HistoryFilter, and the handlers use this to list, read, roll back and purge snapshots. Snapshot
 * names are the original file name, one separator character and a 17-digit stamp in DATE_FORMAT,
 * which HistoryFilter and BeforeDateFilter both parse from the end of the name. All request paths
 * are joined to catalinaHome with getConcatPath and checked with FileHandler.isInside before any
 * file is read, replaced or deleted.
 */
package argo.node.agent.server.handler;

import argo.agent.common.annotations.RequestHandler;
import argo.agent.common.env.Environment;
import argo.agent.common.message.MessageMap;
import argo.node.agent.server.util.ApacheConfUtil;
import argo.node.agent.server.util.ArgoServerUtil;
import argo.node.agent.server.util.FileBackupUtil;
import argo.node.agent.server.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileHistoryHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileHistoryHandler.class);

    // file path, file name
    class FileInfo {

        String filePath;
        String fileName;

        public String getFilePath() {
            return filePath;
        }
        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }
        public String getFileName() {
            return fileName;
        }
        public void setFileName(String fileName) {
            this.fileName = fileName;
        }
    }

    /**
     * Shared by both filters and the constructor of HistoryFilter; the pattern is 17 characters
     * long, the same width as the stamp suffix of each snapshot name.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    // get file path
    private List<String> getPath(String type, String catalinaHome) {

        List<String> result = new ArrayList<String>();
        String fileExtension = ".sh";

        if ("Server".equals(type)) {
            // server.xml, web.xml, enterprise.xml
            result.add("/conf/server.xml");
            result.add("/conf/web.xml");
            result.add("/conf/enterprise.xml");
        } else if ("Log".equals(type)) {
            // log
            result.add("/conf/logging.properties");
        } else if ("JVM".equals(type)) {
            // setenv.sh, env.sh
            if (Environment.isWindows()) {
                fileExtension = ".bat";
            }
            result.add("/bin/setenv" + fileExtension);
            result.add("/env" + fileExtension);
            result.add("/conf/system.properties");

        } else if ("Context".equals(type)) {
            // context.xml, session.conf
            result.add("/conf/context.xml");
            result.add("/conf/session.conf");
        } else if ("Application".equals(type)) {
            // all xml file(application)
            String docBase = getConcatPath(catalinaHome, "/conf/Catalina/localhost");
            File[] applicationXmls = new File(docBase).listFiles(new XmlFilter());
            if (applicationXmls != null) {
                for (File applicationXml : applicationXmls) {
                    result.add("/conf/Catalina/localhost/" + applicationXml.getName());
                }
            }
        } else if ("Web".equals(type)) {
            if (Environment.isWindows()) {
                fileExtension = ".bat";
            }
            result.add("/env" + fileExtension);
            result.add("/conf/httpd.conf");
            result.add("/conf/extra/httpd-default.conf");
            result.add("/conf/extra/httpd-info.conf");
            result.add("/conf/extra/httpd-jk.conf");
            result.add("/conf/extra/httpd-mpm.conf");
            result.add("/conf/extra/workers.properties");
            String docBase = getConcatPath(catalinaHome, "/conf/extra/rewrite");
            File[] files = new File(docBase).listFiles(new RewriteFileFilter());

            if (files != null) {
                for (File file : files) {
                    result.add("/conf/extra/rewrite/" + file.getName());
                }
            }

            docBase = getConcatPath(catalinaHome, "/conf/extra/ssl");
            files = new File(docBase).listFiles(new SSLFileFilter());
            if (files != null) {
                for (File file : files) {
                    result.add("/conf/extra/ssl/" + file.getName());
                }
            }

            docBase = getConcatPath(catalinaHome, "/conf/extra/uriworkermap");
            files = new File(docBase).listFiles(new UriWorkerMapFileFilter());
            if (files != null) {
                for (File file : files) {
                    result.add("/conf/extra/uriworkermap/" + file.getName());
                }
            }

            docBase = getConcatPath(catalinaHome, "/conf/extra/vhost");
            files = new File(docBase).listFiles(new VhostFileFilter());

            if (files != null) {
                for (File file : files) {
                    result.add("/conf/extra/vhost/" + file.getName());
                }
            }
        }

        return result;
    }

    // list history file names, newest first
    private List<String> getHistoryFileList(String filePath, String historyDirTopPath, String catalinaHome, String fromDate, String toDate) {
        File pathDir = new File(getConcatPath(getConcatPath(catalinaHome, historyDirTopPath), filePath));
        if (!pathDir.exists()) {
            return new ArrayList<String>();
        }
        List<String> fileListValue = new ArrayList<String>();
        File[] fileList = pathDir.listFiles(new HistoryFilter(new File(getConcatPath(catalinaHome, filePath)).getName(), fromDate, toDate));

        // Entries share a folder and a fixed-width stamp, so ascending path order is also
        // chronological order; reversing it in place (asList is backed by the array) gives newest
        // first.
        Arrays.sort(fileList);

        List<File> fileListArray = Arrays.asList(fileList);

        Collections.reverse(fileListArray);

        if (fileListArray != null && fileListArray.size() > 0) {
            for (File file : fileListArray) {
                fileListValue.add(file.getName());
            }
        }

        return fileListValue;
    }

    /**
     * Returns one entry per configuration file of each requested type, holding fileType, filePath
     * and its snapshot names; files without snapshots still appear with an empty list.
     */
    @RequestHandler("/fileHistory/retrieveConfigFileHistoryList")
    public MessageMap retrieveConfigFileHistoryList(MessageMap param) {
        List<String> fileTypeList = param.getStringList("fileTypeList");
        String fromDate = param.getString("fromDate");
        String toDate = param.getString("toDate");
        String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
        List<MessageMap> historyFiles = new ArrayList<MessageMap>();

        for (int i = 0; i < fileTypeList.size(); i++) {
            String fileType = fileTypeList.get(i);

            List<String> pathList = getPath(fileType, catalinaHome);

            for (String filePath : pathList) {
                List<String> historyFileList = getHistoryFileList(filePath, "history", catalinaHome, fromDate, toDate);
                MessageMap temp = new MessageMap();
                temp.putString("fileType", fileType);
                temp.putString("filePath", filePath);
                temp.putStringList("historyFileList", historyFileList);

                historyFiles.add(temp);
            }
        }

        MessageMap resultMap = new MessageMap();
        resultMap.putMessageMapList("historyFiles", historyFiles);

        return resultMap;
    }

    /**
     * Restores filePath from a named snapshot. If the current file exists it is first saved as a
     * new snapshot, and the restore goes ahead only when that backup yields a path. For serverType
     * "A" and a ".conf" or "/env" path the configuration is then tested, and a failing test puts
     * back the previous state. After a successful restore a fresh snapshot of the restored content
     * is taken. result is true only when both backup and copy succeeded; exceptions are logged and
     * leave it false.
     */
    @RequestHandler("/fileHistory/rollbackConfigFileHistory")
    public MessageMap rollbackConfigFileHistory(MessageMap param) {

        MessageMap resultMap = new MessageMap();

        String historyFileName = param.getString("historyFileName");
        String filePath = param.getString("filePath");
        String serverType = param.getString("serverType");
        String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();

        boolean backedUp = false;
        boolean restored = false;

        String backupFile = null;
        String originFilePath = getConcatPath(catalinaHome, filePath);
        String historyFilePath = getConcatPath(catalinaHome , getConcatPath("history" , getConcatPath(filePath , historyFileName)));

        // The target must lie inside the server home and the snapshot inside the history folder;
        // otherwise nothing is touched and a failMessage is returned.
        if (!FileHandler.isInside(new File(catalinaHome), new File(originFilePath)) || !FileHandler.isInside(new File(getConcatPath(catalinaHome, "history")), new File(historyFilePath))) {
            resultMap.putString("failMessage", "Invalid file path [" + filePath + "], [" + historyFileName + "]");
            resultMap.putBoolean("result", false);
            return resultMap;
        }

        try {
            // origin file exsit?
            if (new File(originFilePath).exists()) {
                backupFile = FileBackupUtil.createBackupFile(filePath, "history", catalinaHome);

                if (backupFile != null) {
                    backedUp = true;
                }
            } else {
                backedUp = true;
            }

            if (backedUp) {
                restored = FileUtil.copyFile(historyFilePath, originFilePath);

                // config test
                if ("A".equals(serverType) && (filePath.endsWith(".conf") || filePath.startsWith("/env"))) {
                    String mainMessage = ApacheConfUtil.testConfiguration(catalinaHome);

                    // An empty test output counts as a pass; any other output without "Syntax OK"
                    // fails the rollback.
                    if (!"".equals(mainMessage) && !mainMessage.contains("Syntax OK")) {
                        restored = false;
                        resultMap.putString("failMessage", mainMessage);

                        // source file roll back (a file that did not exist before is removed again)
                        if (backupFile == null) {
                            new File(originFilePath).delete();
                        } else {
                            FileUtil.copyFile(new File(catalinaHome + backupFile), new File(originFilePath));
                        }
                    } else {
                        FileBackupUtil.createBackupFile(filePath,"history", catalinaHome);
                    }
                } else {
                    FileBackupUtil.createBackupFile(filePath,"history", catalinaHome);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Failed to execute handler.", e);
        }

        resultMap.putBoolean("result", backedUp && restored);

        return resultMap;
    }

    /**
     * Reads one snapshot as text. A path outside the history folder or a read error is reported
     * through result false and message instead of being thrown, and confFileContent is then empty
     * or partial.
     */
    @RequestHandler("/fileHistory/retrieveConfigFileHistoryDetail")
    public MessageMap retrieveConfigFileHistoryDetail(MessageMap param) {
        String filePath = param.getString("filePath");
        String fileName = param.getString("fileName");
        String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();

        String fullPath = getConcatPath(getConcatPath(getConcatPath(catalinaHome, "history"), filePath), fileName);

        MessageMap resultMap = new MessageMap();

        Boolean result = true;

        File confFile = new File(fullPath);
        String confFileContent = "";

        BufferedReader br = null;
        try {
            if (!FileHandler.isInside(new File(getConcatPath(catalinaHome, "history")), new File(fullPath))) {
                throw new IOException("Invalid file path [" + filePath + "], [" + fileName + "]");
            }
            br = new BufferedReader(new FileReader(confFile));
            String line = null;
            while ((line = br.readLine()) != null) {
                // Each line is ended with "\n" whatever line ending the file used, so the returned
                // text always ends with a newline when it is not empty.
                confFileContent = confFileContent.concat(line).concat("\n");
            }
        } catch (Exception e) {
            LOGGER.error("Failed to execute handler.", e);
            result = false;
            resultMap.putString("message", e.getMessage());
        } finally {
            try {
                if(br != null) {
                    br.close();
                }
            } catch (Throwable e) {
                // ignore
            }
        }

        resultMap.putBoolean("result", result);
        resultMap.putString("confFileContent", confFileContent);

        return resultMap;
    }

    /**
     * Trims path2 and forces a leading "/", then appends it to path1 unchanged: ("/opt/home",
     * "history ") gives "/opt/home/history". path1 should therefore not end with "/", or the
     * result holds a double slash.
     */
    private static String getConcatPath(String path1, String path2) {
        String trimmedPath = path2.trim();
        if (!trimmedPath.startsWith("/")) {
            trimmedPath = "/" + trimmedPath;
        }
        return path1 + trimmedPath;
    }

    /**
     * Accepts snapshots of one file inside a date range. A null fromDate leaves fromDateLong at 0,
     * which in practice sets no lower bound; a null toDate turns the upper bound off. A date that
     * fails to parse switches off its own bound instead of rejecting everything.
     */
    private class HistoryFilter implements FileFilter {

        private String fileName;

        long fromDateLong;
        long toDateLong;

        boolean fromDateFlag = true;
        boolean toDateFlag = true;

        public HistoryFilter(String fileName, String fromDate, String toDate) {
            this.fileName = fileName;

            if (fromDate != null) {
                try {
                    fromDateLong = DATE_FORMAT.parse(fromDate).getTime();
                } catch (ParseException e) {
                    fromDateFlag = false;
                }
            }

            if (toDate != null) {
                try {
                    toDateLong = DATE_FORMAT.parse(toDate).getTime();
                } catch (ParseException e) {
                    toDateFlag = false;
                }
            } else {
                toDateFlag = false;
            }
        }

        /**
         * The name must start with the base name and be exactly 18 characters longer, one
         * separator plus the 17-digit stamp; for "server.xml" that is 28 characters. The last 17
         * characters are parsed, and both bounds are inclusive. A stamp that cannot be parsed
         * makes the catch return false.
         */
        public boolean accept(File file) {
            try {
                if (!file.exists() || !file.isFile() || !file.getName().startsWith(fileName)
                    || file.getName().length() != fileName.concat("_yyyyMMddHHmmssSSS").length()) {
                    return false;
                }

                // file name check
                long modifiedTime = DATE_FORMAT.parse(file.getName().substring(file.getName().length() - "yyyyMMddHHmmssSSS".length())).getTime();

                if (fromDateFlag && fromDateLong > modifiedTime) {
                    return false;
                }

                if (toDateFlag && modifiedTime > toDateLong) {
                    return false;
                }

                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Used for the Application type: every regular file ending in ".xml" in the context folder
     * counts as one application descriptor.
     */
    private class XmlFilter implements FileFilter {
        public boolean accept(File file) {
            try {
                if (!file.exists() || !file.isFile()) {
                    return false;
                }

                if (!file.getName().endsWith(".xml")) {
                    return false;
                }

                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Matches files named "rewrite_<anything>.conf".
     */
    private class RewriteFileFilter implements FileFilter {

        public boolean accept(File file) {
            try {
                if (!file.exists() || !file.isFile()) {
                    return false;
                }

                String fileName = file.getName();

                if (!fileName.startsWith("rewrite_") || !fileName.endsWith(".conf")) {
                    return false;
                }

                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }
    /**
     * Matches files named "ssl_<anything>.conf".
     */
    private class SSLFileFilter implements FileFilter {

        public boolean accept(File file) {
            try {
                if (!file.exists() || !file.isFile()) {
                    return false;
                }

                String fileName = file.getName();

                if (!fileName.startsWith("ssl_") || !fileName.endsWith(".conf")) {
                    return false;
                }

                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Matches files named "uriworkermap_<anything>.properties".
     */
    private class UriWorkerMapFileFilter implements FileFilter {

        public boolean accept(File file) {
            try {
                if (!file.exists() || !file.isFile()) {
                    return false;
                }

                String fileName = file.getName();

                if (!fileName.startsWith("uriworkermap_") || !fileName.endsWith(".properties")) {
                    return false;
                }

                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Accepts any regular ".conf" file, with no name prefix required.
     */
    private class VhostFileFilter implements FileFilter {

        public boolean accept(File file) {
            try {
                if (!file.exists() || !file.isFile()) {
                    return false;
                }

                String fileName = file.getName();

                if (!fileName.endsWith(".conf")) {
                    return false;
                }

                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Each name is a path relative to catalinaHome and is deleted only when it resolves inside the
     * history folder; null names are skipped. Rejected names put failMessage, so with several
     * invalid names only the last one is reported.
     */
    @RequestHandler("/fileHistory/deleteFileList")
    public MessageMap deleteFileList(MessageMap param) {
        List<String> fileList = param.getStringList("fileList");
        String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
        MessageMap resultMap = new MessageMap();
        for (String fileName : fileList) {
            if (fileName != null) {
                File file = new File(getConcatPath(catalinaHome, fileName));
                try {
                    if (!FileHandler.isInside(new File(getConcatPath(catalinaHome, "history")), file)) {
                        resultMap.putString("failMessage", "Invalid file path [" + fileName + "]");
                    } else if (file.exists() && file.isFile()) {
                        file.delete();
                    }
                } catch (Exception e) {
                    LOGGER.error("Fail to delete history file[" + file.getPath() + "].", e);
                }
            }
        }

        return resultMap;
    }

    /**
     * Deletes, anywhere below the history folder, every snapshot stamped before timestamp except
     * those listed in exFileList. The exclusions are built with the same getConcatPath join,
     * because File.equals compares the path text rather than the resolved file.
     */
    @RequestHandler("/fileHistory/deleteFileListExceptInput")
    public MessageMap deleteFileListExceptInput(MessageMap param) {
        String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
        String historyPath = getConcatPath(catalinaHome, "history");
        List<String> exFileList = param.getStringList("exFileList");
        String timestamp = param.getString("timestamp");

        List<File> exFiles = new ArrayList<File>();
        for (String fileName : exFileList) {
            exFiles.add(new File(getConcatPath(catalinaHome, fileName)));
        }
        Collection<File> historyFiles = new ArrayList<File>();
        if (new File(historyPath).isDirectory()) {
            // TrueFileFilter makes listFiles descend into every subfolder, while BeforeDateFilter
            // decides which files are returned; files without a parseable stamp are never returned
            // and so are kept.
            historyFiles = FileUtils.listFiles(new File(historyPath), new BeforeDateFilter(timestamp), TrueFileFilter.INSTANCE);
        }
        for (File historyFile : historyFiles) {
            if (!exFiles.contains(historyFile)) {
                try {
                    if (historyFile.exists() && historyFile.isFile()) {
                        historyFile.delete();
                    }
                } catch (Exception e) {
                    LOGGER.error("Fail to delete history file[" + historyFile.getPath() + "].", e);
                }
            }
        }

        return new MessageMap();
    }

    /**
     * Same purge as deleteFileListExceptInput but with no exclusions: every stamped file older
     * than timestamp under the history folder is removed.
     */
    @RequestHandler("/fileHistory/deleteHistoryFileList")
    public MessageMap deleteHistoryFileList(MessageMap param) {
        String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
        String historyPath = getConcatPath(catalinaHome, "history");
        String timestamp = param.getString("timestamp");

        Collection<File> historyFiles = new ArrayList<File>();
        if (new File(historyPath).isDirectory()) {
            historyFiles = FileUtils.listFiles(new File(historyPath), new BeforeDateFilter(timestamp), TrueFileFilter.INSTANCE);
        }
        for (File historyFile : historyFiles) {
            try {
                if (historyFile.exists() && historyFile.isFile()) {
                    historyFile.delete();
                }
            } catch (Exception e) {
                LOGGER.error("Fail to delete history file[" + historyFile.getPath() + "].", e);
            }
        }

        return new MessageMap();
    }

    /**
     * Accepts a regular file whose trailing 17 characters parse as a stamp strictly earlier than
     * timestamp; a stamp equal to it is kept. A bad stamp or a null or unparseable timestamp makes
     * the catch reject the file. The two-argument accept always returns false.
     */
    private class BeforeDateFilter implements IOFileFilter {
        private String timestamp;

        public BeforeDateFilter(String timestamp) {
            this.timestamp = timestamp;
        }

        public boolean accept(File file) {
            try {
                if (!file.exists() || !file.isFile()) {
                    return false;
                }

                // file name check
                long modifiedTime = DATE_FORMAT.parse(file.getName().substring(file.getName().length() - "yyyyMMddHHmmssSSS".length())).getTime();
                long baseTime = DATE_FORMAT.parse(timestamp).getTime();
                if (baseTime <= modifiedTime) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public boolean accept(File file, String fileName) {
            return false;
        }
    }
}
