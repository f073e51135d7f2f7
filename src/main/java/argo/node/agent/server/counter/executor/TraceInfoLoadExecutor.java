/*
 * For each registered lena-web server, reads that day's trace access log line by line and turns
 * each line into a TracePack on the shared queue, then empties the file. getFormat turns the
 * configured log format into a map from format token to field position. splitLog cuts every log
 * line with the same quote, bracket and space rules, so getLogInfo can look a value up by its
 * format token. parseNumber turns numeric fields into int or long, with 0 when a field is absent
 * or malformed. State is kept only in the queue and the log file.
 */
package argo.node.agent.server.counter.executor;

import argo.agent.common.env.Environment;
import argo.common.data.pack.Pack;
import argo.common.data.pack.TracePack;
import argo.common.util.DateUtil;
import argo.node.agent.server.common.ArgoServer;
import argo.node.agent.server.common.vo.EnvInfo;
import argo.node.agent.server.util.ArgoServerUtil;
import argo.node.agent.server.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TraceInfoLoadExecutor implements CounterExecutor {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(TraceInfoLoadExecutor.class);
	private static String LOG_FILE_PREFIX = "ntrace_";
	private static String LOG_FORMAT = "\"%{X-Forwarded-For}i %h %l %u [%{%Y-%m-%d %T}t %{msec_frac}t] \\\"%r\\\" %U %>s %b %D \\\"%{LENA-UID}C\\\" %{LENA-WID}o %{LENA-AID}o %{LENA-SID}o %{TRACE_EVENT}o \\\"%{JSESSIONID}C\\\" %{LENA-TID}o %{LENA-ASTI}o %{LENA-ATS}o %{LENA-ATI}o\"";

	public TraceInfoLoadExecutor(BlockingQueue<Pack> queue) {
		this.queue = queue;
	}

	private final BlockingQueue<Pack> queue;

	@Override
	public void run() {
		String logFormat = Environment.getProperty("agent.trace.time.logformat", LOG_FORMAT);
		String logFilePref = Environment.getProperty("agent.trace.time.logfileprefix", LOG_FILE_PREFIX);

		List<ArgoServer> argoServerList = ArgoServerUtil.getArgoServerList("lena-web");
		for(ArgoServer argoServer: argoServerList) {
			
			String apacheHome = argoServer.getPath();
			String webName = argoServer.getId();
			EnvInfo envInfo = ArgoServerUtil.getEnvInfo(webName, apacheHome);
			String logHome = envInfo.getLogHome();
			String yyyymmdd = DateUtil.yyyymmdd();
			// Name is the prefix, the server id, ".log_" and the DateUtil.yyyymmdd() stamp, so
			// with the default prefix and id web01 it starts "ntrace_web01.log_".
			String logFileName = logFilePref + webName + ".log_" + yyyymmdd;
			
			// Drops the first and last character, which are the outer quotes of the default
			// format, so a configured format must be wrapped the same way; this line sits outside
			// the try, so a format under two characters throws out of run.
			Map<String, Integer> formatMap = getFormat(logFormat.substring(1,logFormat.length()-1));
			String logFilePath = FileUtil.getConcatPath(logHome, logFileName);
			BufferedReader reader = null;
			String line = null;
			FileOutputStream fos = null;
			try {
				File logFile = new File(logFilePath);
				if(logFile.exists()){
					reader= new BufferedReader(new FileReader(logFile));
					// The catch sits outside this loop, so an exception on any line stops reading
					// this file and skips the truncation below, while lines already added stay on
					// the queue.
					for(line = reader.readLine(); line != null; line = reader.readLine()) {
						List<String> logInfo = splitLog(line);
						// The bracketed date and millisecond pair is one field because getFormat
						// and splitLog both read a "[...] " group as a single token, and its text
						// must match "yyyy-MM-dd HH:mm:ss SSS".
						long startTime = DateUtil.getTime(getLogInfo(formatMap, logInfo, "%{%Y-%m-%d %T}t %{msec_frac}t"), "yyyy-MM-dd HH:mm:ss SSS");
						
						TracePack tracePack = new TracePack();
						tracePack.instName = getLogInfo(formatMap, logInfo, "%{LENA-AID}o");
						// The casts hold because parseNumber returns a Long for "long" and an
						// Integer for "int", 0L and 0 included.
						tracePack.elapsedTime = (Long)parseNumber(getLogInfo(formatMap, logInfo, "%D"), "long");
						// %D is in microseconds. The integer division already truncates, so
						// Math.round changes nothing: 2500 gives 2 ms. A missing or non-numeric %D
						// gives 0, as parseNumber does for elapsedTime.
						tracePack.lenaTTI = Math.round(tracePack.elapsedTime / 1000);
						tracePack.endTime = startTime + tracePack.lenaTTI;
						tracePack.jsessionid = getLogInfo(formatMap, logInfo, "%{JSESSIONID}C");
						tracePack.lenaAID = getLogInfo(formatMap, logInfo, "%{LENA-AID}o");
						tracePack.lenaSID = getLogInfo(formatMap, logInfo, "%{LENA-SID}o");
						tracePack.lenaTID = getLogInfo(formatMap, logInfo, "%{LENA-TID}o");
						tracePack.lenaUID = getLogInfo(formatMap, logInfo, "%{LENA-UID}C");
						tracePack.lenaWID = getLogInfo(formatMap, logInfo, "%{LENA-WID}o");
						tracePack.status = "";
						tracePack.traceEvent = getLogInfo(formatMap, logInfo, "%{TRACE_EVENT}o");
						tracePack.url = getLogInfo(formatMap, logInfo, "%U");
						tracePack.objType = "web";
						tracePack.lenaASTI = (Integer)parseNumber(getLogInfo(formatMap, logInfo, "%{LENA-ASTI}o"), "int");
						tracePack.lenaATI = (Integer)parseNumber(getLogInfo(formatMap, logInfo, "%{LENA-ATI}o"), "int");
						tracePack.lenaWTS = startTime;
						tracePack.lenaATS = (Long)parseNumber(getLogInfo(formatMap, logInfo, "%{LENA-ATS}o"), "long");
						// When %{LENA-ATS}o is absent or not a number, lenaATS is 0 and this
						// becomes the negated start time.
						tracePack.lenaWATI = (int) (tracePack.lenaATS - startTime);

						this.queue.add(tracePack);
					}
					// truncate the log file once its entries have been queued
					fos = new FileOutputStream(logFilePath);
				
				}

			} catch (Exception e) {
				LOGGER.debug(e.getMessage(), e);
			} finally {		
				try {
					if (reader != null)
						reader.close();
					
					if (fos != null) {
						fos.close();
					}
				} catch (Exception e) {}
			}
		}
	}

	@Override
	public void destroy() {
	}


	/**
	 * Get format information from LOG_FORMAT
	 * 
	 * @param format
	 * @return map {key = format field, value=field order}
	 */
	public static Map<String, Integer> getFormat(String format) {
		// With the default format the keys come out as %{X-Forwarded-For}i at 0, %h 1, %l 2, %u 3,
		// the bracketed time pair 4, %r 5, %U 6, %>s 7, %b 8, %D 9 and so on; a token that appears
		// twice keeps its last position.
		Map<String, Integer> formatMap = new HashMap<String, Integer>();
		int index = 0;
		int start = 0;
		int end = 0;
		boolean groupYn = false;
		// Unescapes the \" pairs left in the configured string, so quoted fields start with a
		// plain quote character.
		format = format.replace("\\\"", "\"");
		while(start < format.length()) {
			groupYn = false;			
			if(format.substring(start,start+1).equals("\"")) {  //quote
				start += 1;
				end = format.indexOf("\" ", start+1);
				groupYn = true;
			} else if(format.substring(start,start+1).equals("[")) {	//brace
				start += 1;
				end = format.indexOf("] ", start+1);
				groupYn = true;
			} else {
				end = format.indexOf(" ", start+1);
			}
			if(end < 0) end = format.length();
			formatMap.put(format.substring(start,end), index);
			// For a quoted or bracketed field end is on the closing mark, so the extra step skips
			// both it and the following space.
			start = end + 1; 
			if(groupYn) start += 1;
			index++;
		}
		return formatMap;
		
	}
	
	/**
	 * Get log value
	 * 
	 * @param format
	 * @param logList
	 * @param target format string to retrieve
	 * @return log value, or empty string if not found
	 */
	public static String getLogInfo(Map<String, Integer> format, List<String> logList, String target) {
		// Returns "" both for a token missing from the format and for a line with fewer fields
		// than the format, so a short line yields empty values instead of an exception.
		Integer index = format.get(target);
		if(index == null) {
			return "";
		}
		if(index >= logList.size()) {
			return "";
		}
		return logList.get(index);
	}
	
	/**
	 * Parse Number from string
	 * 
	 * @param strNum string represents number
	 * @param type "int" or "long"
	 * @return parsed number, or 0 if parsing fails
	 */
	public static Number parseNumber(String strNum, String type) {
		// Any type other than "int" is parsed as long; null or non-numeric text throws inside
		// parseInt or parseLong and is turned into 0.
		if(type.equals("int")) {
			try {
				return Integer.parseInt(strNum);
			} catch (Exception e) {
				return 0;
			}
		} else {
			try {
				return Long.parseLong(strNum);
			} catch (Exception e) {
				return 0L;
			}
		}
	}
	
	/**
	 * Uses the same splitting rules as getFormat, so that field positions in a line line up with
	 * the format map. In a line, an unquoted list value such as a forwarded-for header ("a, b")
	 * stays one field.
	 */
	public static List<String> splitLog(String line) {
		List<String> result = new ArrayList<String>();
		int start = 0;
		int end = 0;
		boolean groupYn = false;

		while(start < line.length()) {
			groupYn = false;			
			if(line.substring(start,start+1).equals("\"")) {  //quote
				start += 1;
				end = line.indexOf("\" ", start+1);
				groupYn = true;
			} else if(line.substring(start,start+1).equals("[")) {	//brace
				start += 1;
				end = line.indexOf("] ", start+1);
				groupYn = true;
			} else {
				// A field ending in a comma is extended to the next space, so "a, b" stays one
				// field and the positions after it keep matching getFormat.
				end = line.indexOf(" ", start+1);
				while(end > 0 && line.charAt(end-1) == ',') end = line.indexOf(" ", end+1);
			}
			if(end < 0) end = line.length();
			result.add(line.substring(start,end));
			start = end + 1; 
			if(groupYn) start += 1;
		}
		return result;
		
	}	

}
