/*
 * Reports the system properties or the environment variables of a running server process as a flat
 * MessageMap. Both handlers find the process by matching "-Dcatalina.home=" plus the server home,
 * and reply only with a failMessage when no process is found. Properties come back sorted by name,
 * and the environment is taken from the process when possible and otherwise from the output of the
 * server's print-env script.
 */
package argo.node.agent.server.handler;

import argo.agent.common.annotations.RequestHandler;
import argo.agent.common.executor.CommandExecutor;
import argo.agent.common.message.MessageMap;
import argo.agent.common.util.SystemUtil;
import argo.node.agent.server.util.ArgoServerUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

public class EnvironmentHandler {
	/**
	 * Copies each system property of the running server into the reply, key by key.
	 */
	@RequestHandler("/environment/getAgentProperties")
	public MessageMap getAgentProperties(MessageMap param) {
		MessageMap returnPack = new MessageMap();
		String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		// the server process is identified by its catalina.home argument
		long pid = SystemUtil.getProcessID("-Dcatalina.home=" + catalinaHome);
		// A negative process id means no running process carries the expected catalina.home
		// argument.
		if (pid < 0) {
			returnPack.putString("failMessage", "Server is not running.");
			return returnPack;
		}
		Properties systemProperties = SystemUtil.getSystemProperties(pid);
		// The TreeMap only orders the names; each value is still read from the original
		// Properties.
		SortedMap sortedSystemProperties = new TreeMap<>(systemProperties);
		for (Iterator iterator = sortedSystemProperties.keySet().iterator(); iterator.hasNext();) {
			String propertyName = (String) iterator.next();
			String propertyValue = systemProperties.getProperty(propertyName);
			returnPack.putString(propertyName, propertyValue);
		}

		return returnPack;
	}

	@RequestHandler("/environment/getAgentEnv")
	public MessageMap getAgentEnv(MessageMap param) {
		MessageMap returnPack = new MessageMap();
		String catalinaHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		// the server process is identified by its catalina.home argument
		long pid = SystemUtil.getProcessID("-Dcatalina.home=" + catalinaHome);
		if (pid < 0) {
			returnPack.putString("failMessage", "Server is not running.");
			return returnPack;
		}
		// A null result switches to running print-env from the server's bin directory.
		Map<String, String> systemEnv = SystemUtil.getSystemEnvironment(pid);
		if (systemEnv == null) {
			// fall back to the server's print-env script and parse its KEY=VALUE lines
			systemEnv = new HashMap<>();
			CommandExecutor commandExecutor = new CommandExecutor(catalinaHome + File.separator + "bin");
			// A nonzero exit leaves the map empty, so the reply has no entries and no failMessage.
			int exitValue = commandExecutor.execute("print-env",null,null,true);
			if(exitValue == 0) {
				String result = commandExecutor.getOut().toString();
				String[] list = result.split("\n");
				for(String var : list) {
					// Splitting at the first '=' keeps later ones in the value: "A=b=c" yields key
					// "A" and value "b=c", and lines without '=' are skipped.
					int split = var.indexOf("=");
					if(split>=0) {
						String key = var.substring(0,split);
						String value = var.substring(split+1, var.length()).trim();
						systemEnv.put(key, value);
					}
				}
			}
		}
		for (Iterator iterator = systemEnv.keySet().iterator(); iterator.hasNext();) {
			String propertyName = (String) iterator.next();
			String propertyValue = systemEnv.get(propertyName);
			returnPack.putString(propertyName, propertyValue);
		}

		return returnPack;
	}
}
