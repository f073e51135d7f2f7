/*
 * Exposes request handlers that manage web server instances whose home directory is looked up from
 * the request's "serverName" through ArgoServerUtil. Each handler takes a MessageMap and returns a
 * MessageMap whose "result" or "failMessage" keys report the outcome. Start, restart and stop run
 * scripts in the home through CommandExecutor, and ProcessStatusManager decides whether a server
 * counts as running. Readers parse httpd configuration with DirectiveParser and EnclosureParser,
 * and read workers, URI-map and rule properties files. Most editors take a backup, write the file,
 * run a configuration test, then restore the backup on failure or take a second backup on success.
 * Several editors first compare a client-supplied lastModified with the file timestamp and return
 * "modified" true without writing when they differ.
 */
package argo.node.agent.server.handler;

import argo.agent.apacheconfparser.global.Utils;
import argo.agent.apacheconfparser.parser.Directive;
import argo.agent.apacheconfparser.parser.DirectiveParser;
import argo.agent.apacheconfparser.parser.Enclosure;
import argo.agent.apacheconfparser.parser.EnclosureParser;
import argo.agent.common.annotations.RequestHandler;
import argo.agent.common.env.Environment;
import argo.agent.common.exception.RuntimeAgentException;
import argo.agent.common.executor.CommandExecutor;
import argo.agent.common.message.MessageMap;
import argo.node.agent.server.common.ArgoServer;
import argo.node.agent.server.common.vo.EnvInfo;
import argo.node.agent.server.common.vo.FileInfo;
import argo.node.agent.server.common.vo.FileLine;
import argo.node.agent.server.handler.sorter.DateComparator;
import argo.node.agent.server.handler.sorter.FileListSorter;
import argo.node.agent.server.handler.sorter.NameComparator;
import argo.node.agent.server.status.ProcessStatus;
import argo.node.agent.server.status.ProcessStatusManager;
import argo.node.agent.server.status.Status;
import argo.node.agent.server.util.ApacheConfUtil;
import argo.node.agent.server.util.ArgoServerUtil;
import argo.node.agent.server.util.FileBackupUtil;
import argo.node.agent.server.util.FileUtil;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import lena.license.common.util.StringUtil;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.tools.ant.util.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("PMD.ExcessiveClassLength")
public class ApacheServerHandler {
	/**
	 * Shared by every handler; most catch blocks log the exception here and also copy its message
	 * into the reply, so a failure shows up both in the log and to the caller.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ApacheServerHandler.class);

	/**
	 * Starts a stopped server through the home's "/start" script. Order of steps: status check,
	 * configuration test, error-log size capture, script run. On SUCC the reply carries logSize,
	 * the error log's byte length before startup, so a caller can read only what the start
	 * appended; on FAIL it carries failMessage.
	 */
	@RequestHandler("/apacheServer/startApacheNonSslServer")
	public MessageMap startApacheNonSslServer(MessageMap param) {
		MessageMap resultMap = new MessageMap();
		// Resolving the home runs before the try block, so an exception from the lookup escapes
		// this handler instead of becoming a failMessage.
		String id = param.getString("serverName");
		String apacheHome = ArgoServerUtil.getArgoServer(id).getPath();
		String message = "";
		String mainMessage = "";
		String result = "";
		long logSize = 0l;
		String argument = null;
		// The argument is optional; when present it is passed as the script's only argument and
		// the last execute flag becomes true instead of false.
		if (param.containsKey("argument")) {
			argument = param.getString("argument");
		}

		try {
			// Refuses to start when the status is NORMAL_RUNNING or ABNORMAL_RUNNING, replying
			// "Server is already started.".
			if (!isServerRunning(id)) {
				// The test output counts as passing when it is empty or contains "Syntax OK"; any
				// other text becomes failMessage and the start script is never run.
				String configMessage = ApacheConfUtil.testConfiguration(apacheHome);
				if (!"".equals(configMessage) && !configMessage.contains("Syntax OK")) {
					result = "FAIL";
					message = configMessage;
				} else {
					// Measured before the script runs, so the value marks where the startup's own
					// log lines will begin.
					logSize = getErrorLogSize(id, apacheHome);
					int exitValue = 0;
					CommandExecutor commandExecutor = new CommandExecutor(apacheHome);
					if (argument == null) {
						exitValue = commandExecutor.execute("/start", null, null, false);
					} else {
						exitValue = commandExecutor.execute("/start", new String[] { argument }, null, true);
						// Only the "staging" argument adds the two staging ports from the env info
						// to the reply, next to result and logSize.
						if ("staging".equals(argument)) {
							EnvInfo envInfo = ArgoServerUtil.getEnvInfo(param.getString("serverName"), apacheHome);
							resultMap.putString("stagingServicePort", envInfo.getStagingServicePort());
							resultMap.putString("stagingHttpsServicePort", envInfo.getStagingHttpsServicePort());
						}
					}
					// A start counts as failed when the exit value is non-zero or anything was
					// written to stderr, even if the exit value was 0.
					if (exitValue != 0 || commandExecutor.getErr().toString().length() > 0) {
						// Prefers the stderr text; when stderr is empty it builds a message from
						// the exit code and stdout, e.g. exit 1 with stdout "x" gives "Exit value
						// 1: x".
						mainMessage = commandExecutor.getErr().size() > 0 ? commandExecutor.getErr().toString() : "Exit value " + exitValue + ": " + commandExecutor.getOut();
					}

					if (!"".equals(mainMessage)) {
						result = "FAIL";
						message = mainMessage;
					} else {
						result = "SUCC";
					}
				}
			} else {
				result = "FAIL";
				message = "Server is already started.";
			}
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			result = "FAIL";
			message = e.getMessage();
		}
		// Reply shape: "result" is always set; "logSize" only on SUCC and "failMessage" only
		// otherwise.
		resultMap.putString("result", result);
		if ("SUCC".equals(result)) {
			resultMap.putLong("logSize", logSize);
		} else {
			resultMap.putString("failMessage", message);
		}
		return resultMap;
	}

	/**
	 * Restarts a running server through the "/restart" script, using the same config-test and
	 * log-size steps as the start handler; a server that is not running is refused with "Server is
	 * not running.".
	 */
	@RequestHandler("/apacheServer/restartApacheNonSslServer")
	public MessageMap restartApacheNonSslServer(MessageMap param) {
		MessageMap resultMap = new MessageMap();
		String id = param.getString("serverName");
		String apacheHome = ArgoServerUtil.getArgoServer(id).getPath();
		String message = "";
		String mainMessage = "";
		String result = "";
		long logSize = 0l;
		String argument = null;
		if (param.containsKey("argument")) {
			argument = param.getString("argument");
		}

		try {
			if (isServerRunning(id)) {

				// A configuration that fails the test stops the restart before the script runs, so
				// the running instance keeps its current configuration.
				String configMessage = ApacheConfUtil.testConfiguration(apacheHome);
				if (!"".equals(configMessage) && !configMessage.contains("Syntax OK")) {
					result = "FAIL";
					message = configMessage;
				} else {
					logSize = getErrorLogSize(id, apacheHome);
					int exitValue = 0;
					CommandExecutor commandExecutor = new CommandExecutor(apacheHome);
					if (argument == null) {
						exitValue = commandExecutor.execute("/restart", null, null, false);
					} else {
						exitValue = commandExecutor.execute("/restart", new String[] { argument }, null, true);
						// As in start, only the "staging" argument makes the reply include the
						// staging HTTP and HTTPS ports.
						if ("staging".equals(argument)) {
							EnvInfo envInfo = ArgoServerUtil.getEnvInfo(param.getString("serverName"), apacheHome);
							resultMap.putString("stagingServicePort", envInfo.getStagingServicePort());
							resultMap.putString("stagingHttpsServicePort", envInfo.getStagingHttpsServicePort());
						}
					}
					if (exitValue != 0 || commandExecutor.getErr().toString().length() > 0) {
						mainMessage = commandExecutor.getErr().toString();
					}

					if (!"".equals(mainMessage)) {
						result = "FAIL";
						message = mainMessage;
					} else {
						result = "SUCC";
					}
				}
			} else {
				result = "FAIL";
				message = "Server is not running.";
			}
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			result = "FAIL";
			message = e.getMessage();
		}
		resultMap.putString("result", result);
		if ("SUCC".equals(result)) {
			resultMap.putLong("logSize", logSize);
		} else {
			resultMap.putString("failMessage", message);
		}
		return resultMap;
	}

	/**
	 * Same flow as the non-SSL start, except that the request's "password" is handed to the
	 * executor as its third argument on both branches.
	 */
	@RequestHandler("/apacheServer/startApacheSslServer")
	public MessageMap startApacheSslServer(MessageMap param) {
		MessageMap resultMap = new MessageMap();
		String id = param.getString("serverName");
		String apacheHome = ArgoServerUtil.getArgoServer(id).getPath();
		// Read before the try block; a missing "password" key is passed on as whatever
		// MessageMap.getString returns for it.
		String password = param.getString("password");
		String message = "";
		String mainMessage = "";
		String result = "";
		long logSize = 0l;
		String argument = null;
		if (param.containsKey("argument")) {
			argument = param.getString("argument");
		}

		try {
			if (!isServerRunning(id)) {

				String configMessage = ApacheConfUtil.testConfiguration(apacheHome);
				if (!"".equals(configMessage) && !configMessage.contains("Syntax OK")) {
					result = "FAIL";
					message = configMessage;
				} else {
					logSize = getErrorLogSize(id, apacheHome);
					CommandExecutor commandExecutor = new CommandExecutor(apacheHome);
					int exitValue;
					if (argument == null) {
						// The password goes to the executor together with the start command; the
						// reply never echoes it back.
						exitValue = commandExecutor.execute("/start", null, password, false);
					} else {
						exitValue = commandExecutor.execute("/start", new String[] { argument }, password, true);
						if ("staging".equals(argument)) {
							EnvInfo envInfo = ArgoServerUtil.getEnvInfo(param.getString("serverName"), apacheHome);
							resultMap.putString("stagingServicePort", envInfo.getStagingServicePort());
							resultMap.putString("stagingHttpsServicePort", envInfo.getStagingHttpsServicePort());
						}
					}
					if (exitValue != 0 || commandExecutor.getErr().toString().length() > 0) {
						mainMessage = commandExecutor.getErr().size() > 0 ? commandExecutor.getErr().toString() : "Exit value " + exitValue + ": " + commandExecutor.getOut();
					}

					if (!"".equals(mainMessage)) {
						result = "FAIL";
						message = mainMessage;
					} else {
						result = "SUCC";
					}
				}
			} else {
				result = "FAIL";
				message = "Server is already started.";
			}
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			result = "FAIL";
			message = e.getMessage();
		}
		resultMap.putString("result", result);
		if ("SUCC".equals(result)) {
			resultMap.putLong("logSize", logSize);
		} else {
			resultMap.putString("failMessage", message);
		}
		return resultMap;
	}

	/**
	 * Returns the resolved error-log path under "ErrorLog"; on any failure the reply holds only
	 * "failMessage".
	 */
	@RequestHandler("/apacheServer/getErrorLogVal")
	public MessageMap getErrorLogVal(MessageMap param) {
		MessageMap resultMap = new MessageMap();
		try {
			String id = param.getString("serverName");
			String apacheHome = ArgoServerUtil.getArgoServer(id).getPath();
			resultMap.putString("ErrorLog", getErrorLogVal(id, apacheHome));
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			resultMap.putString("failMessage", e.getMessage());
		}
		return resultMap;
	}

	/**
	 * File.length returns 0 for a path that does not exist, so a log that has not been created yet
	 * gives a logSize of 0 rather than an error.
	 */
	private long getErrorLogSize(String id, String apacheHome) throws Exception {
		String errorLogValue = getErrorLogVal(id, apacheHome);
		File logFile = new File(errorLogValue);
		return logFile.length();
	}

	/**
	 * Resolves the first ErrorLog directive to a file path. Indexing [0] throws when the
	 * configuration has no ErrorLog directive, and the callers turn that into a failure reply.
	 */
	private String getErrorLogVal(String id, String apacheHome) throws Exception {
		DirectiveParser directiveParser = ApacheConfUtil.getDirectiveParser(apacheHome);
		Directive errorLogDirective = directiveParser.getDirective("ErrorLog", false)[0];
		String errorLogValue = errorLogDirective.getValues().get(0);
		// For a piped rotatelogs value, the second space-separated token is the log path, e.g.
		// "|bin/rotatelogs /logs/error_%Y%m%d 86400" gives "/logs/error_%Y%m%d".
		if (errorLogValue.contains("rotatelogs")) {
			String[] tokens = errorLogValue.split(" ");
			errorLogValue = tokens[1];
			// Only a pattern at the very end is expanded, to today's date as eight digits in
			// yyyyMMdd order; other strftime patterns are left as they are.
			if (errorLogValue.endsWith("%Y%m%d")) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				errorLogValue = errorLogValue.replaceAll("%Y%m%d", sdf.format(new Date()));
			}
		}
		// Backslashes in the log home become forward slashes before substitution; this also keeps
		// replaceAll from treating them as escape characters in the replacement text.
		errorLogValue = errorLogValue.replaceAll("\\$\\{LOG_HOME\\}", ArgoServerUtil.getEnvInfo(id, apacheHome).getLogHome().replaceAll("\\\\", "/"));
		// Quotes are stripped last so that both a quoted directive value and a quoted token become
		// a plain path.
		errorLogValue = errorLogValue.replaceAll("\"","");
		return errorLogValue;
	}

	/**
	 * Stops a running server with the "/stop" script, then polls the status until it is no longer
	 * running. The result comes from that final status, not from the script's exit value.
	 */
	@RequestHandler("/apacheServer/stopApacheServer")
	public MessageMap stopApacheServer(MessageMap param) {
		MessageMap resultMap = new MessageMap();
		String message = "";
		String mainMessage = "";
		String result = "";
		String id = param.getString("serverName");
		String argument = null;
		if (param.containsKey("argument")) {
			argument = param.getString("argument");
		}
		String apacheHome = ArgoServerUtil.getArgoServer(id).getPath();

		try {
			if (isServerRunning(id)) {
				CommandExecutor commandExecutor = new CommandExecutor(apacheHome);
				int exitValue = 0;
				if (argument == null) {
					// Unlike start, the last execute flag is true even when no argument is given.
					exitValue = commandExecutor.execute("/stop", null, null, true);
				} else {
					exitValue = commandExecutor.execute("/stop", new String[] { argument }, null, true);
				}
				if (exitValue != 0 || commandExecutor.getErr().toString().length() > 0) {
					mainMessage = commandExecutor.getErr().toString();
				}

				// Polls once a second for up to 60 seconds, so a server that never stops holds
				// this request thread for about a minute before FAIL is returned.
				int seconds = 60;
				for (int i = 0; i < seconds; i++) {
					if (isServerRunning(id)) {
						Thread.sleep(1000);
					} else {
						break;
					}
				}

				// A server that has stopped gives SUCC even if the script wrote to stderr; the
				// captured stderr text is only reported when the server is still running.
				if (!isServerRunning(id)) {
					result = "SUCC";
				} else {
					result = "FAIL";
					message = mainMessage;
				}
			} else {
				result = "FAIL";
				message = "Server is already stopped.";
			}
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			result = "FAIL";
			message = e.getMessage();
		}
		resultMap.putString("result", result);
		// No logSize is returned for stop; the reply holds "result" and, on FAIL only,
		// "failMessage".
		if ("FAIL".equals(result)) {
			resultMap.putString("failMessage", message);
		}
		return resultMap;
	}

	/**
	 * Reports "Started" for either running status; otherwise "Stopped" when the home directory
	 * exists, or "Error" plus failMessage when it does not.
	 */
	@RequestHandler("/apacheServer/checkApacheServerStatus")
	public MessageMap checkApacheServerStatus(MessageMap param) {
		String id = param.getString("serverName");
		MessageMap result = new MessageMap();
		ProcessStatus processStatus = ProcessStatusManager.getProcessStatus(id);
		if (processStatus.getStatus() == Status.NORMAL_RUNNING || processStatus.getStatus() == Status.ABNORMAL_RUNNING) {
			result.putString("status", "Started");
		} else {
			// The home lookup happens only on the not-running branch, so a running server never
			// touches the file system here.
			String apacheHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
			if (new File(apacheHome).exists()) {
				result.putString("status", "Stopped");
			} else {
				result.putString("status", "Error");
				result.putString("failMessage", "There is no ArgoServer : " + param.getString("serverName"));
			}
		}
		return result;
	}

	/**
	 * Lists the entry names of any directory path given in "parentDir" and returns them as a JSON
	 * array of FileInfo in the "fileInfos" string.
	 */
	@RequestHandler("/apacheServer/retrieveFileList")
	public MessageMap retrieveFileList(MessageMap param) {
		String parentDir = param.getString("parentDir");
		String order = param.getString("order");
		// The sorter is built before the directory check, so a bad path still constructs a sorter
		// before the FAIL reply is returned.
		FileListSorter sorter = new FileListSorter(parentDir, getComparator(order, parentDir));
		MessageMap resultMap = new MessageMap();
		File parent = new File(parentDir);
		if (!parent.isDirectory()) {
			resultMap.putString("result", "FAIL");
			resultMap.putString("message", "[" + parentDir + "] is not a directory");
			return resultMap;
		}
		// File.list gives names only; FileListSorter receives the parent path to turn them into
		// FileInfo entries in the chosen order.
		List<FileInfo> fileInfos = sorter.sort(parent.list());
		// Jackson serialization failures give FAIL with a fixed message rather than the exception
		// text.
		ObjectMapper mapper = new ObjectMapper();
		StringWriter stWriter = new StringWriter();
		try {
			mapper.writeValue(stWriter, fileInfos);
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			resultMap.putString("result", "FAIL");
			resultMap.putString("message", "Failed to make Json String from ArrayList.");
			return resultMap;
		}
		resultMap.putString("result", "SUCC");
		resultMap.putString("fileInfos", stWriter.toString());
		return resultMap;
	}

	/**
	 * Maps the request's order token to a comparator: 0 for the "AESC" tokens and 1 for the "DESC"
	 * tokens; date comparators also receive the parent directory. "NONE" and any unknown token
	 * give null.
	 */
	private Comparator<FileInfo> getComparator(String order, String parentDir) {
		if ("NONE".equals(order)) {
			return null;
		} else if ("NAME_AESC".equals(order)) {
			return new NameComparator(0);
		} else if ("NAME_DESC".equals(order)) {
			return new NameComparator(1);
		} else if ("DATE_AESC".equals(order)) {
			return new DateComparator(parentDir, 0);
		} else if ("DATE_DESC".equals(order)) {
			return new DateComparator(parentDir, 1);
		}
		return null;
	}

	/**
	 * Reads a text file at any path named in "fileStr" and returns its contents plus a "writable"
	 * flag. A missing path or a directory gives only failMessage.
	 */
	@RequestHandler("/apacheServer/readFileContents")
	public MessageMap readFileContents(MessageMap param) {
		MessageMap resultMap = new MessageMap();
		String fileStr = param.getString("fileStr");
		File file = new File(fileStr);
		if (!file.exists()) {
			resultMap.putString("failMessage", "The file [" + fileStr + "] does not exist.");
			return resultMap;
		}
		if (!file.isFile()) {
			resultMap.putString("failMessage", "[" + fileStr + "] is not a file.");
			return resultMap;
		}

		BufferedReader reader = null;
		String line = null;
		StringBuilder stringBuilder = new StringBuilder();
		// Lines are rejoined with the platform separator, so a file saved with other line endings
		// comes back with this system's.
		String ls = System.getProperty("line.separator");
		boolean writable;
		String contents;
		try {
			// Checked before reading; canWrite opens the file for append, which never truncates
			// it.
			writable = canWrite(file);
			reader = new BufferedReader(new FileReader(file));
			line = reader.readLine();
			while (line != null) {
				stringBuilder.append(line);
				line = reader.readLine();
				// The separator is added only when another line follows, so a trailing newline is
				// dropped: "a\nb\n" comes back as "a", separator, "b".
				if (line != null){
					stringBuilder.append(ls);
				}
			}
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			resultMap.putString("failMessage", e.getMessage());
			return resultMap;
		} finally {
			// The close is guarded so an exception while closing cannot replace the reply already
			// chosen.
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ignore) {
				}
			}
		}
		contents = stringBuilder.toString();
		resultMap.putBoolean("writable", writable);
		resultMap.putString("contents", contents);
		return resultMap;
	}

	/**
	 * Opening a FileOutputStream in append mode tests write permission without changing the file;
	 * FileNotFoundException, which is raised for a path that cannot be opened for writing, gives
	 * false.
	 */
	private boolean canWrite(File file) throws FileNotFoundException {
		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(file, true);
		} catch (FileNotFoundException fne) {
			LOGGER.error("Failed to execute handler.", fne);
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception ignore) {
				}
			}
		}

		return true;
	}

	/**
	 * Saves edited text over a file inside the server home. Steps: containment check, backup,
	 * overwrite, configuration test, then either restore from the backup or take a second backup
	 * so the history holds the new version.
	 */
	@RequestHandler("/apacheServer/writeFileContents")
	public MessageMap writeFileContents(MessageMap param) {
		MessageMap resultMap = new MessageMap();
		String apacheHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		// The request path is treated as relative to the home; getConcatPath trims it and adds a
		// leading slash when missing.
		String fileStr = getConcatPath(apacheHome, param.getString("fileStr"));
		String contents = param.getString("contents");
		String ls = System.getProperty("line.separator");
		BufferedWriter writer = null;
		try {
			// Compares canonical paths, so "../" segments and symbolic links that lead outside the
			// home are refused before anything is written.
			if (!isWithinDirectory(new File(apacheHome + "/"), new File(fileStr))) {
				resultMap.putString("failMessage", "[" + param.getString("fileStr") + "] is not in the server home.");
				return resultMap;
			}
			// Taken before the FileWriter truncates the file; the returned path is relative to the
			// home, which is why the restore below prefixes it with apacheHome.
			String backupFile = FileBackupUtil.createBackupFile("/" + param.getString("fileStr"), "history", apacheHome);
			writer = new BufferedWriter(new FileWriter(new File(fileStr)));
			// Request text with "\r\n" line endings is converted to this system's separator before
			// writing.
			writer.write(changeLineSeparator(contents, ls));
			writer.flush();
			// The test runs against the file just written, so a broken edit is visible to the test
			// before it is rolled back.
			String mainMessage = ApacheConfUtil.testConfiguration(param, apacheHome);
			if (!"".equals(mainMessage) && !mainMessage.contains("Syntax OK")) {
				resultMap.putString("failMessage", mainMessage);
				// With no backup to restore, the new file is removed so the configuration returns
				// to its earlier state.
				if (backupFile == null) {
					new File(fileStr).delete(); // a new file has no backup
				} else {
					FileUtil.copyFile(new File(apacheHome + backupFile), new File(fileStr));
				}
			} else {
				// A second backup on success records the new content in the history directory.
				FileBackupUtil.createBackupFile("/" + param.getString("fileStr"), "history", apacheHome);
			}
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			resultMap.putString("failMessage", e.getMessage());
			return resultMap;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception ignore) {
				}
			}
		}
		// A successful save returns an empty map; callers detect failure only by the presence of
		// "failMessage".
		return resultMap;
	}

	/**
	 * Resolves both paths canonically and requires the target to start with the base plus a
	 * separator, so "/srv/web2/x" is not inside "/srv/web". The base directory itself also fails,
	 * since it lacks the trailing separator.
	 */
	private static boolean isWithinDirectory(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}

	/**
	 * Joins a base and a relative path, trimming the second and adding a leading slash when
	 * missing: ("/srv/web", " conf/httpd.conf") gives "/srv/web/conf/httpd.conf". The first
	 * argument is used unchanged.
	 */
	private static String getConcatPath(String path1, String path2) {
		String trimmedPath = path2.trim();
		if (!trimmedPath.startsWith("/")) {
			trimmedPath = "/" + trimmedPath;
		}
		return path1 + trimmedPath;
	}

	/**
	 * On other systems every "\r\n" pair becomes the platform separator, e.g. "\n" on Unix, while
	 * a lone "\r" or "\n" is left untouched.
	 */
	private String changeLineSeparator(String contents, String lineSeparator) {
		// On Windows the contents already use "\r\n" and are kept as they are.
		if ("\r\n".equals(lineSeparator)) {
			return contents;
		} else {
			return contents.replace("\r\n", lineSeparator);
		}
	}

	/**
	 * The same two running states that checkApacheServerStatus reports as "Started"; every other
	 * status counts as not running.
	 */
	private boolean isServerRunning(String id) {
		ProcessStatus processStatus = ProcessStatusManager.getProcessStatus(id);
		if (processStatus.getStatus() == Status.NORMAL_RUNNING || processStatus.getStatus() == Status.ABNORMAL_RUNNING) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Lists every server of the given type with id, type, path and version, plus ports read from
	 * its env info.
	 */
	@RequestHandler("/apacheServer/retrieveApacheServerList")
	public MessageMap retrieveApacheServerList(MessageMap param) {
		List<ArgoServer> servers = ArgoServerUtil.getArgoServerList("lena-web");
		MessageMap result = new MessageMap();
		List<MessageMap> serverList = new ArrayList<MessageMap>();
		for (ArgoServer server : servers) {
			MessageMap serverMap = new MessageMap();
			serverMap.putString("id", server.getId());
			serverMap.putString("type", server.getType());
			serverMap.putString("path", server.getPath());
			serverMap.putString("version", server.getVersion());
			EnvInfo envInfo = ArgoServerUtil.getEnvInfo(server.getId(), server.getPath());
			int port = 0;
			int httpsPort = 0;
			// Integer.parseInt throws NumberFormatException for null as well as non-numeric text,
			// so a missing or unparsable port is reported as 0 after logging.
			try {
				port = Integer.parseInt(envInfo.getServicePort());
			} catch (NumberFormatException e) {
				LOGGER.error("Failed to get service port from EnvInfo", e);
			}
			try {
				httpsPort = Integer.parseInt(envInfo.getHttpsServicePort());
			} catch (NumberFormatException e) {
				LOGGER.error("Failed to get https port from EnvInfo", e);
			}

			// "port" is stored as an int but "httpsPort" as its decimal string, e.g. "443", or "0"
			// when unparsable.
			serverMap.putInt("port", port);
			serverMap.putString("httpsPort", httpsPort + "");
			serverList.add(serverMap);
		}
		result.putMessageMapList("serverList", serverList);
		return result;
	}

	/**
	 * Returns the version recorded for the server; no configuration file is read.
	 */
	@RequestHandler("/apacheServer/version")
	public MessageMap getApacheServerVersion(MessageMap param) {
		String version = ArgoServerUtil.getArgoServer(param.getString("serverName")).getVersion();
		MessageMap result = new MessageMap();
		result.putString("version", version);
		return result;
	}

	/**
	 * Gathers everything for the server tab into one reply: env values first, then the httpd,
	 * defaults, MPM and pagespeed sections. An exception in any section stops the later ones, but
	 * keys already written stay in the reply beside failMessage.
	 */
	@RequestHandler("/apacheServer/retrieveServerTab")
	public MessageMap retrieveServerTab(MessageMap param) {
		MessageMap result = new MessageMap();
		String apacheHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		try {
			EnvInfo envInfo = ArgoServerUtil.getEnvInfo(param.getString("serverName"), apacheHome);
			result.putString("SERVICE_PORT", envInfo.getServicePort());
			result.putString("RUN_USER", envInfo.getRunUser());
			result.putString("HTTPS_SERVICE_PORT", envInfo.getHttpsServicePort());
			result.putString("DOC_ROOT", envInfo.getDocRoot());
			result.putString("LOG_HOME", envInfo.getLogHome());
			result.putString("INSTALL_PATH",envInfo.getInstallPath());
			result.putString("STAGING_SERVICE_PORT", envInfo.getStagingServicePort());
			result.putString("STAGING_HTTPS_SERVICE_PORT", envInfo.getStagingHttpsServicePort());
			// The directive parser is used only by the defaults section; the enclosure parser is
			// shared by all four sections.
			DirectiveParser dirParser = ApacheConfUtil.getDirectiveParser(apacheHome);
			EnclosureParser encParser = ApacheConfUtil.getEnclosureParser(apacheHome);
			retrieveHttpd(param, result, apacheHome, encParser);
			retrieveHttpdDefault(result, apacheHome, dirParser, encParser);
			retrieveHttpdMpm(result, apacheHome, encParser, param.getString("serverName"));
			retrievePagespeed(result, apacheHome, encParser, param.getString("serverName"));
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			result.putString("failMessage", "Fail to read a file[env.sh, httpd.conf, httpd-default.conf, httpd-mpm.conf, httpd-pagespeed.conf], Origin Message : " + e.getMessage());
		}
		return result;
	}

	/**
	 * Reads the DirectoryIndex and document-root settings from the first matching enclosures. If
	 * an enclosure named here is absent, dereferencing the null variable throws and the calling
	 * handler reports failMessage.
	 */
	private void retrieveHttpd(MessageMap param, MessageMap result, String apacheHome, EnclosureParser encParser)
			throws Exception {
		// IfModule dir_module
		Enclosure[] ifModuleEnclosures = encParser.getEnclosure("IfModule", false);
		Enclosure dirModuleEnclosure = null;
		for (Enclosure enclosure : ifModuleEnclosures) {
			if ("dir_module".equals(enclosure.getValue())) {
				dirModuleEnclosure = enclosure;
				break;
			}
		}
		Directive dirModuleDirectives[] = dirModuleEnclosure.getDirectives();
		List<String> directoryIndex = new ArrayList<String>();
		// When DirectoryIndex occurs more than once in the enclosure, the last occurrence wins;
		// Options and AllowOverride below follow the same rule.
		for (Directive dirModuleDirective : dirModuleDirectives) {
			if ("DirectoryIndex".equals(dirModuleDirective.getType())) {
				directoryIndex = getDirectiveValues(dirModuleDirective);
			}
		}
		result.putStringList("directoryIndex", directoryIndex);

		// Directory ${DOC_ROOT}
		Enclosure[] directoryEnclosures = encParser.getEnclosure("Directory", false);
		Enclosure directoryEnclosure = null;
		for (Enclosure enclosure : directoryEnclosures) {
			// The enclosure value is compared with the quotes included, so the Directory tag must
			// name "${DOC_ROOT}" in double quotes to be found.
			if ("\"${DOC_ROOT}\"".equals(enclosure.getValue())) {
				directoryEnclosure = enclosure;
				break;
			}
		}
		List<Directive> directoryRequires = new ArrayList<Directive>();
		Directive[] directoryDirectives = directoryEnclosure.getDirectives();
		List<String> directoryOption = new ArrayList<String>();
		List<String> directoryAllowOverride = new ArrayList<String>();
		for (Directive directive : directoryDirectives) {
			if ("Options".equals(directive.getType())) {
				directoryOption = getDirectiveValues(directive);
			} else if ("AllowOverride".equals(directive.getType())) {
				directoryAllowOverride = getDirectiveValues(directive);
			} else if ("Require".equals(directive.getType())) {
				directoryRequires.add(directive);
			}
		}
		result.putStringList("directoryOption", directoryOption);
		result.putStringList("directoryAllowOverride", directoryAllowOverride);
		// Each Require directive gets its own numbered key in file order, e.g. two Require lines
		// give "directoryRequired_0" and "directoryRequired_1"; updateServerTabServerInfo collects
		// these keys back.
		int inx = 0;
		for (Directive directive : directoryRequires) {
			result.putStringList("directoryRequired_" + inx, getDirectiveValues(directive));
			inx++;
		}

		EnvInfo envInfo = ArgoServerUtil.getEnvInfo(param.getString("serverName"), apacheHome);
		result.putString("viewDocumentRoot", envInfo.getDocRoot());
		String filePath = getConcatPath(apacheHome, "/conf/httpd.conf");
		// This timestamp is the lastModified token a client must send back to
		// updateServerTabServerInfo.
		result.putLong("httpdLastModified", new File(filePath).lastModified());
	}

	/**
	 * Reads four single-value directives together with their line positions, plus the
	 * RequestReadTimeout values of the reqtimeout_module enclosure, and the file's timestamp for
	 * later updates.
	 */
	private void retrieveHttpdDefault(MessageMap result, String apacheHome, DirectiveParser dirParser,
			EnclosureParser encParser) throws Exception {
		setDirectiveInfo("Timeout", "timeout", false, result, dirParser);
		setDirectiveInfo("KeepAlive", "keepAlive", false, result, dirParser);
		setDirectiveInfo("MaxKeepAliveRequests", "maxKeepAliveRequests", false, result, dirParser);
		setDirectiveInfo("KeepAliveTimeout", "keepAliveTimeout", false, result, dirParser);

		Enclosure[] ifModuleEnclosures = encParser.getEnclosure("IfModule", false);
		Enclosure requestReadTimeoutEnclosure = null;
		for (Enclosure enclosure : ifModuleEnclosures) {
			if ("reqtimeout_module".equals(enclosure.getValue())) {
				requestReadTimeoutEnclosure = enclosure;
				break;
			}
		}

		// A configuration without a reqtimeout_module enclosure throws here, and the caller
		// reports failMessage.
		Directive[] requestReadTimeoutDirectives = requestReadTimeoutEnclosure.getDirectives();
		List<String> requestReadTimeout = new ArrayList<String>();
		for (Directive directive : requestReadTimeoutDirectives) {
			if ("RequestReadTimeout".equals(directive.getType())) {
				requestReadTimeout = getDirectiveValues(directive);
			}
		}

		// The httpdDefaultLastModified token pairs with the line numbers written by
		// setDirectiveInfo; updateServerTabHttpdDefault checks both.
		result.putStringList("requestReadTimeout", requestReadTimeout);
		String filePath = getConcatPath(apacheHome, "/conf/extra/httpd-default.conf");
		result.putLong("httpdDefaultLastModified", new File(filePath).lastModified());
	}

	/**
	 * Reads the tuning directives of the IfModule block that matches the configured MPM type. Any
	 * type other than MPM_WORKER or MPM_WINNT, including null, uses mpm_event_module.
	 */
	private void retrieveHttpdMpm(MessageMap result, String apacheHome, EnclosureParser encParser, String serverName)
			throws Exception {
		String mpmType = ArgoServerUtil.getEnvInfo(serverName, apacheHome).getMpmType();
		String moduleName = "mpm_event_module";
		if ("MPM_WORKER".equals(mpmType)) {
			moduleName = "mpm_worker_module";
		} else if("MPM_WINNT".equals(mpmType)){
			moduleName = "mpm_winnt_module";
		} 
		result.putString("mpmType", mpmType);

		// IfModule of the configured MPM module
		Enclosure[] ifModuleEnclosures = encParser.getEnclosure("IfModule", false);
		Enclosure mpmModuleEnclosure = null;
		for (Enclosure enclosure : ifModuleEnclosures) {
			if (moduleName.equals(enclosure.getValue())) {
				mpmModuleEnclosure = enclosure;
				break;
			}
		}
		Directive directives[] = mpmModuleEnclosure.getDirectives();
		List<String> startServers = new ArrayList<String>();
		List<String> serverLimit = new ArrayList<String>();
		List<String> threadLimit = new ArrayList<String>();
		List<String> minSpareThreads = new ArrayList<String>();
		List<String> maxSpareThreads = new ArrayList<String>();
		List<String> threadsPerChild = new ArrayList<String>();
		List<String> maxRequestWorkers = new ArrayList<String>();
		List<String> maxConnectionsPerChild = new ArrayList<String>();
		List<String> maxClients = new ArrayList<String>();
		List<String> maxRequestsPerChild = new ArrayList<String>();
		// All ten lists are always put in the reply; a directive missing from the enclosure leaves
		// its list empty, and a repeated directive keeps its last occurrence.
		for (Directive directive : directives) {
			if ("StartServers".equals(directive.getType())) {
				startServers = getDirectiveValues(directive);
			} else if ("ServerLimit".equals(directive.getType())) {
				serverLimit = getDirectiveValues(directive);
			} else if ("ThreadLimit".equals(directive.getType())) {
				threadLimit = getDirectiveValues(directive);
			} else if ("MinSpareThreads".equals(directive.getType())) {
				minSpareThreads = getDirectiveValues(directive);
			} else if ("MaxSpareThreads".equals(directive.getType())) {
				maxSpareThreads = getDirectiveValues(directive);
			} else if ("ThreadsPerChild".equals(directive.getType())) {
				threadsPerChild = getDirectiveValues(directive);
			} else if ("MaxRequestWorkers".equals(directive.getType())) {
				maxRequestWorkers = getDirectiveValues(directive);
			} else if ("MaxConnectionsPerChild".equals(directive.getType())) {
				maxConnectionsPerChild = getDirectiveValues(directive);
			} else if ("MaxClients".equals(directive.getType())) {
				maxClients = getDirectiveValues(directive);
			} else if ("MaxRequestsPerChild".equals(directive.getType())) {
				maxRequestsPerChild = getDirectiveValues(directive);
			}
		}
		result.putStringList("startServers", startServers);
		result.putStringList("serverLimit", serverLimit);
		result.putStringList("threadLimit", threadLimit);
		result.putStringList("minSpareThreads", minSpareThreads);
		result.putStringList("maxSpareThreads", maxSpareThreads);
		result.putStringList("threadsPerChild", threadsPerChild);
		result.putStringList("maxRequestWorkers", maxRequestWorkers);
		result.putStringList("maxConnectionsPerChild", maxConnectionsPerChild);
		result.putStringList("maxClients", maxClients);
		result.putStringList("maxRequestsPerChild", maxRequestsPerChild);
		String filePath = getConcatPath(apacheHome, "/conf/extra/httpd-mpm.conf");
		result.putLong("httpdMpmLastModified", new File(filePath).lastModified());
	}

	/**
	 * Returns the first matching directive or null; the flag is passed straight to the parser.
	 */
	private Directive getDirective(DirectiveParser dirParser, String directiveType, boolean includeVHosts)
			throws Exception {
		Directive directives[] = dirParser.getDirective(directiveType, includeVHosts);
		if (directives.length > 0) {
			return directives[0];
		} else {
			return null;
		}
	}

	/**
	 * Gives callers a list in both cases; an empty value list is replaced by a new ArrayList.
	 */
	private List<String> getDirectiveValues(Directive directive) throws Exception {
		if (directive.getValues().size() > 0) {
			return directive.getValues();
		} else {
			return new ArrayList<String>();
		}
	}

	/**
	 * Writes the directive's value under key and its line span under
	 * key+"LineOfStart"/"LineOfEnd". A missing directive gives "" and -1/-1; in single mode only
	 * the first value is kept, e.g. "Timeout 300" gives timeout="300".
	 */
	private void setDirectiveInfo(String directiveType, String key, boolean multiDirectiveValues, MessageMap result,
			DirectiveParser dirParser) throws Exception {
		Directive directive = getDirective(dirParser, directiveType, false);
		if (multiDirectiveValues) {
			result.putStringList(key, getDirectiveValues(directive));
		} else {
			String directiveValue = "";
			if (directive != null) {
				if (directive.getValues().size() > 0) {
					directiveValue = directive.getValues().get(0);
				}
			}
			result.putString(key, directiveValue);
		}
		if (directive != null) {
			result.putInt(key + "LineOfStart", directive.getConfigurationLine().getLineOfStart());
			result.putInt(key + "LineOfEnd", directive.getConfigurationLine().getLineOfEnd());
		} else {
			result.putInt(key + "LineOfStart", -1);
			result.putInt(key + "LineOfEnd", -1);
		}
	}

	/**
	 * Updates the env script and httpd.conf together for the server tab. The env script is
	 * rewritten line by line into a temp file and swapped in; then four directives in httpd.conf
	 * are updated. After a configuration test both files are either restored from their backups or
	 * backed up again.
	 */
	@RequestHandler("/apacheServer/updateServerTab/serverInfo")
	@SuppressWarnings({ "PMD.AvoidPrintStackTrace", "PMD.ExceptionAsFlowControl" })
	public MessageMap updateServerTabServerInfo(MessageMap param) {
		MessageMap result = new MessageMap();
		String apacheHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		String httpdBackupFile = "";
		String httpdFilePath = getConcatPath(apacheHome, "/conf/httpd.conf");
		long lastModified = param.getLong("lastModified");
		// Optimistic lock: the client must send the httpdLastModified it last read; a mismatch
		// returns "modified" true and nothing is written.
		if (new File(httpdFilePath).lastModified() != lastModified) {
			result.putBoolean("modified", true);
			return result;
		} else {
			result.putBoolean("modified", false);
		}
		argo.agent.apacheconfparser.parser.File confFile = getApacheConfFile(httpdFilePath);

		// env.{extension}
		String extension = "";
		String declare = "set ";
		
		// The env file and its assignment keyword follow the OS: env.bat with "set " on Windows,
		// env.sh with "export " elsewhere.
		if (Environment.isWindows()) {
			extension = ".bat";
			declare = "set ";
		} else {
			extension = ".sh";
			declare = "export ";
		}
		
		String envBackupFile = "";
		String envShellPath = getConcatPath(apacheHome, "/env" + extension);
		File envShellFile = new File(envShellPath);
		BufferedReader br = null;
		BufferedWriter bw = null;
		try {
			String tmpEnvPath = getConcatPath(apacheHome, "/env" + extension + "_tmp");
			File tmpEnvFile = new File(tmpEnvPath);
			// Writing goes to "env<ext>_tmp" so the real env file stays intact until the rewrite
			// has finished.
			bw = new BufferedWriter(new FileWriter(tmpEnvFile));
			br = new BufferedReader(new FileReader(envShellFile));
			String line = br.readLine();
			while (line != null) {
				// A matching line keeps everything before its first '=' and takes the new value,
				// e.g. "export SERVICE_PORT=80" with servicePort 8080 becomes "export
				// SERVICE_PORT=8080". The HTTPS line does not match this test, since "HTTPS_" lies
				// between "export " and "SERVICE_PORT".
				if (line.contains(declare + "SERVICE_PORT")) {
					bw.write(line.substring(0, line.indexOf('=')) + "=" + param.getString("servicePort") + "\n");
				} else if (line.contains(declare + "HTTPS_SERVICE_PORT") || line.contains(declare+"/a HTTPS_SERVICE_PORT")) {
					bw.write(line.substring(0, line.indexOf('=')) + "=" + param.getString("httpsServicePort") + "\n");
				} else if (line.contains(declare + "DOC_ROOT")) {
					bw.write(line.substring(0, line.indexOf('=')) + "=" + param.getString("docRoot") + "\n");
				} else if (line.contains(declare + "LOG_HOME")) {
					bw.write(line.substring(0, line.indexOf('=')) + "=" + param.getString("logHome") + "\n");
				} else {
					// Every written line ends in "\n" whatever the platform, so line endings of
					// the env file are normalised by this rewrite.
					bw.write(line + "\n");
				}
				line = br.readLine();
			}
			// Closing here flushes the temp file before the swap; the finally block closes both
			// again, which FileUtil.close is expected to tolerate.
			FileUtil.close(bw);
			FileUtil.close(br);
			// Backed up after writing the temp file but before the swap, so the backup holds the
			// previous env content.
			envBackupFile = FileBackupUtil.createBackupFile("/env" + extension, "history", apacheHome);
			// The temp file is renamed only when the delete succeeded; otherwise the old env file
			// stays and the temp file remains beside it.
			if (envShellFile.delete()) {
				tmpEnvFile.renameTo(envShellFile);
			}

			// httpd.conf
			httpdBackupFile = FileBackupUtil.createBackupFile("/conf/httpd.conf", "history", apacheHome);
			String directoryIndex = param.getString("directoryIndex");
			ApacheConfUtil.updateDirectiveInEnclosure(apacheHome, confFile, "IfModule", "dir_module", "DirectoryIndex", directoryIndex, true);
			String directoryOption = param.getString("directoryOption");
			ApacheConfUtil.updateDirectiveInEnclosure(apacheHome, confFile, "Directory", "\"${DOC_ROOT}\"", "Options", directoryOption, true);
			String directoryAllowOverride = param.getString("directoryAllowOverride");
			ApacheConfUtil.updateDirectiveInEnclosure(apacheHome, confFile, "Directory", "\"${DOC_ROOT}\"", "AllowOverride", directoryAllowOverride, true);
			List<String> keyList = new ArrayList<String>();
			// Collects every "directoryRequired_N" value in the order param.keyList returns them
			// and writes them as a single Require update.
			for (String key : param.keyList()) {
				if (key.contains("directoryRequired_")) {
					keyList.add(param.getString(key));
				}
			}
			String[] requires = new String[keyList.size()];
			for (int inx = 0; inx < keyList.size(); inx++) {
				requires[inx] = keyList.get(inx);
			}
			ApacheConfUtil.updateDirectiveInEnclosure(apacheHome, confFile, "Directory", "\"${DOC_ROOT}\"", "Require", requires, false);
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			result.putString("failMessage", "Fail to update a file[env.sh, httpd.conf]");
			result.putString("failLog", e.getMessage());
		} finally {
			FileUtil.close(bw);
			FileUtil.close(br);
		}
		// Runs outside the try, so an exception from the test or the restore is not caught by this
		// handler.
		String mainMessage = ApacheConfUtil.testConfiguration(param, apacheHome);
		if (!"".equals(mainMessage) && !mainMessage.contains("Syntax OK")) {
			result.putString("failMessage", mainMessage);
			// Both files are restored together, since either edit alone could be the one that
			// broke the test.
			FileUtil.copyFile(new File(apacheHome + envBackupFile), envShellFile);
			FileUtil.copyFile(new File(apacheHome + httpdBackupFile), confFile);
		} else {
			FileBackupUtil.createBackupFile("/env" + extension, "history", apacheHome);
			FileBackupUtil.createBackupFile("/conf/httpd.conf", "history", apacheHome);
		}
		// Re-reads the env info after the save, so "httpsPort" reflects what is now in the env
		// script, or 0 when unparsable.
		EnvInfo envInfo = ArgoServerUtil.getEnvInfo(param.getString("serverName"),ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath());
		int httpsPort = 0;
		try {
			httpsPort = Integer.parseInt(envInfo.getHttpsServicePort());
		} catch (NumberFormatException e) {
			LOGGER.error("Failed to get https port from EnvInfo", e);
		}
		result.putInt("httpsPort", httpsPort);
		// Sends the new timestamp so the client can make a further update without reloading the
		// tab.
		result.putLong("httpdLastModified", new File(httpdFilePath).lastModified());
		return result;
	}

	/**
	 * Returns only the httpd section of the server tab; any failure gives a fixed failMessage
	 * without the exception text.
	 */
	@RequestHandler("/apacheServer/retrieveServerTab/httpd")
	public MessageMap retrieveServerTabHttpd(MessageMap param) {
		MessageMap result = new MessageMap();
		String apacheHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		try {
			EnclosureParser encParser = ApacheConfUtil.getEnclosureParser(apacheHome);
			retrieveHttpd(param, result, apacheHome, encParser);
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			result.putString("failMessage", "Fail to read a file[httpd.conf]");
		}
		return result;
	}

	/**
	 * Returns only the MPM section of the server tab, with a fixed failMessage on any failure.
	 */
	@RequestHandler("/apacheServer/retrieveServerTab/httpdMpm")
	public MessageMap retrieveServerTabHttpdMpm(MessageMap param) {
		MessageMap result = new MessageMap();
		String apacheHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		try {
			EnclosureParser encParser = ApacheConfUtil.getEnclosureParser(apacheHome);
			retrieveHttpdMpm(result, apacheHome, encParser, param.getString("serverName"));
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			result.putString("failMessage", "Fail to read a file[httpd-mpm.conf]");
		}
		return result;
	}

	/**
	 * Updates the four defaults directives at the line spans that retrieveHttpdDefault reported,
	 * then RequestReadTimeout, tests the configuration and restores the backup on failure.
	 */
	@RequestHandler("/apacheServer/updateServerTab/httpdDefault")
	public MessageMap updateServerTabHttpdDefault(MessageMap param) {
		MessageMap result = new MessageMap();
		String apacheHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		String filePath = getConcatPath(apacheHome, "/conf/extra/httpd-default.conf");
		// The lastModified token must match httpd-default.conf's current timestamp, or nothing is
		// written.
		long lastModified = param.getLong("lastModified");
		if (new File(filePath).lastModified() != lastModified) {
			result.putBoolean("modified", true);
			return result;
		} else {
			result.putBoolean("modified", false);
		}
		argo.agent.apacheconfparser.parser.File confFile = getApacheConfFile(filePath);
		try {
			String backupFile = FileBackupUtil.createBackupFile("/conf/extra/httpd-default.conf", "history", apacheHome);
			// Line numbers arrive as strings from the client; a non-numeric value throws
			// NumberFormatException, which the catch turns into the fixed failMessage after the
			// backup has already been taken.
			int timeoutLineOfStart = Integer.parseInt(param.getString("timeoutLineOfStart"));
			int timeoutLineOfEnd = Integer.parseInt(param.getString("timeoutLineOfEnd"));
			ApacheConfUtil.updateDirective(apacheHome, confFile, "Timeout", param.getString("timeout"), timeoutLineOfStart, timeoutLineOfEnd);
			int keepAliveLineOfStart = Integer.parseInt(param.getString("keepAliveLineOfStart"));
			int keepAliveLineOfEnd = Integer.parseInt(param.getString("keepAliveLineOfEnd"));
			ApacheConfUtil.updateDirective(apacheHome, confFile, "KeepAlive", param.getString("keepAlive"), keepAliveLineOfStart, keepAliveLineOfEnd);
			int maxKeepAliveRequestsLineOfStart = Integer.parseInt(param.getString("maxKeepAliveRequestsLineOfStart"));
			int maxKeepAliveRequestsLineOfEnd = Integer.parseInt(param.getString("maxKeepAliveRequestsLineOfEnd"));
			ApacheConfUtil.updateDirective(apacheHome, confFile, "MaxKeepAliveRequests", param.getString("maxKeepAliveRequests"), maxKeepAliveRequestsLineOfStart,
					maxKeepAliveRequestsLineOfEnd);
			int keepAliveTimeoutLineOfStart = Integer.parseInt(param.getString("keepAliveTimeoutLineOfStart"));
			int keepAliveTimeoutLineOfEnd = Integer.parseInt(param.getString("keepAliveTimeoutLineOfEnd"));
			ApacheConfUtil.updateDirective(apacheHome, confFile, "KeepAliveTimeout", param.getString("keepAliveTimeout"), keepAliveTimeoutLineOfStart, keepAliveTimeoutLineOfEnd);

			ApacheConfUtil.updateDirectiveInEnclosure(apacheHome, confFile, "IfModule", "reqtimeout_module", "RequestReadTimeout", param.getString("requestReadTimeout"), true);
			String mainMessage = ApacheConfUtil.testConfiguration(param, apacheHome);
			if (!"".equals(mainMessage) && !mainMessage.contains("Syntax OK")) {
				result.putString("failMessage", mainMessage);
				FileUtil.copyFile(new File(apacheHome + backupFile), confFile);
			} else {
				FileBackupUtil.createBackupFile("/conf/extra/httpd-default.conf", "history", apacheHome);
			}
			// The fresh timestamp is returned even after a rollback, because restoring the backup
			// also changes the file's timestamp.
			result.putLong("httpdDefaultLastModified", new File(filePath).lastModified());
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			result.putString("failMessage", "Fail to update a file[httpd-default.conf]");
		}
		return result;
	}

	/**
	 * Updates the MPM enclosure for the configured type. MPM_WINNT writes only ThreadsPerChild;
	 * every other type writes six common directives; event adds MaxRequestWorkers and
	 * MaxConnectionsPerChild, worker adds MaxClients and MaxRequestsPerChild.
	 */
	@RequestHandler("/apacheServer/updateServerTab/httpdMpm")
	public MessageMap updateServerTabHttpdMpm(MessageMap param) {
		MessageMap result = new MessageMap();
		String apacheHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		String filePath = getConcatPath(apacheHome, "/conf/extra/httpd-mpm.conf");
		long lastModified = param.getLong("lastModified");
		if (new File(filePath).lastModified() != lastModified) {
			result.putBoolean("modified", true);
			return result;
		} else {
			result.putBoolean("modified", false);
		}
		argo.agent.apacheconfparser.parser.File confFile = getApacheConfFile(filePath);
		String mpmType = ArgoServerUtil.getEnvInfo(param.getString("serverName"), apacheHome).getMpmType();
		String moduleName = "mpm_event_module";
		if ("MPM_WORKER".equals(mpmType)) {
			moduleName = "mpm_worker_module";
		} else if("MPM_WINNT".equals(mpmType)){
			moduleName = "mpm_winnt_module";
		} 
		try {
			// Backed up before the first update so the whole set of directive edits can be rolled
			// back at once.
			String backupFile = FileBackupUtil.createBackupFile("/conf/extra/httpd-mpm.conf", "history", apacheHome);
			if(!"MPM_WINNT".equals(mpmType)){
				ApacheConfUtil.updateDirectiveInEnclosure(apacheHome, confFile, "IfModule", moduleName, "StartServers", param.getString("startServers"), false);
				ApacheConfUtil.updateDirectiveInEnclosure(apacheHome, confFile, "IfModule", moduleName, "ServerLimit", param.getString("serverLimit"), false);
				ApacheConfUtil.updateDirectiveInEnclosure(apacheHome, confFile, "IfModule", moduleName, "ThreadLimit", param.getString("threadLimit"), false);
				ApacheConfUtil.updateDirectiveInEnclosure(apacheHome, confFile, "IfModule", moduleName, "MinSpareThreads", param.getString("minSpareThreads"), false);
				ApacheConfUtil.updateDirectiveInEnclosure(apacheHome, confFile, "IfModule", moduleName, "MaxSpareThreads", param.getString("maxSpareThreads"), false);
				ApacheConfUtil.updateDirectiveInEnclosure(apacheHome, confFile, "IfModule", moduleName, "ThreadsPerChild", param.getString("threadsPerChild"), false);
			}
			if ("MPM_EVENT".equals(mpmType)) {
				ApacheConfUtil.updateDirectiveInEnclosure(apacheHome, confFile, "IfModule", moduleName, "MaxRequestWorkers", param.getString("maxRequestWorkers"), false);
				ApacheConfUtil
						.updateDirectiveInEnclosure(apacheHome, confFile, "IfModule", moduleName, "MaxConnectionsPerChild", param.getString("maxConnectionsPerChild"), false);
			} else if ("MPM_WORKER".equals(mpmType)) {
				ApacheConfUtil.updateDirectiveInEnclosure(apacheHome, confFile, "IfModule", moduleName, "MaxClients", param.getString("maxClients"), false);
				ApacheConfUtil.updateDirectiveInEnclosure(apacheHome, confFile, "IfModule", moduleName, "MaxRequestsPerChild", param.getString("maxRequestsPerChild"), false);
			} else if ("MPM_WINNT".equals(mpmType)) {
				ApacheConfUtil.updateDirectiveInEnclosure(apacheHome, confFile, "IfModule", moduleName, "ThreadsPerChild", param.getString("threadsPerChild"), false);
			}
			String mainMessage = ApacheConfUtil.testConfiguration(param, apacheHome);
			if (!"".equals(mainMessage) && !mainMessage.contains("Syntax OK")) {
				result.putString("failMessage", mainMessage);
				FileUtil.copyFile(new File(apacheHome + backupFile), confFile);
			} else {
				FileBackupUtil.createBackupFile("/conf/extra/httpd-mpm.conf", "history", apacheHome);
			}
			result.putLong("httpdMpmLastModified", new File(filePath).lastModified());
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			result.putString("failMessage", "Fail to update a file[httpd-mpm.conf]");
		}
		return result;
	}

	/**
	 * Wraps a path in the configuration parser's own File type, which is the type the
	 * ApacheConfUtil update calls and the restore copies take.
	 */
	private argo.agent.apacheconfparser.parser.File getApacheConfFile(String filePath) {
		return new argo.agent.apacheconfparser.parser.File(filePath);
	}

	/**
	 * Collects the connector tab: JkMountFile usage, mod_jk directives, the worker template, all
	 * load balancers and the reverse connection settings. An error in any step stops the rest and
	 * adds failMessage plus failLog.
	 */
	@RequestHandler("/apacheServer/retrieveWasConnectorTab")
	public MessageMap retrieveWasConnectorTab(MessageMap param) {
		MessageMap result = new MessageMap();
		ObjectMapper mapper = new ObjectMapper();
		// NON_NULL keeps null fields out of the Directive JSON that retrieveHttpdJk writes into
		// the reply.
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		String apacheHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		try {
			retrieveUseJkMountFile(result, apacheHome);
			retrieveHttpdJk(result, mapper, apacheHome);
			retrieveWorkerTemplate(result, apacheHome);
			// An empty load balancer value makes retrieveLoadBalanceList return every non-jkstatus
			// entry of worker.list.
			result.putMessageMapList("loadBalanceMapList", retrieveLoadBalanceList(apacheHome, ""));
			retrieveReverseConf(result, param.getString("serverName"), apacheHome);
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			result.putString("failMessage", "Fail to read a file[httpd-jk.conf, workers.template, uriworkermap.properties, env.sh]");
			result.putString("failLog", e.getMessage());
		}
		return result;
	}

	/**
	 * Sets "useJkMountFile" true when any VirtualHost enclosure holds a JkMountFile directive; the
	 * flag also ends the outer loop once found.
	 */
	private void retrieveUseJkMountFile(MessageMap result, String apacheHome) throws Exception {
		EnclosureParser parser = ApacheConfUtil.getEnclosureParser(apacheHome);
		Enclosure[] virtualHostEnclosures = parser.getEnclosure("VirtualHost", true);
		boolean useJkMountFile = false;

		for (Enclosure virtualHostEnclosure : virtualHostEnclosures) {
			for (Directive directive : virtualHostEnclosure.getDirectives()) {
				if (directive.getType().equals("JkMountFile")) {
					useJkMountFile = true;
					break;
				}
			}

			if (useJkMountFile) {
				break;
			}
		}

		result.putBoolean("useJkMountFile", useJkMountFile);
	}

	/**
	 * Returns the load balancer whose name equals "loadBalanceValue" under "loadBalanceMap", plus
	 * every virtual host id. An unknown name gives no "loadBalanceMap" key.
	 */
	@RequestHandler("/apacheServer/retrieveLoadBalance")
	public MessageMap retrieveLoadBalanceDetail(MessageMap param) {
		MessageMap result = new MessageMap();
		String apacheHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		try {
			List<MessageMap> loadBalanceList = retrieveLoadBalanceList(apacheHome, param.getString("loadBalanceValue"));
			for (MessageMap loadBalanceDetail : loadBalanceList) {
				if (param.getString("loadBalanceValue").equals(loadBalanceDetail.getString("loadBalanceValue"))) {
					result.putMessageMap("loadBalanceMap", loadBalanceDetail);
					break;
				}
			}
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			result.putString("failMessage", "Fail to read a file[workers.template, uriworkermap.properties, env.sh]");
			result.putString("failLog", e.getMessage());
		}

		// Added outside the try, so the host id list is returned even when reading the load
		// balancers failed.
		result.putStringList("vhostIdList", retrieveVhostIdList(apacheHome));

		return result;
	}

	/**
	 * Copies the worker.template settings from workers.properties into the reply; a key missing
	 * from the file gives a null value.
	 */
	private void retrieveWorkerTemplate(MessageMap result, String apacheHome) throws Exception {
		String workersPropertiesFilePath = getConcatPath(apacheHome, "/conf/extra/workers.properties");
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		try {
			Properties props = new Properties();
			fis = new FileInputStream(workersPropertiesFilePath);
			bis = new BufferedInputStream(fis);
			props.load(bis);
			result.putString("type", props.getProperty("worker.template.type"));
			result.putString("lbfactor", props.getProperty("worker.template.lbfactor"));
			result.putString("socketTimeout", props.getProperty("worker.template.socket_timeout"));
			result.putString("socketConnectTimeout", props.getProperty("worker.template.socket_connect_timeout"));
			result.putString("socketKeepalive", props.getProperty("worker.template.socket_keepalive"));
			result.putString("connectTimeout", props.getProperty("worker.template.connect_timeout"));
			result.putString("connectionPoolSize", props.getProperty("worker.template.connection_pool_size"));
			result.putString("connectionPoolMinsize", props.getProperty("worker.template.connection_pool_minsize"));
			result.putString("connectionPoolTimeout", props.getProperty("worker.template.connection_pool_timeout"));
		} finally {
			FileUtil.close(bis);
			FileUtil.close(fis);
		}

	}

	/**
	 * Builds one map per worker.list entry, skipping "jkstatus", with its settings, member
	 * workers, virtual host and mapped URI patterns. loadBalanceValue does not select which
	 * entries are listed; callers filter the result.
	 */
	private List<MessageMap> retrieveLoadBalanceList(String apacheHome, String loadBalanceValue) throws Exception {
		String workersPropertiesFilePath = getConcatPath(apacheHome, "/conf/extra/workers.properties");
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		BufferedReader reader = null;
		FileReader fileReader = null;
		try {

			Properties props = new Properties();
			fis = new FileInputStream(workersPropertiesFilePath);
			bis = new BufferedInputStream(fis);
			props.load(bis);
			// worker.list is split on commas; a file without worker.list makes getProperty return
			// null and the split throw.
			String[] workerList = props.getProperty("worker.list").split(",");
			List<MessageMap> loadBalanceMapList = new ArrayList<MessageMap>();
			boolean go = true;
			boolean loop = true;
			for (String worker : workerList) {
				if (loadBalanceValue.length() == 0 && !"jkstatus".equals(worker.trim())) {
					go = true;
				} else if (!"jkstatus".equals(worker.trim())) {
					worker = worker.trim();
					go = true;
				} else {
					go = false;
				}
				if (go) {
					MessageMap loadBalanceMap = new MessageMap();
					loadBalanceMap.putString("loadBalanceValue", worker);
					loadBalanceMap.putString("stickySession", props.getProperty("worker." + worker + ".sticky_session"));
					loadBalanceMap.putString("sessionCookie", props.getProperty("worker." + worker + ".session_cookie"));
					if (props.containsKey("worker." + worker + ".method")) {
						loadBalanceMap.putString("method", props.getProperty("worker." + worker + ".method"));
					}
					List<MessageMap> workerListMap = new ArrayList<MessageMap>();
					// Defaults to "" so a load balancer without members gives a single empty
					// token, which the check below skips, leaving workerList empty.
					String[] balanceWorkers = props.getProperty("worker." + worker + ".balance_workers", "").split(",");
					for (String balanceWorker : balanceWorkers) {
						if (!"".equals(balanceWorker)) {
							MessageMap workerMap = new MessageMap();
							// Member names are trimmed before their keys are built, so "a, b"
							// reads the properties of "a" and "b".
							workerMap.putString("jvmRoute", balanceWorker.trim());
							workerMap.putString("host", props.getProperty("worker." + balanceWorker.trim() + ".host"));
							workerMap.putString("port", props.getProperty("worker." + balanceWorker.trim() + ".port"));
							workerMap.putString("lbfactor", props.getProperty("worker." + balanceWorker.trim() + ".lbfactor", ""));
							workerMap.putString("redirect", props.getProperty("worker." + balanceWorker.trim() + ".redirect", ""));
							workerListMap.add(workerMap);
						}
					}
					loadBalanceMap.putMessageMapList("workerList", workerListMap);
					List<String> patternList = new ArrayList<String>();
					String useJkStatus = "N";
					// findVhostId picks the uriworkermap file that maps to this load balancer,
					// falling back to "vhost_default"; the file is then opened, so a missing file
					// throws FileNotFoundException.
					String vhostId = findVhostId(worker, apacheHome);
					fileReader = new FileReader(new File(getConcatPath(apacheHome, "/conf/extra/uriworkermap/uriworkermap_" + vhostId + ".properties")));
					reader = new BufferedReader(fileReader);
					String line = reader.readLine();
					while (line != null) {
						String s = line.trim();
						if (s.length() >= 1 && s.charAt(0) != '#') {
							String[] strs = s.split("=");
							if (strs.length == 2) {
								String key = strs[0].trim();
								String value = strs[1].trim();
								if (worker.equals(value)) {
									patternList.add(key);
								} else if ("jkstatus".equals(value)) {
									useJkStatus = "Y";
								}
							}
						}
						line = reader.readLine();
					}
					// Each load balancer opens its own reader, so it is closed here inside the
					// loop; the finally block covers the last reader if an exception interrupts.
					FileUtil.close(reader);
					loadBalanceMap.putStringList("uriPattern", patternList);
					loadBalanceMap.putString("useJkStatus", useJkStatus);
					loadBalanceMap.putString("vhostId", vhostId);
					loadBalanceMapList.add(loadBalanceMap);
					if (!loop) {
						break;
					}
				}
			}
			return loadBalanceMapList;
		} finally {
			FileUtil.close(fis);
			FileUtil.close(bis);
			FileUtil.close(fileReader);
			FileUtil.close(reader);
		}
	}

	/**
	 * Writes the JkWorkersFile, JkLogStampFormat and JkLogLevel directives of the mod_jk.c
	 * enclosure as JSON, then finds the Location block whose JkMount targets "jkstatus" and
	 * reports its URL, start line and Require directive.
	 */
	private void retrieveHttpdJk(MessageMap result, ObjectMapper mapper, String apacheHome) throws Exception {
		EnclosureParser encParser = ApacheConfUtil.getEnclosureParser(apacheHome);

		// IfModule mod_jk.c
		Enclosure[] ifModuleEnclosures = encParser.getEnclosure("IfModule", false);
		Enclosure modJkCEnclosure = null;
		for (Enclosure enclosure : ifModuleEnclosures) {
			if ("mod_jk.c".equals(enclosure.getValue())) {
				modJkCEnclosure = enclosure;
				break;
			}
		}

		Directive modJkCDirectives[] = modJkCEnclosure.getDirectives();
		for (Directive modJkCDirective : modJkCDirectives) {
			if ("JkWorkersFile".equals(modJkCDirective.getType())) {
				result.putString("jkWorkersFile", mapper.writeValueAsString(modJkCDirective));
			} else if ("JkLogStampFormat".equals(modJkCDirective.getType())) {
				result.putString("jkLogStampFormat", mapper.writeValueAsString(modJkCDirective));
			} else if ("JkLogLevel".equals(modJkCDirective.getType())) {
				result.putString("jkLogLevel", mapper.writeValueAsString(modJkCDirective));
			}
		}

		// Location /xxx
		Enclosure[] locationEnclosures = encParser.getEnclosure("Location", false);
		String url = "";
		boolean useJkStatus = false;
		int jkStatusStartLine = 0;
		Enclosure jkStatusEnclosure = null;
		// The break leaves only the inner loop, so when several Location blocks mount jkstatus the
		// last one scanned is kept.
		for (Enclosure enclosure : locationEnclosures) {
			Directive[] directives = enclosure.getDirectives();
			for (Directive directive : directives) {
				if ("JkMount".equals(directive.getType()) && "jkstatus".equals(directive.getValues().get(0))) {
					url = enclosure.getValue();
					jkStatusEnclosure = enclosure;
					jkStatusStartLine = jkStatusEnclosure.getLineOfStart();
					useJkStatus = true;
					break;
				}
			}
		}
		result.putBoolean("useJkStatus", useJkStatus);
		result.putInt("jkStatusStartLine", jkStatusStartLine);
		result.putString("url", url);
		if (url.length() > 0) {
			Directive[] jkStatusDirectives = jkStatusEnclosure.getDirectives();
			for (Directive jkStatusDirective : jkStatusDirectives) {
				// The Require directive is compared case-insensitively and only one with values is
				// serialized; the last such match is the one kept.
				if ("Require".equalsIgnoreCase(jkStatusDirective.getType()) && jkStatusDirective.getValues().size() > 0) {
					result.putString("require", mapper.writeValueAsString(jkStatusDirective));
				}
			}
		}
	}
	
	/**
	 * Counts how often each worker name appears in the balance_workers of load balancers not named
	 * in lbNames. Example: excluding lb1, with lb1 members "a,b" and lb2 members "b,c", gives
	 * {b=1, c=1}; callers keep any worker found here.
	 */
	private Map<String, Integer> countWorkerUsed(List<String> lbNames, PropertiesConfiguration config) {
		Map<String, Integer> result = new HashMap<String, Integer>();
		List<String> keystrs = new ArrayList<String>();
		for (String lbName : lbNames) {
			keystrs.add("worker." + lbName);
		}
		Iterator<String> keys = config.getKeys();
		while (keys.hasNext()) {
			String key = keys.next();
			boolean notContain = true;
			for (String keystr : keystrs) {
				if (key.startsWith(keystr)) {
					notContain = false;
					break;
				}
			}
			if (key.startsWith("worker.") && key.endsWith("balance_workers") && notContain) {
				// getStringArray splits the value on the configuration's list delimiter, which is
				// a comma by default, and each name is trimmed before counting.
				String[] workers = config.getStringArray(key);
				for (String worker : workers) {
					String workerName = worker.trim();
					if (result.containsKey(workerName)) {
						result.put(workerName, result.get(workerName) + 1);
					} else {
						result.put(workerName, 1);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Creates or modifies one load balancer: writes its member workers into workers.properties,
	 * reorders and saves that file, then rewrites its URI patterns in the virtual host's
	 * uriworkermap file. The jkstatus mapping for that file is set or cleared at the end.
	 */
	@RequestHandler("/apacheServer/updateWasConnectorTabLoadBalancer")
	public MessageMap updateWasConnectorTabLoadBalancer(MessageMap param) {
		MessageMap result = new MessageMap();
		try {
			String apacheHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();

			String name = param.getString("name");
			String mode = param.getString("mode");
			String vhostId = param.getString("vhostId");
			String oldVhostId = param.getString("oldVhostId");
			
			// When velaEnabled is "true" the authorized-keys file is rewritten instead of taking
			// the workers.properties backup.
			if(!"true".equals(param.getString("velaEnabled"))){
				FileBackupUtil.createBackupFile("/conf/extra/workers.properties", "/history", apacheHome);
			} else {
				updateAuthorizedKeys(param, apacheHome);
			}
			String workersPropertiesFilePath = getConcatPath(apacheHome, "/conf/extra/workers.properties");
 
			PropertiesConfiguration config = new PropertiesConfiguration(workersPropertiesFilePath);
			
			List<String> lbNames = new ArrayList<String>();
			lbNames.add(name);
			// Workers also used by another load balancer are found before any change, so a member
			// deleted here keeps its properties when it is still shared.
			Map<String, Integer> otherLbWorkerCount = countWorkerUsed(lbNames, config);
			
			String jvmRoute = "";
			StringBuilder balance_workers = new StringBuilder();
			List<MessageMap> workerList = param.getMessageMapList("workerList");
			int workerCount = 0;
			for (MessageMap worker : workerList) {
				jvmRoute = worker.getString("jvmRoute");
				// A deleted member is dropped from balance_workers; its reference, host, port,
				// redirect and lbfactor are cleared only when no other load balancer uses it.
				if ("delete".equals(worker.getString("workerMode"))) {
					if (!otherLbWorkerCount.containsKey(jvmRoute)) {
						config.clearProperty("worker." + jvmRoute + ".reference");
						config.clearProperty("worker." + jvmRoute + ".host");
						config.clearProperty("worker." + jvmRoute + ".port");
						config.clearProperty("worker." + jvmRoute + ".redirect");
						config.clearProperty("worker." + jvmRoute + ".lbfactor");
					}
					continue;
				}

				config.setProperty("worker." + jvmRoute + ".reference", "worker.template");
				config.setProperty("worker." + jvmRoute + ".host", worker.getString("host"));
				config.setProperty("worker." + jvmRoute + ".port", worker.getString("port"));
				// An empty or missing redirect or lbfactor clears the property, so editing a
				// member can remove a setting as well as change it.
				if ((worker.getString("redirect") != null) && worker.getString("redirect").length() > 0) {
					config.setProperty("worker." + jvmRoute + ".redirect", worker.getString("redirect"));
				} else {
					config.clearProperty("worker." + jvmRoute + ".redirect");
				}
				if ((worker.getString("lbfactor") != null) && (worker.getString("lbfactor").length() > 0)) {
					config.setProperty("worker." + jvmRoute + ".lbfactor", worker.getString("lbfactor"));
				} else {
					config.clearProperty("worker." + jvmRoute + ".lbfactor");
				}
				balance_workers.append(jvmRoute + ",");
				workerCount++;
			}
			
			
			// Create mode appends the new name to worker.list, e.g. "jkstatus,lb1" plus lb2 gives
			// "jkstatus,lb1,lb2".
			if ("create".equals(mode)) {
				String[] workerListProperty = config.getStringArray("worker.list");
				StringBuilder workers = new StringBuilder();
				for (String worker : workerListProperty) {
					workers.append(worker + ",");
				}
				workers.append(name);
				config.setProperty("worker.list", workers.toString());

			}
			// The trailing comma is cut off and lb_retries is set to the number of kept members,
			// e.g. kept a and b with c deleted give "a,b" and lb_retries 2; with no members left
			// the type, members and retries are cleared.
			if (balance_workers.length() > 0) {
				config.setProperty("worker." + name + ".balance_workers", balance_workers.toString().substring(0, balance_workers.length() - 1));
				config.setProperty("worker." + name + ".type", "lb");
				config.setProperty("worker." + name + ".lb_retries", workerCount);
			} else {
				config.clearProperty("worker." + name + ".balance_workers");
				config.clearProperty("worker." + name + ".type");
				config.clearProperty("worker." + name + ".lb_retries");
			}
			if (param.containsKey("stickySession")) {
				config.setProperty("worker." + name + ".sticky_session", param.getString("stickySession"));
			}

			// An empty session cookie clears the property instead of writing an empty value.
			if (param.containsKey("sessionCookie") && !"".equals(param.getString("sessionCookie"))) {
				config.setProperty("worker." + name + ".session_cookie", param.getString("sessionCookie"));
			} else {
				config.clearProperty("worker." + name + ".session_cookie");
			}
			if (param.containsKey("method")) {
				config.setProperty("worker." + name + ".method", param.getString("method"));
			}

			// Saved through orderProperties so sections stay grouped; the explicit path is needed
			// because the ordered copy has no file of its own.
			orderProperties(config).save(apacheHome + "/conf/extra/workers.properties");
			FileBackupUtil.createBackupFile("/conf/extra/workers.properties", "/history", apacheHome);

			String uriWokerMapFilePath = "/conf/extra/uriworkermap/uriworkermap_" + vhostId + ".properties";

			PropertiesConfiguration urimapFile = null;

			// Create mode only adds patterns; modify mode first removes this load balancer's old
			// patterns, from the previous virtual host's file when the host changed.
			if ("create".equals(mode)) {
				urimapFile = new PropertiesConfiguration(apacheHome + uriWokerMapFilePath);

				for (String uriPattern : param.getStringList("uriPatterns")) {
					urimapFile.setProperty(uriPattern, name);
				}
			} else {
				FileBackupUtil.createBackupFile(uriWokerMapFilePath, "/history", apacheHome);
				if (vhostId.equals(oldVhostId)) {
					// A failed clear returns at once; workers.properties has already been saved by
					// then, and only the URI map stays unchanged.
					if (!clearUriworkermap(name, vhostId, apacheHome)) {
						result.putString("failMessage", "Fail to update Load Balancer Info.");
						return result;
					}
				} else {
					String oldPath = "/conf/extra/uriworkermap/uriworkermap_" + oldVhostId + ".properties";
					FileBackupUtil.createBackupFile(oldPath, "/history", apacheHome);
					if (!clearUriworkermap(name, oldVhostId, apacheHome)) {
						result.putString("failMessage", "Fail to update Load Balancer Info.");
						return result;
					}
					FileBackupUtil.createBackupFile(oldPath, "/history", apacheHome);
				}

				urimapFile = new PropertiesConfiguration(apacheHome + uriWokerMapFilePath);

				for (String uriPattern : param.getStringList("uriPatterns")) {
					urimapFile.setProperty(uriPattern, name);
				}
			}

			// Location for /jkstatus
			EnclosureParser encParser = ApacheConfUtil.getEnclosureParser(apacheHome);
			Enclosure[] locationEnclosures = encParser.getEnclosure("Location", false);
			String url = "";
			for (Enclosure enclosure : locationEnclosures) {
				Directive[] directives = enclosure.getDirectives();
				for (Directive directive : directives) {
					if ("JkMount".equals(directive.getType()) && "jkstatus".equals(directive.getValues().get(0))) {
						url = enclosure.getValue();
						break;
					}
				}
			}
			if ("Y".equals(param.getString("jkStatus"))) {
				urimapFile.setProperty(url, "jkstatus");
			} else {
				urimapFile.clearProperty(url);
			}
			// Saved to the file it was loaded from, then backed up so the history holds the new
			// mapping.
			urimapFile.save();
			FileBackupUtil.createBackupFile(uriWokerMapFilePath, "/history", apacheHome);
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			result.putString("failMessage", e.getMessage());
		}
		return result;
	}

	/**
	 * Sets the worker.template properties in memory and builds line edits for httpd-jk.conf: the
	 * mod_jk log directives and the jkstatus Location block. Both files are backed up, written,
	 * tested and restored together on failure. Exceptions propagate to the caller.
	 */
	@RequestHandler("/apacheServer/updateWasConnectorTabWorkerTemplate")
	public MessageMap updateWasConnectorTabWorkerTemplate(MessageMap param) throws Exception {
		String apacheHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();

		String workersPropertiesFilePath = getConcatPath(apacheHome, "/conf/extra/workers.properties");

		PropertiesConfiguration config = new PropertiesConfiguration(workersPropertiesFilePath);

		config.setProperty("worker.template.type", param.getString("type"));
		config.setProperty("worker.template.lbfactor", param.getString("lbfactor"));
		config.setProperty("worker.template.socket_timeout", param.getString("socketTimeout"));
		config.setProperty("worker.template.socket_connect_timeout", param.getString("socketConnectTimeout"));
		config.setProperty("worker.template.socket_keepalive", param.getString("socketKeepalive"));
		config.setProperty("worker.template.connect_timeout", param.getString("connectTimeout"));
		config.setProperty("worker.template.connection_pool_size", param.getString("connectionPoolSize"));
		config.setProperty("worker.template.connection_pool_minsize", param.getString("connectionPoolMinsize"));
		config.setProperty("worker.template.connection_pool_timeout", param.getString("connectionPoolTimeout"));

		ObjectMapper mapper = new ObjectMapper();

		MessageMap result = new MessageMap();

		EnclosureParser encParser = ApacheConfUtil.getEnclosureParser(apacheHome);

		Enclosure[] ifModuleEnclosures = encParser.getEnclosure("IfModule", false);
		Enclosure modjkEnc = null;
		for (Enclosure enclosure : ifModuleEnclosures) {
			if ("mod_jk.c".equals(enclosure.getValue())) {
				modjkEnc = enclosure;
				break;
			}
		}
		Enclosure[] locationEnclosures = encParser.getEnclosure("Location", false);
		Enclosure jkstatusEnc = null;
		for (Enclosure enclosure : locationEnclosures) {
			Directive[] directives = enclosure.getDirectives();
			for (Directive directive : directives) {
				if ("JkMount".equals(directive.getType()) && "jkstatus".equals(directive.getValues().get(0))) {
					jkstatusEnc = enclosure;
					break;
				}
			}
		}
		List<FileLine> fileLines = new ArrayList<FileLine>();
		// The client sends Directive JSON in the same shape retrieveHttpdJk produced, and the
		// Directive's toString supplies the text written to the file.
		Directive jkLogLevel = mapper.readValue(param.getString("jkLogLevel"), Directive.class);
		Directive jkLogStampFormat = mapper.readValue(param.getString("jkLogStampFormat"), Directive.class);
		if (modjkEnc != null) {
			Directive[] modJkCDirectives = modjkEnc.getDirectives();
			// JkLogLevel and JkLogStampFormat
			boolean jkLogLevelExist = false;
			boolean jkLogStampFormatExist = false;
			for (Directive dir : modJkCDirectives) {
				if ("JkLogLevel".equals(dir.getType())) {
					addFileLine(fileLines, dir.getConfigurationLine().getLineOfStart(), dir.getConfigurationLine().getLineOfEnd(), FileLine.Mode.UPDATE, new String[] { jkLogLevel.toString() });
					jkLogLevelExist = true;
				} else if ("JkLogStampFormat".equals(dir.getType())) {
					addFileLine(fileLines, dir.getConfigurationLine().getLineOfStart(), dir.getConfigurationLine().getLineOfEnd(), FileLine.Mode.UPDATE,
							new String[] { jkLogStampFormat.toString() });
					jkLogStampFormatExist = true;
				}
			}

			// A missing log directive is inserted just after the mod_jk.c opening line with four
			// spaces of indent.
			if (!jkLogLevelExist) {
				addFileLine(fileLines, modjkEnc.getLineOfStart() + 1, 0, FileLine.Mode.CREATE, new String[] { "    " + jkLogLevel.toString() });
			}
			if (!jkLogStampFormatExist) {
				addFileLine(fileLines, modjkEnc.getLineOfStart() + 1, 0, FileLine.Mode.CREATE, new String[] { "    " + jkLogStampFormat.toString() });
			}
		}

		// use jkstatus
		if (param.getBoolean("useJkStatus")) {
			Directive require = mapper.readValue(param.getString("require"), Directive.class);
			String url = param.getString("url");
			if (jkstatusEnc != null) {
				// The opening tag line is replaced so a changed URL takes effect without touching
				// the JkMount line inside the block.
				addFileLine(fileLines, jkstatusEnc.getLineOfStart(), jkstatusEnc.getLineOfStart(), FileLine.Mode.UPDATE, new String[] { "<Location " + url + ">" });

				Directive requireDirective = null;
				for (Directive directive : jkstatusEnc.getDirectives()) {
					if ("Require".equals(directive.getType())) {
						requireDirective = directive;
						break;
					}
				}

				if (requireDirective != null) {
					addFileLine(fileLines, requireDirective.getConfigurationLine().getLineOfStart(), requireDirective.getConfigurationLine().getLineOfEnd(), FileLine.Mode.UPDATE,
							new String[] { require.toString() });
				} else {
					addFileLine(fileLines, jkstatusEnc.getLineOfStart() + 1, 0, FileLine.Mode.CREATE, new String[] { require.toString() });
				}

			} else {
				// With no jkstatus block yet, a complete Location block is created two lines after
				// the mod_jk.c enclosure ends; this branch needs that enclosure to exist.
				addFileLine(fileLines, modjkEnc.getLineOfEnd() + 2, modjkEnc.getLineOfEnd() + 2, FileLine.Mode.CREATE, new String[] { "<Location " + url + ">", "    JkMount jkstatus",
						"    " + require.toString(), "</Location>\n" });
			}
		} else {
			if (jkstatusEnc != null) {
				// Turning jkstatus off deletes the whole block from its start line to its end
				// line.
				addFileLine(fileLines, jkstatusEnc.getLineOfStart(), jkstatusEnc.getLineOfEnd(), FileLine.Mode.DELETE, new String[] {});
			}
		}

		String subPath = "/conf/extra/httpd-jk.conf";

		argo.agent.apacheconfparser.parser.File file = new argo.agent.apacheconfparser.parser.File(apacheHome + subPath);
		// conf/extra/httpd-jk.conf backup
		String backupFile = FileBackupUtil.createBackupFile(subPath, "/history", apacheHome);
		String workersBackupFile = FileBackupUtil.createBackupFile("/conf/extra/workers.properties", "/history", apacheHome);
		ApacheConfUtil.updateConfigFile(file, fileLines);
		// The template properties are saved only after the httpd-jk.conf edits have been applied.
		config.save();

		String mainMessage = ApacheConfUtil.testConfiguration(param, apacheHome);
		if (!"".equals(mainMessage) && !mainMessage.contains("Syntax OK")) {
			result.putString("failMessage", mainMessage);
			FileUtil.copyFile(new File(apacheHome + backupFile), file);
			FileUtil.copyFile((new File(apacheHome + workersBackupFile)), new argo.agent.apacheconfparser.parser.File(apacheHome + "/conf/extra/workers.properties"));
		} else {
			FileBackupUtil.createBackupFile(subPath, "/history", apacheHome);
			FileBackupUtil.createBackupFile("/conf/extra/workers.properties", "/history", apacheHome);
		}
		return result;
	}

	/**
	 * Packs one edit for ApacheConfUtil.updateConfigFile; for CREATE edits the callers pass 0 as
	 * the end line.
	 */
	private void addFileLine(List<FileLine> fileLines, int startLine, int endLine, FileLine.Mode mode, String[] lines) {
		FileLine line = new FileLine();
		line.setStartLine(startLine);
		line.setEndLine(endLine);
		line.setMode(mode);
		line.setLines(lines);
		fileLines.add(line);
	}

	/**
	 * Runs the print-env script in the home and parses its stdout as KEY=VALUE lines. Each line
	 * splits at its first '=' and only the value is trimmed, e.g. "VELA_PORT= 9000" gives "9000".
	 * Lines without '=' are skipped, and a non-zero exit throws.
	 */
	private Map<String, String> retrieveVelaEnv(String apacheHome) throws Exception{
		CommandExecutor commandExecutor = new CommandExecutor(apacheHome);
		int exitValue = commandExecutor.execute("/vela/bin/print-env-vela", null,null, true);
		Map<String, String> envMap = new HashMap<String, String>();
		if(exitValue == 0){
			String[] list = commandExecutor.getOut().toString().split("\n");
			for(String var : list){
				int split = var.indexOf("=");
				if(split >= 0){
					String key = var.substring(0,split);
					String value = var.substring(split+1, var.length()).trim();
					envMap.put(key, value);
				}
			}
		}else{
			LOGGER.error("Fail to execute print-env-vela shell.");
			throw new RuntimeAgentException("Fail to execute print-env-vela shell.");
		}
		return envMap;
	}
	

	/**
	 * Reports velaEnabled from the env info and the three port settings from the script output; a
	 * key the script did not print is put as null.
	 */
	private void retrieveReverseConf(MessageMap result, String id, String apacheHome) throws Exception{
		Map<String,String> envMap = retrieveVelaEnv(apacheHome);
		result.putString("velaEnabled"	, ArgoServerUtil.getEnvInfo(id, apacheHome).getVelaEnabled());
		result.putString("velaPort"		,envMap.get("VELA_PORT"));
		result.putString("velaMappingStartPort",envMap.get("VELA_MAPPING_START_PORT"));
		result.putString("velaMappingEndPort",envMap.get("VELA_MAPPING_END_PORT"));
	}


	/**
	 * Writes VELA_ENABLED into the env script and, only when it is "true", the three port settings
	 * into vela/bin/env-vela. Failures are logged and rethrown, so the caller sees the exception
	 * rather than a failMessage.
	 */
	@RequestHandler("/apacheServer/updateReverseConf")
	public MessageMap updateReverseConf(MessageMap param) throws Exception{
		String apacheHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		//VELA_ENABLED,VELA_PORT,VELA_MAPPING_START_PORT,VELA_MAPPING_END_PORT
		MessageMap result = new MessageMap();
		try {
			String velaEnabled = param.getString("velaEnabled");
			Map<String,String> env = new HashMap<String,String>();
			env.put("VELA_ENABLED",velaEnabled);
			updateEnvShell(env, apacheHome, "env");
			if("true".equals(velaEnabled)){
				Map<String,String> velaEnv = new HashMap<String,String>();
				velaEnv.put("VELA_PORT",param.getString("velaPort"));
				velaEnv.put("VELA_MAPPING_START_PORT",param.getString("velaMappingStartPort"));
				velaEnv.put("VELA_MAPPING_END_PORT",param.getString("velaMappingEndPort"));
				
				updateEnvShell(velaEnv, apacheHome, "vela/bin/env-vela");
			}
			
		} catch(Exception e){
			LOGGER.error("Fail to update reverse configuration of web server.",e);
			throw e;
		}
		return result;
	}

	
	
	/**
	 * Rewrites an env script through a temp file, replacing the value of each line that starts
	 * with the OS keyword plus one of the given keys. Backups are taken before and after the swap,
	 * so the history holds both versions.
	 */
	private void updateEnvShell(Map<String, String> env, String apacheHome, String envFileName) throws Exception{
		String extension = "";
		String declare = "set ";
		if (Environment.isWindows()) {
			extension = ".bat";
			declare = "set ";
		} else {
			extension = ".sh";
			declare = "export ";
		}
		BufferedReader br = null;
		BufferedWriter bw = null;
		try {
			String envShellPath = getConcatPath(apacheHome, "/"+envFileName+extension);
			File envShellFile = new File(envShellPath);
			String tmpEnvPath = getConcatPath(apacheHome, "/"+envFileName+extension+"_tmp");
			File tmpEnvFile = new File(tmpEnvPath);
			bw = new BufferedWriter(new FileWriter(tmpEnvFile));
			br = new BufferedReader(new FileReader(envShellFile));
			String line = br.readLine();
			String[] keys = env.keySet().toArray(new String[]{});
			while (line != null) {
				boolean found = false;
				for(String key : keys){
					// startsWith matches the keyword at the line start, so an indented or
					// commented assignment is copied unchanged.
					if (line.startsWith(declare + key)) {
						bw.write(line.substring(0, line.indexOf('=')) + "=" + env.get(key) + "\n");
						found = true;
					}
				}
				
				if(!found) {
					bw.write( line + "\n");
				}
				line = br.readLine();
			}
			FileUtil.close(bw);
			FileUtil.close(br);
			FileBackupUtil.createBackupFile(envFileName + extension, "history", apacheHome);
			// The rename runs only after a successful delete; otherwise the original script stays
			// and the temp file is left beside it.
			if (envShellFile.delete()) {
				tmpEnvFile.renameTo(envShellFile);
			}
			FileBackupUtil.createBackupFile(envFileName + extension, "history", apacheHome);

		} finally {			
			FileUtil.close(bw);
			FileUtil.close(br);
		}
	}
	
	/**
	 * Picks size free ports from the mapping range, skipping every port already written under a
	 * key starting with "worker" and ending with "port". Example: range 10000-10005 with 10001
	 * used and size 2 passes the capacity check (5-1=4) and gives ["10000","10002"].
	 */
	private List<String> generateReversePort(int size, PropertiesConfiguration config, String apacheHome) throws Exception{
		if(size <= 0 ){
			return new ArrayList<String>();
		}
		Map<String,String> env = retrieveVelaEnv(apacheHome);
		// Integer.valueOf throws NumberFormatException when the script did not print a range
		// bound, which the calling handler reports as failMessage.
		Integer startPort = Integer.valueOf(env.get("VELA_MAPPING_START_PORT"));
		Integer endPort = Integer.valueOf(env.get("VELA_MAPPING_END_PORT"));
		
		Iterator<String> iter= config.getKeys();
		Set<Integer> portSet = new HashSet<Integer>();
		while(iter.hasNext()){
			String key = iter.next();
			if(key.startsWith("worker") && key.endsWith("port")){
				portSet.add(config.getInt(key));
			}
		}
		// Capacity is endPort minus startPort minus used ports; a request above it throws with all
		// three figures in the message.
		if(Integer.valueOf(endPort - startPort) - portSet.size() < size){
			throw new RuntimeAgentException("Fail to generate reverse port. [max port size : " + Integer.valueOf(endPort - startPort) +", used port size : "+ portSet.size()+", required port size : "+size+"]");
		}
		List<String> portList = new ArrayList<String>();
		for(Integer port = startPort; port <= endPort ; port++){
			if(!portSet.contains(port)){
				portList.add(port.toString());
			}
			// Stops as soon as enough ports are collected, so the lowest free ports are chosen
			// first.
			if(portList.size()==size){
				break;
			}
		}
		return portList; 
	}
	
	/**
	 * Removes the given workers' connection properties, saves workers.properties, then allocates
	 * portSize free ports and returns them with the server's run user.
	 */
	@RequestHandler("/apacheServer/preprocessForReverse")
	public MessageMap preprocessForReverse(MessageMap param){
		MessageMap result = new MessageMap();
		try {
			String apacheHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
			List<MessageMap> deleteWorkers = param.getMessageMapList("deleteWorkers");
			int portSize = param.getInt("portSize");
			String filePath = "/conf/extra/workers.properties";
			PropertiesConfiguration config = new PropertiesConfiguration(apacheHome + filePath);
			for (MessageMap worker : deleteWorkers) {
				String jvmRoute = worker.getString("jvmRoute");
				config.clearProperty("worker." + jvmRoute + ".reference");
				config.clearProperty("worker." + jvmRoute + ".host");
				config.clearProperty("worker." + jvmRoute + ".port");
				config.clearProperty("worker." + jvmRoute + ".redirect");
			}
			// Backed up before the save so the history keeps the workers being removed.
			FileBackupUtil.createBackupFile(filePath, "/history", apacheHome);
			config.save();
			// Allocation runs on the config after the deletions, so ports of removed workers can
			// be handed out again.
			List<String> portList = generateReversePort(portSize, config,apacheHome);
			result.putStringList("portList", portList);
			EnvInfo envInfo = ArgoServerUtil.getEnvInfo(param.getString("serverName"), apacheHome);
			result.putString("username", envInfo.getRunUser());
		} catch (Exception e) {
			LOGGER.error("Fail to preprocess for reverse connection.",e);
			result.putString("failMessage", "Fail to preprocess for reverse connection.");
		}
		return result;
	}

	/**
	 * Rebuilds the authorized-keys file: drops every line containing the jvmRoute of a deleted
	 * worker and appends the authKey of each worker in "create" mode. The file is backed up before
	 * and after writing.
	 */
	private void updateAuthorizedKeys(MessageMap param, String apacheHome) throws Exception{
		List<MessageMap> createWorkers = param.getMessageMapList("workerList");
		List<MessageMap> deleteWorkers = param.getMessageMapList("deleteWorkers");
		String keyFilePath = "/vela/key/authorized-keys";
		argo.agent.apacheconfparser.parser.File keyFile =  new argo.agent.apacheconfparser.parser.File(apacheHome+keyFilePath);
		StringBuffer fileBuffer = new StringBuffer();
	
		BufferedReader br =  new BufferedReader(new InputStreamReader(new FileInputStream(keyFile), "UTF-8"));
		while (true) {
            String s = br.readLine();
            if (null == s) {
                break;
            }
            boolean found = false;
            for (MessageMap worker : deleteWorkers) {
                String jvmRoute = worker.getString("jvmRoute");
                // A plain substring test, so any line that contains the route name anywhere is
                // removed.
                if(s.contains(jvmRoute)){
                	found = true;
                	break;
                }
            }
            if(!found) {
            	fileBuffer.append(s + NEW_LINE);
            }
        }
		br.close();
		for (MessageMap worker : createWorkers) {
            if ("create".equals(worker.getString("workerMode"))) {
            	String authKey = worker.getString("authKey");
                // The key text is appended as given, without adding a separator.
                fileBuffer.append(authKey);
            }
		}
		FileBackupUtil.createBackupFile(keyFilePath, "/history", apacheHome);
		Utils.writeStringBufferToFile(keyFile, fileBuffer, Charset.forName("UTF-8"));
		FileBackupUtil.createBackupFile(keyFilePath, "/history", apacheHome);
	}
	
	/**
	 * Platform line separator used when copying kept lines of the authorized-keys file.
	 */
	private static final String NEW_LINE = System.getProperty("line.separator");
	/**
	 * Section header that orderProperties places above the first worker key; an existing comment
	 * equal to it is not copied again.
	 */
	private static final String WORKER_COMMENT = "#########################################\n## Worker for LENA Server\n#########################################\n";
	/**
	 * Section header placed above the first load balancer key, handled the same way as the worker
	 * header.
	 */
	private static final String LB_COMMENT = "#########################################\n## Load Balancer\n#########################################\n";
	
	/**
	 * Deletes each named load balancer: clears its URI patterns, removes it from worker.list and
	 * clears its settings and any members no other load balancer uses. Backup paths taken along
	 * the way are returned to the caller.
	 */
	@RequestHandler("/apacheServer/deleteWasConnectorTabLoadBalancer")
	public MessageMap deleteWasConnectorTabLoadBalancer(MessageMap param) throws Exception {
		MessageMap result = new MessageMap();
		String apacheHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		List<MessageMap> loadBalancers = param.getMessageMapList("loadBalancers");
		// Count workers used by load balancers other than the deleted ones.
		List<String> lbNames = new ArrayList<String>();
		for(MessageMap loadBalancer : loadBalancers){
			lbNames.add(loadBalancer.getString("loadBalanceValue"));
		}
		String workersPropertiesFilePath = getConcatPath(apacheHome, "/conf/extra/workers.properties");
		// Counted once before any deletion, excluding every load balancer in the request, so
		// members shared only among the deleted ones are removed.
		Map<String, Integer> otherLbWorkerCount = countWorkerUsed(lbNames, new PropertiesConfiguration(workersPropertiesFilePath));
		
		List<String> workersPropertiesBackupFilePaths = new ArrayList<String>();
		List<String> uriworkermapBackupFilePaths = new ArrayList<String>();
		workersPropertiesBackupFilePaths.add(FileBackupUtil.createBackupFile("/conf/extra/workers.properties", "/history", apacheHome));
		
		for(MessageMap loadBalancer : loadBalancers){
			String name = loadBalancer.getString("loadBalanceValue");
			String vhostId = findVhostId(name, apacheHome);
			String uriWokerMapFilePath = "/conf/extra/uriworkermap/uriworkermap_" + vhostId + ".properties";
			uriworkermapBackupFilePaths.add(FileBackupUtil.createBackupFile(uriWokerMapFilePath, "/history", apacheHome));
			//uriworkermap_***.properties 
			if (clearUriworkermap(name, vhostId, apacheHome)) {
				uriworkermapBackupFilePaths.add(FileBackupUtil.createBackupFile(uriWokerMapFilePath, "/history", apacheHome));
				//workers.properties
				PropertiesConfiguration config = new PropertiesConfiguration(workersPropertiesFilePath);
				String[] workerListProperty = config.getStringArray("worker.list");
				List<String> inUseWorkers = new ArrayList<String>();
				StringBuilder workers = new StringBuilder();
				for (String worker : workerListProperty) {
					if (!worker.equals(name)) {
						workers.append(worker + ",");
						// Only "jkstatus" is recorded here, so only its balance_workers are
						// protected by inUseJvmRoutes below.
						if ("jkstatus".equals(worker)) {
							inUseWorkers.add(worker);
						}
					}
				}
				// Drops the trailing comma, e.g. "jkstatus,lb1,lb2" minus lb1 gives
				// "jkstatus,lb2".
				config.setProperty("worker.list", workers.toString().substring(0, workers.length() - 1));

				List<String> inUseJvmRoutes = new ArrayList<String>();
				for (String inUseWorker : inUseWorkers) {
					String[] jvmRoutes = config.getStringArray("worker." + inUseWorker + ".balance_workers");
					for (String jvmRoute : jvmRoutes) {
						inUseJvmRoutes.add(jvmRoute);
					}
				}
				config.clearProperty("worker." + name + ".type");
				String[] jvmRoutes = config.getStringArray("worker." + name + ".balance_workers");
				config.clearProperty("worker." + name + ".balance_workers");
				config.clearProperty("worker." + name + ".sticky_session");
				for (String jvmRoute : jvmRoutes) {
					if (!inUseJvmRoutes.contains(jvmRoute) && !otherLbWorkerCount.containsKey(jvmRoute)) {
						config.clearProperty("worker." + jvmRoute + ".reference");
						config.clearProperty("worker." + jvmRoute + ".host");
						config.clearProperty("worker." + jvmRoute + ".port");
						config.clearProperty("worker." + jvmRoute + ".redirect");
					}
				}

				orderProperties(config).save(apacheHome + "/conf/extra/workers.properties");
			} else {
				// Throws on a failed URI map update; load balancers handled earlier in the list
				// stay deleted.
				throw new RuntimeAgentException("Fail to update " + uriWokerMapFilePath);
			}
		}

		workersPropertiesBackupFilePaths.add(FileBackupUtil.createBackupFile("/conf/extra/workers.properties", "/history", apacheHome));
		result.putStringList("workersPropertiesBackupFilePaths", workersPropertiesBackupFilePaths);
		result.putStringList("uriworkermapBackupFilePaths", uriworkermapBackupFilePaths);
		return result;
	}
	
	/**
	 * Returns the log configuration as JSON strings: LogFormat, CustomLog and
	 * SetEnvIf/SetEnvIfNoCase directives of log_config_module, LogFormat of a nested logio_module,
	 * plus ErrorLog, LogLevel and httpd.conf's timestamp. Exceptions propagate to the caller.
	 */
	@RequestHandler("/apacheServer/retrieveApacheLogConfig")
	public MessageMap retrieveApacheLogConfig(MessageMap param) throws Exception{
		MessageMap result = new MessageMap();
		String id = param.getString("serverName");
		String apacheHome = ArgoServerUtil.getArgoServer(id).getPath();
		String rootConfFile = apacheHome + "/conf/httpd.conf";
		
		// retrieve enclosure parser. 
		EnclosureParser parser = ApacheConfUtil.getEnclosureParser(apacheHome);
		Enclosure[] enclosures = parser.getEnclosure("IfModule", false);
		Enclosure logConfigEnclosure =  null;
		Enclosure logioModuleEnclosure = null;
		// No break, so when several log_config_module enclosures exist the last one is used; a
		// configuration without one throws at the loop below.
		for(Enclosure enclosure : enclosures){
			if("log_config_module".equals(enclosure.getValue())){
				logConfigEnclosure = enclosure;
			}
		}
		
		for(Enclosure enclosure : logConfigEnclosure.getEnclosures()){
			if("logio_module".equals(enclosure.getValue())){
				logioModuleEnclosure = enclosure;
			}
		}
		
		List<Directive> logFormats = new ArrayList<Directive>();
		List<Directive> customLogs = new ArrayList<Directive>();
		List<Directive> setEnvIfNoCases = new ArrayList<Directive>();
		
		for(Directive dir : logConfigEnclosure.getDirectives()){
			if("LogFormat".equals(dir.getType())){
				logFormats.add(dir);
			} else if ("CustomLog".equals(dir.getType())){
				customLogs.add(dir);
			} else if ("SetEnvIfNoCase".equals(dir.getType()) || "SetEnvIf".equals(dir.getType())){
				setEnvIfNoCases.add(dir);
			} 
		}
		
		List<Directive> logIoLogFormats = new ArrayList<Directive>();
		if(logioModuleEnclosure !=null) {
			for(Directive dir : logioModuleEnclosure.getDirectives()){
				if("LogFormat".equals(dir.getType())){
					logIoLogFormats.add(dir);
				}
			}
		}

		DirectiveParser dparser = ApacheConfUtil.getDirectiveParser(apacheHome);
		// Only the first ErrorLog and LogLevel directives are returned; indexing [0] throws if
		// either is absent.
		Directive errorLog = dparser.getDirective("ErrorLog", false)[0];
		Directive logLevel = dparser.getDirective("LogLevel", false)[0];
		ObjectMapper mapper = new ObjectMapper();
		
		result.putString("errorLog", mapper.writeValueAsString(errorLog));
		result.putString("logLevel", mapper.writeValueAsString(logLevel));
		result.putString("logFormats", mapper.writeValueAsString(logFormats));
		result.putString("customLogs", mapper.writeValueAsString(customLogs));
		result.putString("setEnvIfNoCases", mapper.writeValueAsString(setEnvIfNoCases));
		result.putString("logIoLogFormats", mapper.writeValueAsString(logIoLogFormats));
		result.putLong("lastModified", new argo.agent.apacheconfparser.parser.File(rootConfFile).lastModified());
		return result;
	}
	
	/**
	 * Applies client-side edits to the log configuration in httpd.conf as one batch of line edits,
	 * after the lastModified check. The batch is backed up, applied, tested and restored on
	 * failure.
	 */
	@RequestHandler("/apacheServer/updateApacheLogConfig")
	public MessageMap updateApacheLogConfig(MessageMap param) throws Exception{
		
		String id = param.getString("serverName");
		String apacheHome = ArgoServerUtil.getArgoServer(id).getPath();
		String filePath = "/conf/httpd.conf";
		String rootConfFile = apacheHome + filePath;
		argo.agent.apacheconfparser.parser.File rootConf = new argo.agent.apacheconfparser.parser.File(rootConfFile);

		MessageMap result = new MessageMap();
		long lastModified = param.getLong("lastModified");
		if (rootConf.lastModified() != lastModified) {
			result.putBoolean("modified", true);
			return result;
		} else {
			result.putBoolean("modified", false);
		}
		
		ObjectMapper mapper = new ObjectMapper();
		List<FileLine> fileLines = new ArrayList<FileLine>();
		// 1. add logLevel & errorLog 
		
		Directive errorLog =  mapper.readValue(param.getString("errorLog"), Directive.class);
		Directive logLevel =  mapper.readValue(param.getString("logLevel"), Directive.class);
		
		// ErrorLog and LogLevel are always sent as updates at their recorded lines; the create
		// position 0 is unused because there are no creates.
		fileLines.addAll(convertToFileLines(new Directive[]{}, new Directive[]{errorLog,logLevel},new Directive[]{}, 0, ""));
		
		// 2. get logFormat, logIOFormat, customLog, setEnvIfNoCase.
		// - createLogFormats,deleteLogFormats, updateLogFormats
		Directive[] createLogFormats = mapper.readValue(param.getString("createLogFormats"), Directive[].class);
		Directive[] updateLogFormats = mapper.readValue(param.getString("updateLogFormats"), Directive[].class);
		Directive[] deleteLogFormats = mapper.readValue(param.getString("deleteLogFormats"), Directive[].class);
		
		// - createLogIOLogFormats, deleteLogIOLogFormats, updateLogIOLogFormats  
		Directive[] createLogIOLogFormats = mapper.readValue(param.getString("createLogIOLogFormats"), Directive[].class);
		Directive[] updateLogIOLogFormats = mapper.readValue(param.getString("updateLogIOLogFormats"), Directive[].class);
		Directive[] deleteLogIOLogFormats = mapper.readValue(param.getString("deleteLogIOLogFormats"), Directive[].class);
		
		// - customLog
		Directive[] createCustomLogs = mapper.readValue(param.getString("createCustomLogs"), Directive[].class);
		Directive[] updateCustomLogs = mapper.readValue(param.getString("updateCustomLogs"), Directive[].class);
		Directive[] deleteCustomLogs = mapper.readValue(param.getString("deleteCustomLogs"), Directive[].class);
		
		// - setEnvIfNoCases
		Directive[] createSetEnvIfNoCases = mapper.readValue(param.getString("createSetEnvIfNoCases"), Directive[].class);
		Directive[] updateSetEnvIfNoCases = mapper.readValue(param.getString("updateSetEnvIfNoCases"), Directive[].class);
		Directive[] deleteSetEnvIfNoCases = mapper.readValue(param.getString("deleteSetEnvIfNoCases"), Directive[].class);

		
		EnclosureParser parser = null;
		
		Enclosure[] enclosures = null; 
		Enclosure logConfigEnclosure =  null;
		Enclosure logioModuleEnclosure = null;
		// The enclosures are only needed to place new directives, so parsing is skipped when
		// nothing is created and both enclosures stay null.
		if(createLogFormats.length + createLogIOLogFormats.length + createCustomLogs.length + createSetEnvIfNoCases.length >0){
			parser = ApacheConfUtil.getEnclosureParser(apacheHome);
			enclosures = parser.getEnclosure("IfModule", false);
			
			// IfModule log_config_module
			for(Enclosure enclosure : enclosures){
				if("log_config_module".equals(enclosure.getValue())){
					logConfigEnclosure = enclosure;
				}
			}
			
			// IfModule logio_module
			for(Enclosure enclosure : logConfigEnclosure.getEnclosures()){
				if("logio_module".equals(enclosure.getValue())){
					logioModuleEnclosure = enclosure;
				}
			}
		}

		// Creates go after the last updated directive of the group or at the parent's end line;
		// logio formats use two spaces of indent and the other groups four.
		fileLines.addAll(convertToFileLines(createLogFormats,updateLogFormats,deleteLogFormats,getLineForCreate(logConfigEnclosure,updateLogFormats),"    "));
		fileLines.addAll(convertToFileLines(createLogIOLogFormats,updateLogIOLogFormats,deleteLogIOLogFormats,getLineForCreate(logioModuleEnclosure,updateLogIOLogFormats),"  "));
		fileLines.addAll(convertToFileLines(createCustomLogs,updateCustomLogs,deleteCustomLogs,getLineForCreate(logConfigEnclosure,updateCustomLogs),"    "));
		fileLines.addAll(convertToFileLines(createSetEnvIfNoCases,updateSetEnvIfNoCases,deleteSetEnvIfNoCases,getLineForCreate(logConfigEnclosure,updateSetEnvIfNoCases),"    "));
		
		// The backup is taken before updateConfigFile so a failed test can restore the exact
		// earlier file.
		String backupFile = FileBackupUtil.createBackupFile(filePath, "history", apacheHome);
		ApacheConfUtil.updateConfigFile(rootConf, fileLines);
		
		String mainMessage = ApacheConfUtil.testConfiguration(param, apacheHome);
		if (!"".equals(mainMessage) && !mainMessage.contains("Syntax OK")) {
			result.putString("failMessage", mainMessage);
			FileUtil.copyFile(new File(apacheHome + backupFile), rootConf);
		} else {
			FileBackupUtil.createBackupFile(filePath, "history", apacheHome);
		}
		return result;
	}
	
	private int getLineForCreate(Enclosure parent, Directive[] updateDirectives) {
		if(parent == null) {
			return 0;
		} else {
			if(updateDirectives.length > 0) {
				return updateDirectives[updateDirectives.length-1].getConfigurationLine().getLineOfEnd() + 1;
			} else {
				return parent.getLineOfEnd();
			}
		}
	}

	/**
	 * Turns three directive arrays into line edits: creates all share the single start line with
	 * the given indent, updates replace their recorded span, and deletes remove it without new
	 * text.
	 */
	private List<FileLine> convertToFileLines(Directive[] createDirectives, Directive[] updateDirectives,
			Directive[] deleteDirectives, int startLineForCreate, String whiteSpace) {
		List<FileLine> fileLines= new ArrayList<FileLine>();
		
		for(Directive dir: createDirectives){
			FileLine fileLine = new FileLine();
			fileLine.setMode(FileLine.Mode.CREATE);
			//Line add to end of parent enclosure
			fileLine.setStartLine(startLineForCreate);
			fileLine.setLines(new String[]{ whiteSpace + dir.toString()});
			fileLines.add(fileLine);
		}
		
		for(Directive dir : updateDirectives){
			FileLine fileLine = new FileLine();
			fileLine.setMode(FileLine.Mode.UPDATE);
			fileLine.setStartLine(dir.getConfigurationLine().getLineOfStart());
			fileLine.setEndLine(dir.getConfigurationLine().getLineOfEnd());
			fileLine.setLines(new String[]{dir.toString()});
			fileLines.add(fileLine);
		}
		
		for(Directive dir : deleteDirectives){
			FileLine fileLine = new FileLine();
			fileLine.setMode(FileLine.Mode.DELETE);
			fileLine.setStartLine(dir.getConfigurationLine().getLineOfStart());
			fileLine.setEndLine(dir.getConfigurationLine().getLineOfEnd());
			fileLines.add(fileLine);
		}
		
		return fileLines;
	}
	
	/**
	 * Returns every load balancer plus the reverse connection settings; if the reverse script
	 * fails, the list already put stays in the reply beside failMessage.
	 */
	@RequestHandler("/apacheServer/retrieveLoadBalanceList")
	public MessageMap retrieveLoadBalanceList(MessageMap param) {
		String apacheHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		MessageMap result = new MessageMap();
		try {
			List<MessageMap> loadBalanceMapList = retrieveLoadBalanceList(apacheHome, "");
			result.putMessageMapList("loadBalanceMapList", loadBalanceMapList);
			retrieveReverseConf(result,param.getString("serverName"),apacheHome);
		} catch (Exception e) {
			LOGGER.error("Fail to retrieve LoadBalancerList.",e);
			result.putString("failMessage", "Fail to retrieve LoadBalancerList.");
		}
		return result;
	}
	
	/**
	 * Updates the member lists of several load balancers in one pass over workers.properties, then
	 * reorders and saves it once.
	 */
	@RequestHandler("/apacheServer/updateLoadBalancersWorkers")
	public MessageMap updateLoadBalancersWorkers(MessageMap param) {
		MessageMap result = new MessageMap();
		String apacheHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		List<MessageMap> loadBalancerList = param.getMessageMapList("loadBalancerList");
		// Backed up before loading; a load failure then returns without any write.
		FileBackupUtil.createBackupFile("/conf/extra/workers.properties", "/history", apacheHome);
		String workersPropertiesFilePath = getConcatPath(apacheHome, "/conf/extra/workers.properties");
		PropertiesConfiguration config = null;
		try {
			config = new PropertiesConfiguration(workersPropertiesFilePath);
		} catch (Exception e) {
			LOGGER.error("Fail to update load balacer in /conf/extra/workers.properties",e);
			result.putString("failMessage", "Fail to update load balacer in /conf/extra/workers.properties");
			return result;
		}
		for (MessageMap loadBalancer : loadBalancerList) {
			updateLoadBalancerWorkers(config, loadBalancer.getString("name"),loadBalancer.getMessageMapList("workerList"));
		}
		try{
			orderProperties(config).save(apacheHome + "/conf/extra/workers.properties");
			FileBackupUtil.createBackupFile("/conf/extra/workers.properties", "/history", apacheHome);
		} catch(Exception e) {
			LOGGER.error("Fail to update load balacer in /conf/extra/workers.properties",e);
			result.putString("failMessage", "Fail to update load balacer in /conf/extra/workers.properties");
			return result;
		}
		return result;
	}
	
	/**
	 * Applies one load balancer's member list. Only "create" members get reference, host and port
	 * written; members in other modes keep their existing properties and stay in balance_workers.
	 * Deleted members lose their properties unless another load balancer uses them.
	 */
	private void updateLoadBalancerWorkers(PropertiesConfiguration config, String name,List<MessageMap> workerList) {
		Map<String, Integer> otherLbWorkerCount = countWorkerUsed(Collections.singletonList(name), config);
		StringBuilder balance_workers = new StringBuilder();
		int workerCount = 0;
		for (MessageMap worker : workerList) {
			String jvmRoute = worker.getString("jvmRoute");
			if ("delete".equals(worker.getString("workerMode"))) {
				if (!otherLbWorkerCount.containsKey(jvmRoute)) {
					config.clearProperty("worker." + jvmRoute + ".reference");
					config.clearProperty("worker." + jvmRoute + ".host");
					config.clearProperty("worker." + jvmRoute + ".port");
					config.clearProperty("worker." + jvmRoute + ".redirect");
					config.clearProperty("worker." + jvmRoute + ".lbfactor");
				}
				continue;
			} else if ("create".equals(worker.getString("workerMode"))) {
				config.setProperty("worker." + jvmRoute + ".reference", "worker.template");
				config.setProperty("worker." + jvmRoute + ".host", worker.getString("host"));
				config.setProperty("worker." + jvmRoute + ".port", worker.getString("port"));
			}
			balance_workers.append(jvmRoute + ",");
			workerCount++;

		}

		if (balance_workers.length() > 0) {
			config.setProperty("worker." + name + ".balance_workers", balance_workers.toString().substring(0, balance_workers.length() - 1));
			config.setProperty("worker." + name + ".type", "lb");
			// Keeps an existing sticky_session value parsed as a boolean and defaults to true when
			// absent, e.g. "false" stays false and a missing key becomes true.
			boolean enableSticky = config.getProperty("worker." + name + ".sticky_session") == null ? true:Boolean.parseBoolean((String)config.getProperty("worker." + name + ".sticky_session")); 
			config.setProperty("worker." + name + ".sticky_session", enableSticky);
			config.setProperty("worker." + name + ".lb_retries", workerCount);
		} else {
			// With no members left, type, members, sticky_session and lb_retries are all removed.
			config.clearProperty("worker." + name + ".balance_workers");
			config.clearProperty("worker." + name + ".type");
			config.clearProperty("worker." + name + ".sticky_session");
			config.clearProperty("worker." + name + ".lb_retries");
		}
	}
	
	/**
	 * Lists each worker.list entry except "jkstatus" with the same name as key and value. After a
	 * failure the reply still carries whatever entries were collected.
	 */
	@RequestHandler("/apacheServer/retrieveLbIdList")
	public MessageMap retrieveLbIdList(MessageMap param) {
		String apacheHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		String workersPropertiesFilePath = getConcatPath(apacheHome, "/conf/extra/workers.properties");
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		MessageMap result = new MessageMap();
		List<MessageMap> lbIdList = new ArrayList<MessageMap>();
		try {
			Properties props = new Properties();
			fis = new FileInputStream(workersPropertiesFilePath);
			bis = new BufferedInputStream(fis);
			props.load(bis);
			String[] workerList = props.getProperty("worker.list").split(",");
			for (String worker : workerList) {
				if (!"jkstatus".equals(worker.trim())) {
					MessageMap lbId = new MessageMap();
					lbId.putString("key", worker);
					lbId.putString("value", worker);
					lbIdList.add(lbId);
				}
			}
		} catch (Exception e) {
			LOGGER.error("Fail to retrieve load balancer list in workers.properties.",e);
			result.putString("failMessage", "Fail to retrieve load balancer list in workers.properties.");
		} finally {
			FileUtil.close(bis);
			FileUtil.close(fis);
		}
		result.putMessageMapList("lbIdList", lbIdList);
		return result;
	}
	
	/**
	 * Runs the configuration test without changing any file; the reply is empty on success.
	 */
	@RequestHandler("/apacheServer/testConfiguration")
	public MessageMap testConfiguration(MessageMap param){
		String apacheHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		String mainMessage = ApacheConfUtil.testConfiguration(param, apacheHome);
		MessageMap result = new MessageMap();
		if (!"".equals(mainMessage) && !mainMessage.contains("Syntax OK")) {
			result.putString("failMessage", mainMessage);
		} 
		return result;
	}

	@RequestHandler("/apacheServer/retrieveVelaEnabled")
	public MessageMap retrieveVelaEnabled(MessageMap param){
		MessageMap result = new MessageMap();
		String id = param.getString("serverName");
		String apacheHome = ArgoServerUtil.getArgoServer(id).getPath();
		// Read from the env info only; the reverse connection script is not run here.
		result.putString("velaEnabled", ArgoServerUtil.getEnvInfo(id, apacheHome).getVelaEnabled());
		return result;
	}
	
	/**
	 * <p>
	 * Orders the properties of workers.properties: worker list, template, workers, load balancers, jkstatus.
	 * </p>
	 * 
	 * @param config Properties
	 * @return config Properties
	 * @throws Exception Exception
	 */
	private PropertiesConfiguration orderProperties(PropertiesConfiguration config) throws Exception{
		// Builds a new configuration that copies keys in groups. Only keys in one of these groups
		// are copied, so a new property kind must fit one of them to survive a save.
		Iterator<String> keys = config.getKeys();
		List<String> keyList = new ArrayList<String>();
		List<String> workerKeyList = new ArrayList<String>();
		List<String> lbKeyList = new ArrayList<String>();
		List<String> workerList = Arrays.asList(config.getStringArray("worker.list"));
		while (keys.hasNext()) {
			String key = keys.next();
			keyList.add(key);
			// Any key ending in "host" pulls in five keys for that worker, e.g. "worker.w1.host"
			// adds worker.w1.reference, .host, .port, .redirect and .lbfactor; keys the file lacks
			// are skipped when copying.
			if (key.endsWith("host")) {
				String workerName = "worker." + key.split("[.]")[1];
				workerKeyList.add(workerName + ".reference");
				workerKeyList.add(workerName + ".host");
				workerKeyList.add(workerName + ".port");
				workerKeyList.add(workerName + ".redirect");
				workerKeyList.add(workerName + ".lbfactor");
			}
			// A key counts as a load balancer key when its second dot segment is listed in
			// worker.list and is not jkstatus, e.g. "worker.lb1.type" with worker.list
			// "jkstatus,lb1".
			if (key.startsWith("worker.") && !"jkstatus".equals(key.split("[.]")[1])
					&& workerList.contains(key.split("[.]")[1])) {
				lbKeyList.add(key);
			}
		}

		PropertiesConfiguration orderedConfig = new PropertiesConfiguration();
		// Written as "key=value" rather than the default separator with spaces.
		orderedConfig.getLayout().setGlobalSeparator("=");
		for (String key : keyList) {
			if ("worker.list".equals(key)) {
				// comment
				if (config.getLayout().getComment(key) != null)
					orderedConfig.getLayout().setComment(key, config.getLayout().getComment(key));
				orderedConfig.addProperty(key, config.getProperty(key));
				break;
			}
		}
		// template
		boolean first = true;
		for (String key : keyList) {
			if (key.startsWith("worker.template")) {
				// comment
				if (config.getLayout().getComment(key) != null)
					orderedConfig.getLayout().setComment(key, config.getLayout().getComment(key));
				orderedConfig.addProperty(key, config.getProperty(key));
				if (first) {
					// blank line
					orderedConfig.getLayout().setBlancLinesBefore(key, 1);
					first = false;
				}
			}
		}

		// worker
		boolean workerFirst = true;
		for (String key : workerKeyList) {
			if (config.containsKey(key)) {
				String comment = config.getLayout().getComment(key);
				if ((config.getLayout().getComment(key) != null) && !WORKER_COMMENT.equals(comment))
					orderedConfig.getLayout().setComment(key, config.getLayout().getComment(key));
				orderedConfig.addProperty(key, config.getProperty(key));
				if (workerFirst) {
					// The section header replaces the first worker key's own comment.
					orderedConfig.getLayout().setComment(key, "\n" + WORKER_COMMENT);
					workerFirst = false;
				}
			}
		}
		// lb
		boolean lbFirst = true;
		// Load balancer keys are sorted alphabetically, which groups each load balancer's
		// properties together.
		Collections.sort(lbKeyList);
		for (String key : lbKeyList) {
			if (config.containsKey(key)) {

				String comment = config.getLayout().getComment(key);
				if ((comment != null) && !LB_COMMENT.equals(comment))
					orderedConfig.getLayout().setComment(key, comment);

				orderedConfig.addProperty(key, config.getProperty(key));

				if (lbFirst) {
					orderedConfig.getLayout().setComment(key, "\n" + LB_COMMENT);
					lbFirst = false;
				}
			}
		}

		for (String key : keyList) {
			if ("worker.jkstatus.type".equals(key)) {
				String comment = "";
				// Depending on which sections were empty, jkstatus.type gets a header with
				// commented-out sample entries for the empty sections, or just a blank line when
				// both had entries.
				if (workerFirst && lbFirst) {
					comment = "#########################################\n" 
							+ "## Worker for LENA Server\n" 
							+ "#########################################\n" 
							+ "\n" 
							+ "#worker.lena_8180_hostname.reference=worker.template\n" 
							+ "#worker.lena_8180_hostname.host=127.0.0.1\n" 
							+ "#worker.lena_8180_hostname.port=8009\n" 
							+ "#########################################\n" 
							+ "## Load Balancer\n" 
							+ "#########################################\n" 
							+ "\n" 
							+ "#worker.lena_8180_hostname.type=lb\n" 
							+ "#worker.lena_8180_hostname.balance_workers=lena_8180_hostname\n" 
							+ "#worker.lena_8180_hostname.sticky_session=true\n";
				} else if (!workerFirst && lbFirst) {
					comment = "#########################################\n" + "## Load Balancer\n" + "#########################################\n" + "\n"
							+ "#worker.lena_8180_hostname.type=lb\n" + "#worker.lena_8180_hostname.balance_workers=lena_8180_hostname\n"
							+ "#worker.lena_8180_hostname.sticky_session=true\n";
				} else if (workerFirst && !lbFirst) {
					comment = "#########################################\n" + "## Worker for LENA Server\n" + "#########################################\n" + "\n"
							+ "#worker.lena_8180_hostname.reference=worker.template\n" + "#worker.lena_8180_hostname.host=127.0.0.1\n" + "#worker.lena_8180_hostname.port=8009\n";
				} else {
					comment = "\n";
				}
				orderedConfig.getLayout().setComment(key, comment);
				orderedConfig.addProperty(key, config.getProperty(key));
				break;
			}
		}
		return orderedConfig;

	}
	
	/**
	 * Finds the virtual host whose uriworkermap file maps some URI to lbId. Files are scanned in
	 * listFiles order, which is unspecified, and the first match wins. A missing directory gives
	 * null; no match gives "vhost_default".
	 */
	private String findVhostId(String lbId, String apacheHome) {

		String vhostId = null;
		File dir = new File(getConcatPath(apacheHome, "/conf/extra/uriworkermap"));
		if ((!dir.exists()) || (!dir.isDirectory())) {
			return null;
		}
		File[] files = dir.listFiles();
		for (File file : files) {
			FileReader fileReader = null;
			BufferedReader reader = null;
			String fileName = file.getName();
			int fileNameLength = fileName.length();
			// 24 is the combined length of the "uriworkermap_" prefix (13) and the ".properties"
			// suffix (11), so the id between them must be non-empty.
			if (fileNameLength <= 24 || !fileName.startsWith("uriworkermap_") || !fileName.endsWith(".properties")) {
				continue;
			}
			try {
				fileReader = new FileReader(file);
				reader = new BufferedReader(fileReader);
				String line = reader.readLine();
				// skip empty and comment lines
				while (line != null) {
					String s = line.trim();
					if (!(s.length() < 1 || s.charAt(0) == '#')) {
						String[] strs = s.split("=");
						if (strs.length == 2) {
							String value = strs[1].trim();
							if (lbId.equals(value)) {
								// uriworkermap_{vhostId}.properties
								vhostId = fileName.substring(13, fileNameLength - 11);
								break;
							}
						}
					}
					line = reader.readLine();
				}
			} catch (Exception e) {
				// An unreadable file is logged and skipped so the search continues with the other
				// files.
				LOGGER.error("Fail to read " + file.getPath() + " for finding relationship of load balancer and virtual host");
				continue;
			} finally {
				FileUtil.close(reader);
				FileUtil.close(fileReader);
			}
			if (vhostId != null) {
				break;
			}
		}
		if (vhostId == null) {
			vhostId = "vhost_default";
		}
		return vhostId;
	}
	
	/**
	 * Returns the sorted ids of the uriworkermap files in the home.
	 */
	@RequestHandler("/apacheServer/retrieveVhostIdList")
	public MessageMap retrieveVhostIdList(MessageMap param) {
		MessageMap result = new MessageMap();
		String id = param.getString("serverName");
		String apacheHome = ArgoServerUtil.getArgoServer(id).getPath();
		result.putStringList("vhostIdList", retrieveVhostIdList(apacheHome));
		return result;
	}
	
	/**
	 * Lists the URI patterns of a virtual host that map to neither lbId nor jkstatus. A read
	 * failure is only logged, and the reply carries whatever was collected.
	 */
	@RequestHandler("/apacheServer/retrieveOtherLbUriList")
	public MessageMap retrieveOtherLbUriList(MessageMap param) {
		String lbId = param.getString("lbId");
		String vhostId = param.getString("vhostId");
		String id = param.getString("serverName");
		String apacheHome = ArgoServerUtil.getArgoServer(id).getPath();
		String filePath = getConcatPath(apacheHome, "/conf/extra/uriworkermap/uriworkermap_" + vhostId + ".properties");
		FileReader fileReader = null;
		BufferedReader reader = null;
		List<String> otherLbUriList = new ArrayList<String>();
		try {
			fileReader = new FileReader(new File(filePath));
			reader = new BufferedReader(fileReader);
			String line = reader.readLine();
			while (line != null) {
				// Only lines with exactly one '=' are considered; key and value are trimmed before
				// comparison.
				String[] strings = line.split("=");
				if (strings.length == 2) {
					String key = strings[0].trim();
					String value = strings[1].trim();
					if (!value.equals(lbId) && !value.equals("jkstatus")) {
						otherLbUriList.add(key);
					}
				}
				line = reader.readLine();
			}
		} catch (Exception e) {
			LOGGER.error("Fail to retrieve URI list of other LBs from " + filePath);
		} finally {
			FileUtil.close(reader);
			FileUtil.close(fileReader);
		}
		MessageMap result = new MessageMap();
		result.putStringList("otherLbUriList", otherLbUriList);
		return result;
	}

	/**
	 * Extracts the ids from file names the same way findVhostId does and sorts them; a missing
	 * directory gives an empty list.
	 */
	private List<String> retrieveVhostIdList(String apacheHome) {
		List<String> vhostIdList = new ArrayList<String>();
		File dir = new File(getConcatPath(apacheHome, "/conf/extra/uriworkermap"));
		if ((!dir.exists()) || (!dir.isDirectory())) {
			return vhostIdList;
		}
		File[] files = dir.listFiles();
		for (File file : files) {
			String fileName = file.getName();
			int fileNameLength = fileName.length();
			if (fileNameLength <= 24 || !fileName.startsWith("uriworkermap_") || !fileName.endsWith(".properties")) {
				continue;
			}
			// uriworkermap_{vhostId}.properties
			vhostIdList.add(fileName.substring(13, fileNameLength - 11));
		}
		Collections.sort(vhostIdList);
		return vhostIdList;
	}
	
	/**
	 * <p>
	 * clears uriworkermap
	 * </p>
	 * 
	 * @param lbId String
	 * @param vhostId String
	 * @param apacheHome String
	 * @return true/false boolean
	 */
	private boolean clearUriworkermap(String lbId, String vhostId, String apacheHome) {

		// Removes every line whose value equals lbId by copying the other lines to a temp file and
		// copying it back. A missing file counts as success, and the original is rewritten only
		// when at least one line was removed, e.g. "/a=lb1" removed while "/b=lb2" stays.
		String subPath = "/conf/extra/uriworkermap/uriworkermap_" + vhostId + ".properties";

		String filePath = getConcatPath(apacheHome, subPath);

		File file = new File(filePath);

		// If it does not exist, it is processed as a success
		if (!file.isFile()) {
			return true;
		}

		FileReader fileReader = null;
		BufferedReader reader = null;
		FileWriter fileWriter = null;
		BufferedWriter writer = null;

		int deleteCount = 0;
		boolean result = false;

		File temp = null;
		try {
			temp = File.createTempFile("uriworkermap_" + vhostId, null);
			fileReader = new FileReader(file);
			reader = new BufferedReader(fileReader);
			fileWriter = new FileWriter(temp);
			writer = new BufferedWriter(fileWriter);
			String line = reader.readLine();
			while (line != null) {
				String[] strings = line.split("=");
				if (strings.length == 2 && strings[1].trim().equals(lbId)) {
					deleteCount++;
				} else {
					// Kept lines are rewritten with "\n", so the file's line endings are
					// normalised whenever a line was removed.
					writer.write(line + "\n");
				}
				line = reader.readLine();
			}
		} catch (Exception e) {
			LOGGER.error("Fail to update " + filePath, e);
			return false;
		} finally {
			FileUtil.close(writer);
			FileUtil.close(fileWriter);
			FileUtil.close(reader);
			FileUtils.close(fileReader);
		}

		if (deleteCount > 0) {
			try {
				// Copying over the original keeps the file itself in place; any copy failure
				// returns false and the temp file is not deleted on that path.
				org.apache.commons.io.FileUtils.copyFile(temp, file);
			} catch (Exception e) {
				LOGGER.error("Fail to update uriworkermap properties[" + filePath + "]", e);
				return false;
			}
			temp.delete();
			result = true;
		} else {
			temp.delete();
			result = true;
		}
		return result;
	}
	
	/**
	 * Updates the pagespeed enclosure from the client's fields after the pagespeedLastModified
	 * check, tests the configuration and restores the backup on failure.
	 */
	@RequestHandler("/apacheServer/updateServerTab/pagespeed")
	public MessageMap updateServerTabPagespeed(MessageMap param) {
		MessageMap result = new MessageMap();
		String apacheHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		String filePath = getConcatPath(apacheHome, "/conf/extra/httpd-pagespeed.conf");
		long lastModified = param.getLong("pagespeedLastModified");
		if (new File(filePath).lastModified() != lastModified) {
			result.putBoolean("modified", true);
			return result;
		} else {
			result.putBoolean("modified", false);
		}
		argo.agent.apacheconfparser.parser.File confFile = getApacheConfFile(filePath);
		try {
			String backupFile = FileBackupUtil.createBackupFile("/conf/extra/httpd-pagespeed.conf", "history", apacheHome);
			ApacheConfUtil.updateDirectiveInEnclosure(apacheHome, confFile, "IfModule", "pagespeed_module", "ModPagespeed", param.getString("pagespeedEnabled"), false);
			ApacheConfUtil.updateDirectiveInEnclosure(apacheHome, confFile, "IfModule", "pagespeed_module", "ModPagespeedFileCachePath", param.getString("pagespeedFileCachePath"), false);
			ApacheConfUtil.updateDirectiveInEnclosure(apacheHome, confFile, "IfModule", "pagespeed_module", "ModPagespeedLogDir", param.getString("pagespeedLogDirPath"), false);
			// A blank rewrite level becomes an empty array so the directive is written without
			// values.
			String[] pagespeedRewriteLevel = StringUtil.isBlank(param.getString("pagespeedRewriteLevel")) ? new String[] { } : new String[] { param.getString("pagespeedRewriteLevel") };
			ApacheConfUtil.updateDirectiveInEnclosure(apacheHome, confFile, "IfModule", "pagespeed_module", "ModPagespeedRewriteLevel", pagespeedRewriteLevel, false);
			ApacheConfUtil.updateDirectiveInEnclosure(apacheHome, confFile, "IfModule", "pagespeed_module", "ModPagespeedEnableFilters", convertPagespeedListToStringArray(param.getStringList("pagespeedEnableFilterList")), false);
			ApacheConfUtil.updateDirectiveInEnclosure(apacheHome, confFile, "IfModule", "pagespeed_module", "ModPagespeedDisableFilters", convertPagespeedListToStringArray(param.getStringList("pagespeedDisableFilterList")), false);
			ApacheConfUtil.updateDirectiveInEnclosure(apacheHome, confFile, "IfModule", "pagespeed_module", "ModPagespeedAllow", convertPagespeedListToStringArray(param.getStringList("pagespeedAllowList")), false);
			ApacheConfUtil.updateDirectiveInEnclosure(apacheHome, confFile, "IfModule", "pagespeed_module", "ModPagespeedDisallow", convertPagespeedListToStringArray(param.getStringList("pagespeedDisallowList")), false);

			String mainMessage = ApacheConfUtil.testConfiguration(param, apacheHome);
			if (!"".equals(mainMessage) && !mainMessage.contains("Syntax OK")) {
				result.putString("failMessage", mainMessage);
				FileUtil.copyFile(new File(apacheHome + backupFile), confFile);
			} else {
				FileBackupUtil.createBackupFile("/conf/extra/httpd-pagespeed.conf", "history", apacheHome);
			}
			result.putLong("pagespeedLastModified", new File(filePath).lastModified());
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			result.putString("failMessage", "Fail to update a file[httpd-pagespeed.conf]");
		}
		return result;
	}
	
	/**
	 * Removes blank entries from the caller's own list, walking backwards so removals do not shift
	 * indices still to be checked, e.g. ["a","","b"] gives ["a","b"].
	 */
	private String[] convertPagespeedListToStringArray(List<String> list) {
		for (int i = list.size() - 1; i >= 0; i--) {
			if (StringUtil.isBlank(list.get(i))) {
				list.remove(i);
			}
		}
		
		return list.toArray(new String[] { });
	}
	
	/**
	 * Returns only the pagespeed section; a failure gives a fixed failMessage.
	 */
	@RequestHandler("/apacheServer/retrieveServerTab/pagespeed")
	public MessageMap retrieveServerTabPagespeed(MessageMap param) {
		MessageMap result = new MessageMap();
		String apacheHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		try {
			EnclosureParser encParser = ApacheConfUtil.getEnclosureParser(apacheHome);
			retrievePagespeed(result, apacheHome, encParser, param.getString("serverName"));
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			result.putString("failMessage", "Fail to read a file[httpd-pagespeed.conf]");
		}
		return result;
	}

	/**
	 * Reads the pagespeed settings only when the env lists MOD_PAGESPEED, the file exists and a
	 * pagespeed_module enclosure is found; otherwise it returns without adding any pagespeed key.
	 */
	private void retrievePagespeed(MessageMap result, String apacheHome, EnclosureParser encParser, String serverName) throws Exception {
		EnvInfo envInfo = ArgoServerUtil.getEnvInfo(serverName, apacheHome);
		String extModulesNames = envInfo.getExtModuleNames() == null ? "" : envInfo.getExtModuleNames();
		if (!extModulesNames.contains("MOD_PAGESPEED")) {
			return;
		}

		String filePath = getConcatPath(apacheHome, "/conf/extra/httpd-pagespeed.conf");
		if (!new File(filePath).exists()) {
			return;
		}

		Enclosure[] ifModuleEnclosures = encParser.getEnclosure("IfModule", false);
		Enclosure pagespeedModuleEnclosure = null;
		for (Enclosure enclosure : ifModuleEnclosures) {
			if ("pagespeed_module".equals(enclosure.getValue())) {
				pagespeedModuleEnclosure = enclosure;
				break;
			}
		}
		if (pagespeedModuleEnclosure == null) {
			return;
		}

		Directive directives[] = pagespeedModuleEnclosure.getDirectives();

		// Defaults stand in for directives missing from the enclosure; ModPagespeed defaults to
		// "off".
		String pagespeedEnabled = "off";
		String pagespeedFileCachePath = "";
		String pagespeedLogDirPath = "";
		String pagespeedRewriteLevel = "";
		List<String> pagespeedEnableFilterList = new ArrayList<String>();
		List<String> pagespeedDisableFilterList = new ArrayList<String>();
		List<String> pagespeedAllowList = new ArrayList<String>();
		List<String> pagespeedDisallowList = new ArrayList<String>();

		for (Directive directive : directives) {
			if ("ModPagespeed".equals(directive.getType())) {
				// Single-value directives keep their first value; list directives append, so
				// repeated lines are merged in file order.
				pagespeedEnabled = getDirectiveValues(directive).get(0);
			} else if ("ModPagespeedFileCachePath".equals(directive.getType())) {
				pagespeedFileCachePath = getDirectiveValues(directive).get(0);
			} else if ("ModPagespeedLogDir".equals(directive.getType())) {
				pagespeedLogDirPath = getDirectiveValues(directive).get(0);
			} else if ("ModPagespeedRewriteLevel".equals(directive.getType())) {
				pagespeedRewriteLevel = getDirectiveValues(directive).get(0);
			} else if ("ModPagespeedEnableFilters".equals(directive.getType())) {
				pagespeedEnableFilterList.addAll(getDirectiveValues(directive));
			} else if ("ModPagespeedDisableFilters".equals(directive.getType())) {
				pagespeedDisableFilterList.addAll(getDirectiveValues(directive));
			} else if ("ModPagespeedAllow".equals(directive.getType())) {
				pagespeedAllowList.addAll(getDirectiveValues(directive));
			} else if ("ModPagespeedDisallow".equals(directive.getType())) {
				pagespeedDisallowList.addAll(getDirectiveValues(directive));
			}
		}

		result.putString("pagespeedEnabled", pagespeedEnabled);
		result.putString("pagespeedFileCachePath", pagespeedFileCachePath);
		result.putString("pagespeedLogDirPath", pagespeedLogDirPath);
		result.putString("pagespeedRewriteLevel", pagespeedRewriteLevel);
		result.putStringList("pagespeedEnableFilterList", pagespeedEnableFilterList);
		result.putStringList("pagespeedDisableFilterList", pagespeedDisableFilterList);
		result.putStringList("pagespeedAllowList", pagespeedAllowList);
		result.putStringList("pagespeedDisallowList", pagespeedDisallowList);

		result.putLong("pagespeedLastModified", new File(filePath).lastModified());
	}
	
	/**
	 * Returns both service ports as ints, using 0 when a value is missing or not numeric.
	 */
	@RequestHandler("/apacheServer/retrievePortInfo")
	public MessageMap retrievePortInfo(MessageMap param) {
		MessageMap result = new MessageMap();
		String apacheHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		EnvInfo envInfo = ArgoServerUtil.getEnvInfo(param.getString("serverName"), apacheHome);
		String httpPort = envInfo.getServicePort();
		String httpsPort = envInfo.getHttpsServicePort();
		try {
			result.putInt("httpPort", Integer.parseInt(httpPort));
		} catch (NumberFormatException e) {
			LOGGER.error("Fail to retrieve http port", e);
			result.putInt("httpPort", 0);
		}
		try {
			result.putInt("httpsPort", Integer.parseInt(httpsPort));
		} catch (NumberFormatException e) {
			LOGGER.error("Fail to retrieve https port", e);
			result.putInt("httpsPort", 0);
		}
		return result;
	}
	
	/**
	 * Reports true when any VirtualHost enclosure contains SSLEngine with first value "on",
	 * compared case-insensitively. A directive without values throws and becomes failMessage.
	 */
	@RequestHandler("/apacheServer/checkSSLConfig")
	public MessageMap checkSSLConfig(MessageMap param) {
		MessageMap resultMap = new MessageMap();
		boolean sslYn = false;
		String apacheHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		try {
			EnclosureParser parser = ApacheConfUtil.getEnclosureParser(apacheHome);
			Enclosure[] virtualHostEnclosures = parser.getEnclosure("VirtualHost", true);
			for (Enclosure enclosure : virtualHostEnclosures) {
				for (Directive directive : enclosure.getDirectives()) {
					if (directive.getType().equals("SSLEngine")) {
						if (directive.getValues().get(0).equalsIgnoreCase("on")) {
							sslYn = true;
							break;
						}
					}
				}
			}
			resultMap.putBoolean("checkSSLConfig", sslYn);
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			resultMap.putString("failMessage", e.getMessage());
		}
		return resultMap;
	}
	
	/**
	 * Copies the default rule's six properties into the reply; a missing key gives null, and a
	 * missing file gives failMessage.
	 */
	@RequestHandler("/apacheServer/retrieveLscRules")
	public MessageMap retrieveLscRules(MessageMap param) {
		MessageMap result = new MessageMap();
		String apacheHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		String lscRulesPropertiesFilePath = getConcatPath(apacheHome, "/conf/extra/lsc-rules.properties");
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		try {
			Properties props = new Properties();
			fis = new FileInputStream(lscRulesPropertiesFilePath);
			bis = new BufferedInputStream(fis);
			props.load(bis);
			result.putString("startDt", props.getProperty("rule.default.start_dt"));
			result.putString("endDt", props.getProperty("rule.default.end_dt"));
			result.putString("requestHeader", props.getProperty("rule.default.request_header"));
			result.putString("requestCookie", props.getProperty("rule.default.request_cookie"));
			result.putString("requestUrl", props.getProperty("rule.default.request_url"));
			result.putString("forwardTarget", props.getProperty("rule.default.forward_target"));
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			result.putString("failMessage", e.getMessage());
		} finally {
			FileUtil.close(bis);
			FileUtil.close(fis);
		}
		return result;
	}
	
	/**
	 * Writes the default rule when useLsc is "Y", otherwise removes all six rule properties. With
	 * all "Y", the three request match keys are removed instead of written.
	 */
	@RequestHandler("/apacheServer/updateLscRules")
	public MessageMap updateLscRules(MessageMap param) {
		MessageMap result = new MessageMap();
		String apacheHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		String lscRulesPropertiesFilePath = getConcatPath(apacheHome, "/conf/extra/lsc-rules.properties");
		PropertiesConfiguration config = null;
		try {
			config = new PropertiesConfiguration(lscRulesPropertiesFilePath);
			config.getLayout().setGlobalSeparator("=");
		} catch (Exception e) {
			LOGGER.error("Fail to update lsc rules in /conf/extra/lsc-rules.properties",e);
			result.putString("failMessage", "Fail to update lsc rules in /conf/extra/lsc-rules.properties");
			return result;
		}
		String useLsc = param.getString("useLsc");
		String startDt = param.getString("startDt");
		String endDt = param.getString("endDt");
		String requestHeader = param.getString("requestHeader");
		String requestCookie = param.getString("requestCookie");
		String requestUrl = param.getString("requestUrl");
		String all = param.getString("all");
		String target = param.getString("forwardTarget");
		if ("Y".equals(useLsc)) {
			// Empty or missing start and end dates clear the property instead of writing an empty
			// value; the three match fields below follow the same rule.
			if ((startDt != null) && (startDt.length() > 0)) {
				config.setProperty("rule.default.start_dt", startDt);
			} else {
				config.clearProperty("rule.default.start_dt");
			}
			if ((endDt != null) && (endDt.length() > 0)) {
				config.setProperty("rule.default.end_dt", endDt);
			} else {
				config.clearProperty("rule.default.end_dt");
			}
			if ("Y".equals(all)) {
				config.clearProperty("rule.default.request_header");
				config.clearProperty("rule.default.request_cookie");
				config.clearProperty("rule.default.request_url");
			} else {
				if ((requestHeader != null) && (requestHeader.length() > 0)) {
					config.setProperty("rule.default.request_header", requestHeader);
				} else {
					config.clearProperty("rule.default.request_header");
				}
				if ((requestCookie != null) && (requestCookie.length() > 0)) {
					config.setProperty("rule.default.request_cookie", requestCookie);
				} else {
					config.clearProperty("rule.default.request_cookie");
				}
				if ((requestUrl != null) && (requestUrl.length() > 0)) {
					config.setProperty("rule.default.request_url", requestUrl);
				} else {
					config.clearProperty("rule.default.request_url");
				}
			}
			config.setProperty("rule.default.forward_target", target);
		} else {
			config.clearProperty("rule.default.start_dt");
			config.clearProperty("rule.default.end_dt");
			config.clearProperty("rule.default.request_header");
			config.clearProperty("rule.default.request_cookie");
			config.clearProperty("rule.default.request_url");
			config.clearProperty("rule.default.forward_target");
		}
		// The backup is taken outside the try, before the save, so a failed save leaves the
		// previous file and its backup.
		FileBackupUtil.createBackupFile("/conf/extra/lsc-rules.properties", "/history", apacheHome);
		try{
			config.save(apacheHome + "/conf/extra/lsc-rules.properties");
			FileBackupUtil.createBackupFile("/conf/extra/lsc-rules.properties", "/history", apacheHome);
		} catch(Exception e) {
			LOGGER.error("Fail to update lsc rules in /conf/extra/lsc-rules.properties",e);
			result.putString("failMessage", "Fail to update lsc rules in /conf/extra/lsc-rules.properties");
		}
		return result;
	}
	
	/**
	 * Re-saves every load balancer of the given virtual host with an empty member list through
	 * updateWasConnectorTabLoadBalancer. That clears their member settings and removes their URI
	 * patterns from the host's file.
	 */
	@RequestHandler("/apacheServer/deleteBalanceWorkersByVirtualHost")
	public void deleteBalanceWorkersByVirtualHost(MessageMap param) throws Exception {
		String apacheHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		String vhostId = param.getString("vhostId");
		List<MessageMap> loadBalanceMapList = retrieveLoadBalanceList(apacheHome, "");
		// Walks backwards so removing entries of other hosts does not shift indices still to be
		// visited.
		for (int i = loadBalanceMapList.size() - 1; i >= 0; i--) {
			MessageMap lb = loadBalanceMapList.get(i);
			if (!lb.getString("vhostId").equals(vhostId)) {
				loadBalanceMapList.remove(i);
			}
		}
		if (!loadBalanceMapList.isEmpty()) {
			for (MessageMap lb : loadBalanceMapList) {
				MessageMap request = new MessageMap();
				request.putString("serverName", param.getString("serverName"));
				request.putString("vhostId", vhostId);
				request.putString("name", lb.getString("loadBalanceValue"));
				request.putMessageMapList("workerList", new ArrayList<MessageMap>());

				// The reply of each call is discarded, so a failure for one load balancer shows
				// only in the log while the rest are still processed.
				updateWasConnectorTabLoadBalancer(request);
			}
		}
	}
}
