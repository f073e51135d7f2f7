/*
 * Serves the agent's file-browsing, upload and copy requests over the local filesystem, returning
 * results as MessageMap entries. The listing handlers describe each entry with the same four keys:
 * name, type (FILE_TYPE or DIRECTORY_TYPE), size and lastModified. The upload and copy handlers
 * first confirm that the target folder accepts writes by creating and deleting a probe file
 * (canWrite). They reject destinations that resolve outside the intended base through isInside,
 * which FileHistoryHandler also calls for its own path checks.
 */
package argo.node.agent.server.handler;

import argo.agent.common.annotations.RequestHandler;
import argo.agent.common.exception.RuntimeAgentException;
import argo.agent.common.file.DiskFile;
import argo.agent.common.message.MessageMap;
import argo.node.agent.server.util.ArgoServerUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileHandler.class);
    private static final String FILE_TYPE = "F";
    private static final String DIRECTORY_TYPE = "D";

    /**
     * Lists the filesystem roots in sorted order, keeping only those that report themselves as
     * directories, so an unreadable root is skipped rather than listed. Backslashes are turned
     * into "/", so a Windows root "C:\" is sent as "C:/".
     */
    @RequestHandler("/file/retrieveRootFileList")
    public MessageMap retrieveRootFileList(MessageMap param) {

        MessageMap resultMap = new MessageMap();

        List<MessageMap> fileList = new ArrayList<MessageMap>();

        File[] files = File.listRoots();

        Arrays.sort(files);

        for (File file : files) {

            MessageMap fileInfo = new MessageMap();

            if (file.isDirectory()) {
                fileInfo.putString("name", file.getAbsolutePath().replace("\\", "/"));
                fileInfo.putString("type", DIRECTORY_TYPE);
                fileInfo.putLong("size", 0L);
                fileInfo.putLong("lastModified", file.lastModified());

                fileList.add(fileInfo);
            }
        }

        resultMap.putMessageMapList("fileList", fileList);

        return resultMap;
    }

    /**
     * Throws when parentDir is not an existing directory; otherwise returns its non-hidden
     * children with all directories first and then all files, each group in sorted order. For
     * children [b.txt, a/, c/] the result is a, c, b.txt.
     */
    @RequestHandler("/file/retrieveFileList")
    public MessageMap retrieveFileList(MessageMap param) {

        String parentDir = param.getString("parentDir");

        MessageMap resultMap = new MessageMap();

        File parent = new File(parentDir);

        if (!parent.isDirectory()) {
            throw new RuntimeAgentException("[" + parentDir + "] is not a directory");
        }

        List<MessageMap> fileList = new ArrayList<MessageMap>();

        File[] files = parent.listFiles();

        // The sorted array is walked twice, once for directories and once for files, so the two
        // groups keep the same relative order.
        Arrays.sort(files);

        for (File file : files) {

            MessageMap fileInfo = new MessageMap();

            if (!file.isHidden()) {

                if (file.isDirectory()) {
                    fileInfo.putString("name", file.getName());
                    fileInfo.putString("type", DIRECTORY_TYPE);
                    fileInfo.putLong("size", 0L);
                    fileInfo.putLong("lastModified", file.lastModified());

                    fileList.add(fileInfo);
                }
            }
        }

        for (File file : files) {

            MessageMap fileInfo = new MessageMap();

            if (!file.isHidden()) {

                if (!file.isDirectory()) {
                    fileInfo.putString("name", file.getName());
                    fileInfo.putString("type", FILE_TYPE);
                    fileInfo.putLong("size", file.length());
                    fileInfo.putLong("lastModified", file.lastModified());

                    fileList.add(fileInfo);
                }
            }
        }

        resultMap.putMessageMapList("fileList", fileList);

        return resultMap;
    }

    /**
     * Describes a single path without checking that it exists; a missing path is not a directory,
     * so it is reported as a file with the size and lastModified that java.io.File gives for
     * absent files (0).
     */
    @RequestHandler("/file/retrieveFile")
    public MessageMap retrieveFile(MessageMap param) {
        String path = param.getString("path");
        MessageMap fileInfo = new MessageMap();
        File file = new File(path);
        if (file.isDirectory()) {
            fileInfo.putString("name", file.getName());
            fileInfo.putString("type", DIRECTORY_TYPE);
            fileInfo.putLong("size", 0L);
            fileInfo.putLong("lastModified", file.lastModified());
        } else {
            fileInfo.putString("name", file.getName());
            fileInfo.putString("type", FILE_TYPE);
            fileInfo.putLong("size", file.length());
            fileInfo.putLong("lastModified", file.lastModified());
        }

        return fileInfo;
    }

    @RequestHandler("/file/getLenaHome")
    public MessageMap getLenaHome(MessageMap param) {
        MessageMap result = new MessageMap();

        result.putString("lenaHome", ArgoServerUtil.getLenaHome());

        return result;
    }

    /**
     * Fills the same lenaHome key and value as getLenaHome.
     */
    @RequestHandler("/file/getRootPath")
    public MessageMap getRootPath(MessageMap param) {
        MessageMap result = new MessageMap();

        result.putString("lenaHome", ArgoServerUtil.getLenaHome());

        return result;
    }

    /**
     * Moves the already received DiskFile to uploadPath/uploadFileName after the folder passes the
     * write probe and the destination passes the containment check.
     */
    @RequestHandler("/file/upload")
    public MessageMap fileUpload(MessageMap param, DiskFile diskFile) {
        String uploadPath = param.getString("uploadPath");
        String uploadFileName = param.getString("uploadFileName");

        // permission check
        if (!canWrite(uploadPath)) {
            throw new RuntimeAgentException("You do not have write permmision");
        }

        File dest = new File(uploadPath + File.separator + uploadFileName);

        // isInside demands a path strictly below uploadPath, so names such as "..", "../x" or an
        // empty name (which resolves to uploadPath itself) are rejected.
        if (!isInside(new File(uploadPath), dest)) {
            throw new RuntimeAgentException("Invalid upload file name : " + uploadFileName);
        }

        diskFile.renameTo(dest);

        MessageMap result = new MessageMap();
        result.putString("message", "Upload Successful!");
        return result;
    }

    /**
     * A missing source or an existing destination without overwrite is answered with a message
     * rather than an exception; only a failed write probe or a failed copy throws.
     */
    @RequestHandler("/file/copy")
    public MessageMap fileCopy(MessageMap param) {
        String sourceFilePath = param.getString("sourceFilePath");
        String destinationFilePath = param.getString("destinationFilePath");
        boolean overwrite = param.getBoolean("overwrite");

        File src = new File(sourceFilePath);

        MessageMap result = new MessageMap();

        //원본 파일이 없는 경우
        if (!src.exists()) {
            result.putString("message", "Source file doesn't exist.");
            return result;
        }

        File dest = new File(destinationFilePath);

        //대상 파일이 존재하고 overwrite 옵션이 false인 경우
        if (dest.exists() && !overwrite) {
            result.putString("message", "Destination file is aleady exists.");
            return result;
        }

        // permission check
        if (!canWrite(dest.getParent())) {
            throw new RuntimeAgentException("You do not have write permmision");
        }

        try {
            FileUtils.copyFile(src, dest);
        } catch (IOException e) {
            throw new RuntimeAgentException("File copy failed : " + e.getMessage(), e);
        }

        result.putString("message", "File is copied successful!");
        return result;
    }

    @RequestHandler("/file/uploadForServer")
    public MessageMap fileUploadForServer(MessageMap param, DiskFile diskFile) {
        // uploadPath is catalinaHome with subPath appended as plain text, so subPath is expected
        // to begin with a separator.
        String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
        String uploadPath = catalinaHome + param.getString("subPath");
        String uploadFileName = param.getString("uploadFileName");

        File dest = new File(uploadPath + File.separator + uploadFileName);

        // Both checks are needed: the destination must sit inside the server home and also
        // strictly below the requested subfolder, so a subPath that climbs out of the home is
        // refused.
        if (!isInside(new File(catalinaHome), dest) || !isInside(new File(uploadPath), dest)) {
            throw new RuntimeAgentException("Invalid upload path : " + param.getString("subPath") + File.separator + uploadFileName);
        }

        // permission check
        if (!canWrite(uploadPath)) {
            throw new RuntimeAgentException("You do not have write permmision");
        }

        diskFile.renameTo(dest);

        MessageMap result = new MessageMap();
        result.putString("message", "Upload Successful!");
        return result;
    }

    /**
     * Compares canonical paths so that "..", "." and symbolic links are resolved before the prefix
     * test. The base gets a trailing separator so that "/opt/app2" is not taken as inside
     * "/opt/app". The length test excludes the base itself. Any IOException while resolving counts
     * as outside.
     */
    static boolean isInside(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.startsWith(prefix) && targetPath.length() > prefix.length();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Probes writability by really creating a temporary file in the folder and appending four
     * bytes to it; any failure, such as a missing folder or denied access, is logged and yields
     * false.
     */
    private boolean canWrite(String path) {

        FileOutputStream fos = null;

        File file = null;

        try {
            file = File.createTempFile("empty", ".txt", new File(path));
            fos = new FileOutputStream(file, true);
            fos.write("test".getBytes());
        } catch (Exception e) {
            LOGGER.error("Failed to execute handler.", e);
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    // ignored
                }
            }

            if (file != null) {
                file.delete();
            }
        }

        return true;
    }
}
