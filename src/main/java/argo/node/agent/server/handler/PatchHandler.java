/*
 * Serves the agent's patch request paths: each handler takes request parameters in a MessageMap
 * and returns a MessageMap, and all of them work on fixed locations under the installation home
 * that are computed once in static fields. An uploaded archive is extracted into a patch version
 * directory. hasPatch checks that directory for a bin directory. applyPatch and the restore
 * handlers run the version's shell scripts there through CommandExecutor. Each patch run gets an
 * id of the form patch-<time>, which ties it to a dated log file that viewConsoleLogUntilDone
 * reads piece by piece, and to entries in the patch history XML. The history, handwork and version
 * handlers read that XML, or rewrite it, with DOM and XPath.
 */
package argo.node.agent.server.handler;

import argo.agent.common.annotations.RequestHandler;
import argo.agent.common.env.Environment;
import argo.agent.common.executor.CommandExecutor;
import argo.agent.common.file.DiskFile;
import argo.agent.common.message.MessageMap;
import argo.common.compress.CompressUtil;
import argo.common.exception.ArgoException;
import argo.common.util.FileUtil;
import argo.node.agent.server.common.ArgoServer;
import argo.node.agent.server.util.ArgoServerUtil;
import argo.node.agent.server.util.XmlUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 패치 관련 요청을 처리하는 핸들러
 * 
 * 패치 적용 및 복구, 진행상황 확인 등의 기능을 제공한다.
 */
public class PatchHandler {

    /**
     * 패치 기능을 제공하기 위한 쉘 스크립트
     */
    private static final String PATCH_COMMAND = "bin/patch";
    
    /**
     * 복구 기능을 제공하기 위한 쉘 스크립트
     */
    private static final String RESTORE_COMMAND = "bin/restore";
    /**
     * 패치 로그 디렉토리
     */
    private static final String PATCH_LOG_DIR = 
            System.getProperty("patch.log.home", ArgoServerUtil.getLenaHome()
                    + File.separator + "logs" + File.separator + "lena-patcher");
    /**
     * 패치 쓰레드 대기 시간
     */
    private static final int PATCH_WAIT_TIME = Integer.parseInt(
            Environment.getProperty("patch.wait.time", "500"));
    /**
     * TimeOut 시간
     */
    private static final int EXE_TIME_OUT = Integer.parseInt(
            Environment.getProperty("command.executor.timeout", "60000"));
    /**
     * 패치 디렉토리
     */
    private static final String PATCH_FILE_DIR = ArgoServerUtil.getLenaHome()
            + File.separator + "etc" + File.separator + "patch";
    /**
     * 임시 디렉토리
     */
    private static final String TEMP_DIR = ArgoServerUtil.getLenaHome() 
            + File.separator + "tmp";
    /**
     * 릴리즈 정보 파일
     */
    private static final String RELEASE_INFO_FILE = ArgoServerUtil.getLenaHome() 
            + File.separator + "etc" + File.separator + "info"
            + File.separator + "release-info.xml";
    /**
     * 설치 정보 파일
     */
    private static final String INSTALL_INFO_FILE = ArgoServerUtil.getLenaHome() 
            + File.separator + "etc" + File.separator + "info"
            + File.separator + "install-info.xml";
    /**
     * 패치 히스토리 파일
     */
    private static final String PATCH_HISTORY_FILE = ArgoServerUtil.getLenaHome() 
            + File.separator + "etc" + File.separator + "info"
            + File.separator + "patch-history.xml";
    /**
     * 백업 디렉토리
     */
    private static final String BACKUP_DIR = ArgoServerUtil.getLenaHome() 
            + File.separator + "backup" + File.separator + "lena-patcher";
    
    /**
     * 패치 파일 업로드 디렉토리
     */
    private static final String UPLOAD_DIR = PATCH_FILE_DIR + File.separator +"upload";
    
    /**
     * 패치 소스가 설치될 디렉토리
     */
    private static final String DEPOT_DIR = ArgoServerUtil.getLenaHome() 
            + File.separator + "depot";

    /**
     * 유지할 디렉토리 수
     */
    private static final int KEEP_SIZE = 3;
    
    /**
     * These are the marker texts that viewConsoleLogUntilDone looks for in each log line it reads.
     * A line that contains any of the four sets hasMoreData to false, for both patch and restore
     * runs.
     */
    private static final String PATCH_END = "Patch completed to";

    private static final String PATCH_FAIL = "Patch failed to";
    
    private static final String RESTORE_END = "Restore completed to";
    
    private static final String RESTORE_FAIL = "Restore failed to";
    
    
    /**
     * These type names are passed to ArgoServerUtil.getArgoServerList. After applyPatch maps the
     * one-letter codes T, E and Z, the first three are also passed to the patch script as its
     * first argument.
     */
    private static final String SE_SERVER_TYPE = "lena-se";

    private static final String EE_SERVER_TYPE = "lena-ee";

    private static final String SESSION_SERVER_TYPE = "lena-session";

    private static final String AGENT_SERVER_TYPE = "lena-agent";

    private static final String MANAGER_SERVER_TYPE = "lena-manager";

    /**
     * Only deletePatchFile uses this logger. That handler logs its errors instead of putting them
     * in the reply.
     */
    private static final Logger LOGGER = LoggerFactory
            .getLogger(PatchHandler.class);

    /**
     * 설치된 각각의 Server에 대한 현재 버전을 FrontEnd Server에 전달한다.
     */
    @RequestHandler("/patch/getInstalledServerList")
    public MessageMap getInstalledServerList(MessageMap param) {
        MessageMap result = new MessageMap();

        List<MessageMap> serverList = new ArrayList<MessageMap>();
        /*
         * SE, EE, Session, Agent, Manager Server에 대한 정보를 모두 수집한다.
         */
        List<ArgoServer> servers = 
                ArgoServerUtil.getArgoServerList(SE_SERVER_TYPE);
        // The lists for the five types are joined in the order SE, EE, session, agent, manager, so
        // the reply groups the servers by type in that order.
        servers.addAll(ArgoServerUtil.getArgoServerList(EE_SERVER_TYPE));
        servers.addAll(ArgoServerUtil.getArgoServerList(SESSION_SERVER_TYPE));
        servers.addAll(ArgoServerUtil.getArgoServerList(AGENT_SERVER_TYPE));
        servers.addAll(ArgoServerUtil.getArgoServerList(MANAGER_SERVER_TYPE));
        
        // Each server becomes one map with its type, its id (sent as serverName), its port and its
        // version. If no servers are found, serverList is empty and no error is raised.
        for (ArgoServer server : servers) {
            MessageMap serverMap = new MessageMap();
            serverMap.putString("type", server.getType());
            serverMap.putString("serverName", server.getId());
            serverMap.putInt("port", server.getPort());
            serverMap.putString("currentVersion", server.getVersion());
            serverList.add(serverMap);
        }
        result.putMessageMapList("serverList", serverList);
        return result;
    }
    
    /**
     * 패치 디렉토리 확인
     * 
     * @return MessageMap(hasPatch)
     */
    @RequestHandler("/patch/hasPatch")
    public MessageMap hasPatch(MessageMap param) {
        MessageMap result = new MessageMap();
        // This delegates to the private hasPatch. It answers false for a null version, or for one
        // such as ../x that resolves outside the patch directory, before any file is checked.
        result.putBoolean("hasPatch", hasPatch(param.getString("patchVersion")));
        return result;
    }

    /**
     * 현재 버전정보 요청
     */
    @RequestHandler("/patch/retrieveCurrentVersion")
    public MessageMap retrieveCurrentVersion(MessageMap param) {
        MessageMap currentVersion = new MessageMap();
        // The value is read from the release info XML. It is null when that file cannot be read,
        // because retrieveCurrentVersion swallows the exception.
        currentVersion.putString("currentVersion", retrieveCurrentVersion());
        return currentVersion;
    }
    
    /**
     * Ping 응답 
     */
    @RequestHandler("/patch/ping")
    public MessageMap responsePong(MessageMap param) {
        MessageMap currentVersion = new MessageMap();
        // The reply is fixed; it reads no state and depends on no file.
        currentVersion.putString("pong", "pong");
        return currentVersion;
    }

    /**
     * 패치를 진행한다.
     * 
     * @return MessageMap(exitValue : 0(성공), 그외(실패))
     */
    @RequestHandler("/patch/applyPatch")
    public MessageMap applyPatch(MessageMap param) {
        MessageMap patchResult = new MessageMap();
        // The caller may send a one-letter code: T, E and Z become the SE, EE and session type
        // names. Any other value, including a full type name, reaches the script unchanged.
        String serverType = param.getString("serverType");
        if("T".equals(serverType)) {
            serverType = SE_SERVER_TYPE;
        } else if("E".equals(serverType)) {
            serverType = EE_SERVER_TYPE;
        } else if("Z".equals(serverType)) {
            serverType = SESSION_SERVER_TYPE;
        }
        
        String serverNm = param.getString("serverNm");
        String patchVersion = param.getString("patchVersion");
        
        // The id is patch- followed by the 17-digit yyyyMMddHHmmssSSS form of the current time.
        // restorePatch and restoreNode later turn it into a restore id by replacing patch with
        // restore.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String patchId = "patch-" + sdf.format(new Timestamp(System.currentTimeMillis()));
        
        // A null version, or one that resolves outside the patch directory, is refused before it
        // can become the script's working directory. In that case the reply carries exitValue -1
        // and an errorMessage, but no patchId.
        if (!isInsideDir(PATCH_FILE_DIR, patchVersion)) {
            patchResult.putInt("exitValue", -1);
            patchResult.putString("errorMessage", "Invalid patch version : " + patchVersion);
            return patchResult;
        }
        
        // The executor is rooted at the extracted version directory, which is the same place
        // hasPatch checks for a bin directory.
        CommandExecutor commandExecutor = 
                new CommandExecutor(PATCH_FILE_DIR + File.separator + patchVersion);
        
        int exitValue;
        // When patchType is node, the node itself is patched: the script gets a fixed target name
        // and the id. Any other patchType patches the named server of the given type, with three
        // arguments.
        if("node".equals(param.getString("patchType"))) {
            exitValue = commandExecutor.execute(PATCH_COMMAND, new String[]{ "lena-node", patchId }, null,false, EXE_TIME_OUT, PATCH_WAIT_TIME);
        } else {
            exitValue = commandExecutor.execute(PATCH_COMMAND, new String[]{ serverType, serverNm, patchId }, null,false, EXE_TIME_OUT, PATCH_WAIT_TIME);
        }
        
        // The script's exit value is returned as it is. The patchId is added whatever that value
        // is, and it names the log file that viewConsoleLogUntilDone opens.
        patchResult.putInt("exitValue", exitValue);
        patchResult.putString("patchId", patchId);
        
        return patchResult;
    }

    /**
     * 패치 히스토리를 참고하여 가장 최근에 패치된 
     * Module에 대한 복구를 진행한다.
     * 
     * @return MessageMap(exitValue : 0(성공), 그외(실패))
     */
    @RequestHandler("/patch/restorePatch")
    public MessageMap restorePatch(MessageMap param) {
        MessageMap restoreResult = new MessageMap();
        String serverNm = param.getString("serverNm");
        // The entries returned here are already filtered to this server. If reading fails, the map
        // holds a possibly empty list plus failMessage instead of throwing.
        MessageMap history = retrievePatchHistoryList(serverNm);
        List<MessageMap> historyList = history.getMessageMapList("historyList");
        
        // 가장 최근의 로그를 먼저 가져오기 위해 정렬한다.
        Collections.sort(historyList, new Comparator<MessageMap>() {
                 @Override
                 public int compare(MessageMap o1, MessageMap o2) {
                     // Timestamps arrive in yyyy-MM-dd HH:mm:ss form, so comparing them as strings
                     // follows time order. Comparing o2 to o1 puts the newest entry first.
                     return o2.getString("timestamp").compareTo(o1.getString("timestamp"));
                 }
             });
        
        // When there is no history, the failMessage from reading the XML is used in preference to
        // the generic text, so a history file that cannot be read is reported as such.
        if (historyList.isEmpty()) {
            // 패치한 이력이 없음
            restoreResult.putInt("exitValue", -1);
            restoreResult.putString("errorMessage", history.containsKey("failMessage") ? history.getString("failMessage")
                    : "The server " + serverNm + " has no patch history.");
        } else {
            // Only the newest entry is looked at, and it must be a PATCH that has not been
            // restored. If it is a RESTORE, or is already restored, nothing runs even when older
            // patches remain, so restores only ever undo this server's latest patch.
            if("PATCH".equals(historyList.get(0).getString("action"))
                    && !historyList.get(0).getBoolean("restored")) {
                String patchId = historyList.get(0).getString("patchId");
                String patchVersion = historyList.get(0).getString("patch-version");
                
                CommandExecutor commandExecutor = 
                        new CommandExecutor(PATCH_FILE_DIR + File.separator + patchVersion);
                // The restore script runs from the directory of the version that was patched, and
                // its only argument is the patch id taken from the history.
                int exitValue = commandExecutor.execute(RESTORE_COMMAND, new String[]{ patchId }, null,false, EXE_TIME_OUT, PATCH_WAIT_TIME);
                restoreResult.putInt("exitValue", exitValue);
                // The replace turns patch-<time> into restore-<time>, the id that goes back to the
                // caller along with the exit value.
                restoreResult.putString("restoreId", patchId.replace("patch", "restore"));
            } else {
                // 가장 최근 이력이 복구되지 않은 패치가 아님
                restoreResult.putInt("exitValue", -1);
                restoreResult.putString("errorMessage", "Fail to restore because of other patched modules.");
            }
        }
        
        return restoreResult;
    }
    
    
    /**
     * Node 의 복구가 필요한지 여부를 반환한다.
     * @return MessageMap
     */
    @RequestHandler("/patch/isRequiredNodeRestore")
    public MessageMap isRequiredNodeRestore(MessageMap param) {
        MessageMap result = new MessageMap();
        
        boolean isRequiredNodeRestore = false;
        try {
            String xmlPath = PATCH_HISTORY_FILE;
            String xPath = "//patch/histories/history";
            // The history nodes come back in file order, and this method treats that order as
            // oldest first.
            NodeList nodeList = retrieveNodeList(xmlPath, xPath);
            
            // A value of -1 means there is no unrestored node patch. The backward scan stops at
            // the newest unrestored node patch.
            int targetNodeIndex = -1;
            // 가장 최신 이력부터 확인하면서 가장 최근에 패치한 Node를 찾아야 한다.
            for (int i = nodeList.getLength() - 1; i > -1; i--) {
                Element element = (Element) nodeList.item(i);
                
                // Both serverId spellings count as the node.
                if("lena-node".equals(getTagValueInElement(element, "serverId")) ||
                        "argo-node".equals(getTagValueInElement(element, "serverId"))) {
                    if("PATCH".equals(getTagValueInElement(element, "action"))
                            && "false".equals(getTagValueInElement(element, "restored"))) {
                        targetNodeIndex = i;
                        break;
                    }
                }
            }
            
            // This collects the ids of servers patched after the node patch and not yet restored;
            // any such entry blocks the node restore.
            List<String> historyList = new ArrayList<String>();
            if(targetNodeIndex > -1) {
                for (int i = targetNodeIndex + 1; i < nodeList.getLength(); i++) {
                    Element element = (Element) nodeList.item(i);
                    String serverId = getTagValueInElement(element, "serverId");
                    if("PATCH".equals(getTagValueInElement(element, "action"))
                            && "false".equals(getTagValueInElement(element, "restored"))) {
                        historyList.add(serverId);
                    }
                }
            }

            // target node 이후로 복구가 안된 패치 이력이 있으면 false를 반환한다.
            if(targetNodeIndex > -1 && historyList.size() == 0) {
                // The node can be restored only when its latest unrestored patch is also the
                // latest unrestored patch of any server in the file.
                isRequiredNodeRestore = true;
                Element element = (Element) nodeList.item(targetNodeIndex);
                result.putString("patchVersion", getTagValueInElement(element, "patch-version"));
                // The history id is returned as restoreId. The caller sends it back to
                // restoreNode, which passes it to the restore script.
                result.putString("restoreId", getTagValueInElement(element, "id"));
            } else {
                // Example: the history holds a node PATCH (restored false) followed by a PATCH for
                // se1 (restored false). The node entry is at index 0 and the list is [se1], so
                // isRequiredNodeRestore is false and patchedServer is " [se1]". If there is no
                // node patch at all, patchedServer is an empty string.
                StringBuffer serverIdsBf = new StringBuffer();
                for(String serverId : historyList) {
                    serverIdsBf.append(" [" + serverId + "]");
                }
                result.putString("patchedServer", serverIdsBf.toString());
            }
            
            result.putBoolean("isRequiredNodeRestore", isRequiredNodeRestore);

            return result;
        } catch (Exception e) {
            // On a read error the reply holds only errorMessage and has no isRequiredNodeRestore
            // key.
            result.putString("errorMessage", e.getMessage());
        }
        return result;
    }
    
    /**
     * Node 이외의 서버들의 복구가 완료 되면 최종적으로 Node의 복구를 처리한다.
     * @return MessageMap
     */
    @RequestHandler("/patch/restoreNode")
    public MessageMap restoreNode(MessageMap param) {
        MessageMap result = new MessageMap();
        
        // patchVersion is checked the same way as in applyPatch. The restoreId is used as it was
        // received.
        if (!isInsideDir(PATCH_FILE_DIR, param.getString("patchVersion"))) {
            result.putInt("exitValue", -1);
            result.putString("errorMessage", "Invalid patch version : " + param.getString("patchVersion"));
            return result;
        }
        
        CommandExecutor commandExecutor = new CommandExecutor(PATCH_FILE_DIR + File.separator + param.getString("patchVersion"));
        int exitValue = commandExecutor.execute(RESTORE_COMMAND, 
                new String[]{ param.getString("restoreId") }, null,false, EXE_TIME_OUT, PATCH_WAIT_TIME);
        result.putInt("exitValue", exitValue);
        // As in restorePatch, the returned id swaps patch for restore.
        result.putString("restoreId", 
                param.getString("restoreId").replace("patch", "restore"));
        return result;
    }

    /**
     * 패치 로그 파일을 읽어서 보여준다.
     * 
     * @return MessageMap(hasMoreData, textSize, contents, failMessage)
     */
    @RequestHandler("/patch/viewConsoleLogUntilDone")
    public MessageMap viewConsoleLogUntilDone(MessageMap param) {
        MessageMap resultMap = new MessageMap();

        String patchId = param.getString("patchId");
        String fileStr;
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        
        // timestamp가 없으면 오늘 날짜의 로그 디렉토리를 사용한다.
        String logDateDir;
        // A supplied timestamp must begin with yyyy-MM-dd. Its first ten characters, with the
        // dashes removed, give the yyyyMMdd name of the log directory.
        if(param.containsKey("timestamp")) {
            // timestamp 패턴 : yyyy-MM-dd HH:mm:ss
            logDateDir = param.getString("timestamp").substring(0, 10).replace("-", "");
        } else {
            // The yyyyMMdd pattern already yields eight characters, so the substring keeps the
            // whole formatted date.
            logDateDir = sdf.format(new Timestamp(System.currentTimeMillis())).substring(0, 8);
        }
        
        // The composed relative path is checked, so a patchId or timestamp containing .. that
        // would leave the log directory is refused with failMessage.
        if (!isInsideDir(PATCH_LOG_DIR, logDateDir + File.separator + patchId + ".log")) {
            resultMap.putString("failMessage", "Fail to read log file.");
            return resultMap;
        }
        fileStr = PATCH_LOG_DIR + File.separator + logDateDir + File.separator + patchId + ".log";
        // start is the byte offset that the previous call returned as textSize. Passing it back
        // makes each call return only the lines written since then.
        long start = param.getLong("start");
        String contents = "";
        boolean hasMoreData = true; 
        long textSize = 0L;
        File file = new File(fileStr);
        // A log that does not exist yet is reported as an empty read: hasMoreData false, textSize
        // 0 and empty contents, with no failMessage.
        if (!file.exists()) {
            hasMoreData = false;
            textSize = 0L;
            contents = "";
            resultMap.putBoolean("hasMoreData", hasMoreData);
            resultMap.putLong("textSize", textSize);
            resultMap.putString("contents", contents);
            return resultMap;
        }
        if (!file.isFile()) {
            resultMap.putString("failMessage", patchId + " is not a file.");
            return resultMap;
        }
        
        RandomAccessFile reader = null;
        StringBuilder stringBuilder = new StringBuilder();
        try {
            reader = new RandomAccessFile(file, "r");
            // RandomAccessFile allows seeking past the end of the file. readLine then returns null
            // at once, so the contents are empty and textSize equals start.
            reader.seek(start);
            String ls = System.getProperty("line.separator");
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // RandomAccessFile.readLine turns each byte into one char, so encoding the line as
                // ISO-8859-1 gives back the original bytes. The String constructor then decodes
                // them with the platform default charset, which keeps multi-byte text whole. Line
                // endings are rewritten to the system separator.
                stringBuilder.append(new String(line.getBytes("ISO-8859-1"))).append(ls);
                // A completion or failure marker among the newly read lines sets hasMoreData to
                // false. A marker read in an earlier call is not seen again, because reading
                // begins at start.
                if(line.contains(PATCH_END) || line.contains(PATCH_FAIL) || line.contains(RESTORE_END) || line.contains(RESTORE_FAIL)) {
                    hasMoreData = false;
                }
            }

            // The file pointer after the last line is the byte offset for the next call. For
            // example, start 0 on a 120-byte file gives textSize 120.
            textSize = reader.getFilePointer();

        } catch (Exception e) {
            /* File read 중 Error 발생 시 */
            resultMap.putString("failMessage", "Fail to read log file.");
            return resultMap;
        } finally {
            // Errors while closing are ignored, so the data already read is still returned.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignore) {
                }
            }
        }

        contents = stringBuilder.toString();
        resultMap.putBoolean("hasMoreData", hasMoreData);
        resultMap.putLong("textSize", textSize);
        resultMap.putString("contents", contents);

        return resultMap;
    }

    /**
     * DiskFile을 전달받아서 패치 디렉토리에 압축을 해제한다.
     * 
     * @return MessageMap(exitValue : 0(성공), 1(실패))
     */
    @RequestHandler("/patch/upload")
    public MessageMap upload(MessageMap param, DiskFile diskFile) {
        MessageMap result = new MessageMap();

        try {
            String patchVersion = param.getString("patchVersion");
            // patchVersion must resolve inside both the temp directory and the patch directory,
            // because it names the archive copy in the first and the extraction target in the
            // second.
            if (!isInsideDir(TEMP_DIR, patchVersion)
                    || !isInsideDir(PATCH_FILE_DIR, patchVersion)) {
                throw new IllegalArgumentException("Invalid patch version : " + patchVersion);
            }
            // patch file 이동
            if (diskFile.getOriginalFileName().endsWith(".tar.gz")) {
                // A .tar.gz archive is extracted into the patch directory itself, so the archive's
                // own top-level entries decide what appears there. The chmod below targets the
                // patchVersion directory.
                String gzipFile = TEMP_DIR + File.separator
                        + param.getString("patchVersion") + ".tar.gz";
                diskFile.renameTo(new File(gzipFile));
                CompressUtil.extract(gzipFile, PATCH_FILE_DIR, "gz");
            } else if (diskFile.getOriginalFileName().endsWith(".zip")) {
                // For a .zip, the original name without .zip must also resolve inside the patch
                // directory. Extraction still goes to the directory named by patchVersion.
                String targetName = diskFile.getOriginalFileName().replace(".zip", "");
                if (!isInsideDir(PATCH_FILE_DIR, targetName)) {
                    throw new IllegalArgumentException("Invalid file name : " + diskFile.getOriginalFileName());
                }
                String zipFile = TEMP_DIR + File.separator
                        + param.getString("patchVersion") + ".zip";
                diskFile.renameTo(new File(zipFile));
                CompressUtil.extract(zipFile, PATCH_FILE_DIR
                        + File.separator
                        + param.getString("patchVersion"),
                        "zip");
            } else {
                throw new IllegalArgumentException("Invalid file name : " + diskFile.getOriginalFileName());
            }

            // Mode 755 is applied to the version directory before success is reported.
            FileUtil.chmod755(PATCH_FILE_DIR + File.separator
                    + param.getString("patchVersion")); // 755

            result.putInt("exitValue", 0);
        } catch (Exception e) {
            // Any failure, such as an unknown extension, an invalid version or an error during
            // extraction, returns exitValue 1 with no message.
            result.putInt("exitValue", 1);
        }
        
        return result;
    }

    /**
     * 파라미터에 serverNm을 전달받아서 해당 Server에 대한 패치 이력을 반환한다.
     * 
     * @param 
     *            - serverNm 서버명
     * 
     * @return MessageMap(historyList)
     *          - historyList : 이력목록
     */
    @RequestHandler("/patch/retrievePatchHistory")
    public MessageMap retrievePatchHistory(MessageMap param) {
        
        // The entries keep file order here; only restorePatch sorts them.
        return retrievePatchHistoryList(param.getString("serverNm"));
        
    }

    /**
     * 수기 작업 상태를 조회한다.
     * 
     * @return MessageMap(serverId : handwork-status)
     */
    @RequestHandler("/patch/retrieveHandworkStatus")
    public MessageMap retrieveHandworkStatus(MessageMap param) {
        MessageMap result = new MessageMap();
        
        try {
            String xmlPath = PATCH_HISTORY_FILE;
            String xPath = "//patch/histories/history";
            
            NodeList nodeList = retrieveNodeList(xmlPath, xPath);
            
            // Walking from the end means the first value stored for each server comes from its
            // latest entry. Older entries for the same server are then skipped by the containsKey
            // check.
            for (int i = nodeList.getLength() - 1; i >= 0; i--) {
                Element element = (Element) nodeList.item(i);
                
                String serverId = getTagValueInElement(element, "serverId");
                // 가장 최신의 요소만 가져오도록 한다
                if(!result.containsKey(serverId)) {
                    result.putString(serverId, 
                            getTagValueInElement(element, "handwork-status"));
                }
            }

        } catch (Exception e) {
            // On a read failure the reply holds failMessage next to any statuses already
            // collected.
            result.putString("failMessage", e.getMessage());
        }

        return result;
        
    }
    

    /**
     * timestamp 이전의 로그, 백업 파일과 최근 버전을 제외한 이전 패치 파일들을 삭제한다.
     * 
     * @return MessageMap()
     */
    @RequestHandler("/patch/deletePatchFile")
    public MessageMap deletePatchFile(MessageMap param) {
        
        try {
            // timestamp is compared as a string with the log directory names and with the date
            // part of backup names, so it has to follow their yyyyMMdd form. A name that sorts
            // below it is deleted; an equal name is kept.
            String timestamp = param.getString("timestamp");
            // log 삭제
            File logDir = new File(PATCH_LOG_DIR);
            if(logDir.exists() && logDir.list() != null) {
                for(String file : logDir.list()) {
                    if(file.compareTo(timestamp) < 0) {
                        FileUtil.deleteFile(PATCH_LOG_DIR, file);
                    }
                }
            }
            
            // backup 삭제
            File backupDir = new File(BACKUP_DIR);
            if(backupDir.exists() && backupDir.list() != null) {
                for(String file : backupDir.list()) {
                    // The eight characters after the first dash are taken as the backup's date. A
                    // name without a dash gives indexOf -1, so its first eight characters are used
                    // instead. A name too short for that throws, which ends the whole cleanup at
                    // the catch below.
                    String temp = file.substring(file.indexOf("-") + 1, file.indexOf("-") + 9);
                    if(temp.compareTo(timestamp) < 0) {
                        FileUtil.deleteFile(BACKUP_DIR, file);
                    }
                }
            }
            
            // 패치 파일 삭제
            deletePrevPatchFiles(PATCH_FILE_DIR);
            
            // 업로드 파일 삭제
            deletePrevPatchFiles(UPLOAD_DIR);
            
            // 각 서버에 배포된 패치 소스 삭제
            File depotDir = new File(DEPOT_DIR);
            // Each entry under depot is treated as a directory that holds its own version entries.
            if(depotDir.exists()) {
                for(String file : depotDir.list()) {
                    deletePrevPatchFiles(DEPOT_DIR + File.separator + file);
                }
            }
            
        } catch (Exception e) {
            // Errors are only logged. The reply is an empty map in every case, so it does not show
            // how far the cleanup got.
            LOGGER.error("Error occurred while deleting patch data.", e);
        }

        return new MessageMap();
        
    }
    
    /**
     * 수기 작업이 필요한 파일 patchId : handwork-status
     * 수기 작업 상태를 변경한다.
     * 
     * @param 
     *            - patchId
     *            - handworkStatus
     * 
     * @return MessageMap
     */
    @RequestHandler("/patch/saveHandworkStatus")
    public MessageMap toggleHandworkStatus(MessageMap param) {
        MessageMap result = new MessageMap();
        String patchId = param.getString("patchId");
        String handworkStatus = param.getString("handworkStatus");
        
        // Any status other than COMPLETE or NEED_WORK, including null, is stored as NO_WORK.
        if(!"COMPLETE".equals(handworkStatus) && !"NEED_WORK".equals(handworkStatus)) {
            handworkStatus = "NO_WORK";
        }
        
        String xmlPath = PATCH_HISTORY_FILE;
        String expr = "//patch/histories/history";
        String handworkTag = "handwork-status";
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            
            // The document is parsed here rather than through retrieveNodeList, because this same
            // Document has to be changed and written back.
            Document document = builder.parse(xmlPath);
            
            XPath xPath = XPathFactory.newInstance().newXPath();
            NodeList nodeList = (NodeList) xPath.evaluate(expr, document, XPathConstants.NODESET);
            
            // The search runs newest first and changes only the first entry with this id, then
            // writes the whole file back. An unknown id leaves the file untouched and returns an
            // empty map. A null patchId throws, and the exception is reported as failMessage.
            for (int i = nodeList.getLength() - 1; i >= 0; i--) {
                Element element = (Element) nodeList.item(i);
                
                if(patchId.equals(getTagValueInElement(element, "id"))) {
                    setValueByTagName(element, handworkTag, handworkStatus);
                    XmlUtil.writeXmlDocument(document, xmlPath);
                    return result;
                }
            }
        } catch (Exception e) {
            result.putString("failMessage", e.getMessage());
        }
        return result;
    }
    
    /**
     * 수기 작업 정보를 조회한다.
     * 
     * @param 
     * - patchId : String
     * 
     * @return MessageMap
     */
    @RequestHandler("/patch/retrieveHandworkInfo")
    public MessageMap retrieveHandworkInfo(MessageMap param) {
        MessageMap result = new MessageMap();
        
        try {
            String xmlPath = PATCH_HISTORY_FILE;
            String xPath = "//patch/histories/history";
            String patchId = param.getString("patchId");
            NodeList nodeList = retrieveNodeList(xmlPath, xPath);
            
            // The newest entry with a matching id wins. When nothing matches, an empty map is
            // returned with no failMessage.
            for (int i = nodeList.getLength() - 1; i >= 0; i--) {
                Element element = (Element) nodeList.item(i);
                
                if(patchId.equals(getTagValueInElement(element, "id"))) {
                    result.putString("patchId", patchId);
                    result.putString("handworkStatus", getTagValueInElement(element, "handwork-status"));
                    result.putString("handworkDetail", getTagValueInElement(element, "handwork-detail"));
                    return result;
                }
            }
        } catch (Exception e) {
            result.putString("failMessage", e.getMessage());
        }
        return result;
    }
    /**
     * 전달된 디렉토리에서 이전에 패치한 파일들을 삭제한다.
     * 
     * @param path
     *            파일을 삭제할 대상 디렉토리
     * 
     */
    private void deletePrevPatchFiles(String path) {
        
        File patchDir = new File(path);
        List<String> fileList = new ArrayList<String>();
        if(patchDir.exists()) {
            if(patchDir.list() != null) {
                for(String file : patchDir.list()) {
                    String target = file;
                    // Archive suffixes are stripped only for the version test. The full name is
                    // kept so that the archive itself is what gets deleted.
                    if(file.endsWith(".zip")) {
                        target = file.replace(".zip", "");
                    } else if (file.endsWith(".tar.gz")) {
                        target = file.replace(".tar.gz", "");
                    }
                    
                    // version directory만 대상으로 한다
                    if(target.matches("\\d+\\.\\d+\\.\\d+")) {
                        // Only names made of three dot-separated numbers, such as 1.2.3 or
                        // 1.2.3.zip, qualify; this method never deletes any other entry.
                        fileList.add(file);
                    }
                }
            }
            
            // Nothing is deleted while there are three or fewer entries. With 1.0.1, 1.0.2, 1.0.3
            // and 1.0.4, the sort keeps 1.0.4, 1.0.3 and 1.0.2 and deletes 1.0.1. A directory and
            // an archive of the same version compare equal, and each takes up one of the three
            // places.
            if(fileList.size() > KEEP_SIZE) {
                Collections.sort(fileList, new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        // The arguments are swapped so that the newest version sorts first.
                        return compareVersion(o2, o1);
                    }
                });
                
                for(int i=KEEP_SIZE; i<fileList.size(); i++) {
                    FileUtil.deleteFile(path, fileList.get(i));
                }
            }
        }
    }

    /**
     * 패치 파일이 있는지 확인한다.
     * 
     * @param patchVersion
     *            패치 버전
     */
    private boolean hasPatch(String patchVersion) {
        boolean hasPatch = false;
        // False is returned before the file system is touched when the version is null or would
        // leave the patch directory.
        if (!isInsideDir(PATCH_FILE_DIR, patchVersion)) {
            return hasPatch;
        }
        File patchDir = new File(PATCH_FILE_DIR 
                + File.separator + patchVersion + File.separator + "bin");
        // Only the existence of the bin directory is checked.
        if (patchDir.exists()) {
            hasPatch = true;
        }
        return hasPatch;
    }

    /**
     * name이 baseDir 하위의 경로인지 확인한다.
     * 
     * @param baseDir 기준 디렉토리
     * @param name 기준 디렉토리에 대한 상대 경로
     */
    private static boolean isInsideDir(String baseDir, String name) {
        if (name == null) {
            return false;
        }
        try {
            // Both paths are made canonical, so .. segments and symbolic links are resolved before
            // the comparison.
            String basePath = new File(baseDir).getCanonicalPath();
            String targetPath = new File(basePath, name).getCanonicalPath();
            // The added separator makes the base itself and sibling names fail. For example, base
            // /a/patch accepts /a/patch/1.0.0 but rejects both /a/patch and /a/patch2.
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            // A path that cannot be made canonical counts as outside.
            return false;
        }
    }

    /**
     * 현재 릴리즈 버전 정보를 반환한다.
     * 
     * @return 현재 버전
     */
    private String retrieveCurrentVersion() {

        String version = null;

        try {
            Document document = XmlUtil.createDocument(RELEASE_INFO_FILE);
            XPath xpath = XPathFactory.newInstance().newXPath();
            // XPathConstants.STRING gives an empty string when the element is missing. The result
            // is null only when the file cannot be read or parsed.
            version = (String) xpath.evaluate(
                    "//release/version", document, XPathConstants.STRING);
        } catch (Exception ignore) {
        }

        return version;
    }

    /**
     * serverNm에 해당하는 Server의 패치 히스토리를 반환한다.
     * 
     * @param 
     *            - serverNm : 서버명
     * 
     * @return MessageMap(historyList)
     */
    private MessageMap retrievePatchHistoryList(String serverNm) {
        
        MessageMap result = new MessageMap();
        List<MessageMap> historyList = new ArrayList<MessageMap>();
        try {
            String xmlPath = PATCH_HISTORY_FILE;
            String xPath = "//patch/histories/history";
            
            NodeList nodeList = retrieveNodeList(xmlPath, xPath);

            // The first 14 characters of the stored timestamp are parsed as yyyyMMddHHmmss and
            // rewritten as yyyy-MM-dd HH:mm:ss, the form that restorePatch sorts on.
            DateFormat sdFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            DateFormat sdFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            
            for (int i = 0; i < nodeList.getLength(); i++) {
                Element element = (Element) nodeList.item(i);
                
                // Only entries whose serverId equals serverNm are kept. A null serverNm throws,
                // and the exception is reported as failMessage.
                if(serverNm.equals(getTagValueInElement(element, "serverId"))) {
                    MessageMap historyMap = new MessageMap();
                    historyMap.putString("action", getTagValueInElement(element, "action"));
                    historyMap.putString("serverId", getTagValueInElement(element, "serverId"));
                    historyMap.putString("patch-version", getTagValueInElement(element, "patch-version"));
                    historyMap.putString("old-version", getTagValueInElement(element, "old-version"));
                    historyMap.putString("timestamp", sdFormat2.format(sdFormat.parse(
                            getTagValueInElement(element, "timestamp").substring(0, 14))));
                    historyMap.putString("handworkStatus", getTagValueInElement(element, "handwork-status"));
                    historyMap.putString("patchId", getTagValueInElement(element, "id"));
                    historyMap.putBoolean("restored", "true".equals(getTagValueInElement(element, "restored")));
                    historyMap.putString("serverType", getTagValueInElement(element, "target"));
                    historyList.add(historyMap);
                    
                }
            }

        } catch (Exception e) {
            // A failure partway through keeps the entries already collected and adds failMessage.
            result.putString("failMessage", e.getMessage());
        }

        result.putMessageMapList("historyList", historyList);
        return result;
    }

    /**
     * 현재 LENA의 전체 버전정보를 반환한다. (Depot, SE, EE, Session, Agent, Manager, Node)
     */
    @RequestHandler("/patch/allVersion")
    public MessageMap getAllVersionInfo(MessageMap param) {
        MessageMap result = new MessageMap();
        
        // Depot
        try {
            // The two blocks are independent. A failure reading the release info leaves out its
            // keys, but the install info is still read, and the reverse also holds.
            Document document = XmlUtil.createDocument(RELEASE_INFO_FILE);
            XPath xPath = XPathFactory.newInstance().newXPath();
            
            String version = (String) xPath.evaluate(
                    "//release/version", document, XPathConstants.STRING);
            String type = (String) xPath.evaluate(
                    "//release/type", document, XPathConstants.STRING);
            // hotfix is read through getTagValueInDocument, so a missing tag gives null, not the
            // empty string that the STRING lookups above return.
            String hotfix = getTagValueInDocument(document, "//release/hotfix");
            
            result.putString("version", version);
            result.putString("type", type);
            result.putString("hotfix", hotfix);

            List<MessageMap> depotInfo = new ArrayList<MessageMap>();
            
            NodeList moduleList = (NodeList) xPath.evaluate("//release/depot/modules/module", 
                    document, XPathConstants.NODESET);
            
            for(int idx=0; idx<moduleList.getLength(); idx++) {
                MessageMap moduleInfo = new MessageMap();
                Element element = (Element) moduleList.item(idx);
                
                moduleInfo.putString("id", getTagValueInElement(element, "id"));
                moduleInfo.putString("version", getTagValueInElement(element, "version"));
                depotInfo.add(moduleInfo);
            }
            
            result.putMessageMapList("module", depotInfo);
        } catch (Exception ignore) {
        }

        // 나머지 모듈
        try {
            XPath xPath = XPathFactory.newInstance().newXPath();
            Document document = XmlUtil.createDocument(INSTALL_INFO_FILE);
            List<MessageMap> serverInfoList = new ArrayList<MessageMap>();
            NodeList serverList = (NodeList) xPath.evaluate("//install/servers/server", 
                    document, XPathConstants.NODESET);
            
            for(int idx=0; idx < serverList.getLength(); idx++) {
                MessageMap serverInfo = new MessageMap();
                Element element = (Element) serverList.item(idx);
                
                serverInfo.putString("id", getTagValueInElement(element, "id"));
                serverInfo.putString("version", getTagValueInElement(element, "version"));
                serverInfo.putString("hotfix", getTagValueInElement(element, "hotfix"));
                serverInfo.putString("type", getTagValueInElement(element, "type"));

                serverInfoList.add(serverInfo);
            }
            
            result.putMessageMapList("installInfo", serverInfoList);
            
        } catch (Exception ignore) {}
        return result;
    }

    /**
     * xmlPath에 해당하는 xml에서 expr 표현식에 매칭되는 노드 요소들을 반환한다.
     * 
     * @param xmlPath
     * @param expr
     * 
     * @return NodeList
     */
    private NodeList retrieveNodeList(String xmlPath, String expr) {
        NodeList nodeList = null;
        
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            
            Document document = builder.parse(xmlPath);
            
            XPath xPath = XPathFactory.newInstance().newXPath();
            nodeList = (NodeList) xPath.evaluate(expr, document, XPathConstants.NODESET);
        } catch (Exception e) {
            // Parse and XPath errors are rethrown as ArgoException. The callers' catch blocks turn
            // them into failMessage or errorMessage.
            throw new ArgoException(e.getMessage(), e);
        }
        return nodeList;
    }

    /**
     * element에서 tagName 값을 반환한다.
     * 
     * @param element
     * @param tagName
     */
    private String getTagValueInElement(Element element, String tagName) {
        // getElementsByTagName searches all descendants, not only direct children, and the first
        // match in document order wins. A missing tag gives null; otherwise the trimmed text is
        // returned.
        NodeList nodeList = element.getElementsByTagName(tagName);

        if (nodeList == null || nodeList.getLength() == 0) {
            return null;
        }

        return nodeList.item(0).getTextContent().trim();
    }
    
    /**
     * document에서 expr에 해당하는 값을 반환한다.
     * 
     * @param document
     * @param expr
     */
    private String getTagValueInDocument(Document document, String expr) {
        
        // The expression is split at its last slash: //release/hotfix becomes //release and
        // hotfix. The parent is evaluated, and the tag is read from the first match.
        int inx = expr.lastIndexOf('/');
        String parent = expr.substring(0, inx);
        String tagName = expr.substring(inx + 1);
        
        try {
            XPath xPath = XPathFactory.newInstance().newXPath();
            NodeList nodeList = (NodeList) xPath.evaluate(parent, document, XPathConstants.NODESET);
            return getTagValueInElement((Element) nodeList.item(0), tagName);
        } catch (Exception e) {
            // A missing parent makes the cast element null, and the resulting error ends up here
            // as null.
            return null;
        }
    }

    /**
     * element에서 tagName에 있는 값을 tagValue로 치환한다
     * 
     * @param element
     * @param tagName
     * @param tagValue
     */
    private void setValueByTagName(Element element, String tagName, String tagValue) {
        try {
            NodeList nodeList = element.getElementsByTagName(tagName);
            // A missing tag makes item(0) null. That error, like any other here, is rethrown as
            // ArgoException naming the tag.
            nodeList.item(0).setTextContent(tagValue);
        } catch (Throwable e) {
            throw new ArgoException("Element is not valid - tagName : '" 
                    + tagName + "'", e);
        }
    }
    
    /**
     * version1 과 version2를 비교한다.
     * #.#.# -> Major.Minor.Release
     * version1이 version2보다 이전이면 -1
     * 같으면 0
     * version1이 version2보다 큰 버전이면 1을 반환한다.
     */
    private int compareVersion(String version1, String version2) {
        int result = 0;
        
        int versionSect = 3; // Major, Minor, Release
        // 같으면 0
        if(!version1.equals(version2)){
            // +1.1 또는 -1.1과 같은 표현을 구분하지 않기위해서
            String[] ver1 = version1.replaceAll("^\\D+","").split("\\D+");
            String[] ver2 = version2.replaceAll("^\\D+","").split("\\D+");
            
            // Only the first three parts are compared, and they are compared as numbers: 1.10.0
            // ranks above 1.9.0, unlike in a string comparison. Strings that differ but share
            // these three numbers return 0.
            for(int i=0; i<versionSect; i++) {
                if(Integer.parseInt(ver1[i]) - Integer.parseInt(ver2[i]) < 0) {
                    // version1가 less
                    return -1;
                } else if(Integer.parseInt(ver1[i]) - Integer.parseInt(ver2[i]) > 0) {
                    // version1가 bigger
                    return 1;
                }
            }
        }
        return result;
    }
    
    /**
     * Holds one history entry's id, action, server id, patch version and timestamp in plain
     * fields, with a getter and a setter for each. It is an inner class, so an instance needs an
     * enclosing PatchHandler.
     */
    class PatchHistory {
        private String patchId;
        private String action;
        private String serverId;
        private String patchVersion;
        private String timestamp;
        
        public String getPatchId() {
            return patchId;
        }
        public void setPatchId(String patchId) {
            this.patchId = patchId;
        }
        public String getAction() {
            return action;
        }
        public void setAction(String action) {
            this.action = action;
        }
        public String getServerId() {
            return serverId;
        }
        public void setServerId(String serverId) {
            this.serverId = serverId;
        }
        public String getPatchVersion() {
            return patchVersion;
        }
        public void setPatchVersion(String patchVersion) {
            this.patchVersion = patchVersion;
        }
        public String getTimestamp() {
            return timestamp;
        }
        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }
    }
}
