/*
 * Handles agent requests that list, read, create, update and delete Apache virtual hosts, each
 * kept in its own conf/extra/vhost/<vhostId>.conf file with companion rewrite, ssl, proxy and
 * uriworkermap files named after the same id. Read handlers parse the server's configuration into
 * VirtualHost enclosures and return them as JSON. updateVhost and updateVhostSlbResource edit the
 * parsed enclosures in memory, write each affected file through a ".tmp" file, and back up the old
 * file into "history" before renaming. They then run an Apache configuration test and copy the
 * backups back when it fails. createVhost writes a template file and then hands the same request
 * to updateVhost.
 */
package argo.node.agent.server.handler;

import argo.agent.apacheconfparser.global.Const;
import argo.agent.apacheconfparser.parser.ConfigurationLine;
import argo.agent.apacheconfparser.parser.Directive;
import argo.agent.apacheconfparser.parser.Enclosure;
import argo.agent.apacheconfparser.parser.EnclosureParser;
import argo.agent.apacheconfparser.parser.File;
import argo.agent.apacheconfparser.parser.Parser;
import argo.agent.common.annotations.RequestHandler;
import argo.agent.common.message.MessageMap;
import argo.node.agent.server.util.ApacheConfUtil;
import argo.node.agent.server.util.ArgoServerUtil;
import argo.node.agent.server.util.FileBackupUtil;
import argo.node.agent.server.util.FileUtil;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import lena.license.common.util.SystemUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state, so each request rebuilds its view of the configuration by reparsing it
 * from the server's install path.
 */
public class VirtualHostHandler {
	private static final Logger LOGGER = LoggerFactory.getLogger(VirtualHostHandler.class);
	/**
	 * Platform line separator, used only by the template in createVhostFile; the other builders
	 * join lines with "\n" or Const.newLine.
	 */
	private static final String NEW_LINE = System.getProperty("line.separator");
	
	/**
	 * Returns every VirtualHost enclosure except those parsed from a file ending in
	 * httpd-vhosts.conf, as a JSON array, together with the server's MPM type.
	 */
	@RequestHandler("/apacheServer/retrieveVhostList")
	public MessageMap retrieveVhostList(MessageMap param) {
		MessageMap resultMap = new MessageMap();
		
		String serverName = param.getString("serverName");
		String apacheHome = ArgoServerUtil.getArgoServer(serverName).getPath();
		// Resolved before the try block, so a failure in the server or environment lookup is not
		// turned into a failMessage here.
		String mpmType = ArgoServerUtil.getEnvInfo(serverName, apacheHome).getMpmType();
		
		try {
			EnclosureParser parser = ApacheConfUtil.getEnclosureParser(apacheHome);
			// The second argument is passed as true in every lookup in this class, so all handlers
			// see the same set of enclosures.
			Enclosure[] virtualHostEnclosures = parser.getEnclosure("VirtualHost", true);
			ArrayList<Enclosure> enclosureList = new ArrayList<Enclosure>();
			
			for(Enclosure enclosure : virtualHostEnclosures) {
				// Only the suffix of the path is tested, so a file such as "my-httpd-vhosts.conf"
				// is excluded as well.
				if(!enclosure.getFile().endsWith("httpd-vhosts.conf")) {
					enclosureList.add(enclosure);
				}
			}
			
			ObjectMapper mapper = new ObjectMapper();
			// The list is copied into an array so that Jackson serializes a plain JSON array of
			// enclosures.
			String jsonString  = mapper.writeValueAsString(enclosureList.toArray(new Enclosure[0]));
			
			resultMap.putString("virtualHostEnclosures", jsonString);
			resultMap.putString("mpmType", mpmType);
			
			return resultMap;
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			
			// On failure the map carries only failMessage; virtualHostEnclosures and mpmType are
			// absent.
			resultMap.putString("failMessage", e.getMessage());
			
			return resultMap;
		}
	}
	
	/**
	 * Returns the enclosures belonging to one vhost id as JSON, plus the text of its rewrite file
	 * when that file exists.
	 */
	@RequestHandler("/apacheServer/retrieveVhost")
	public MessageMap retrieveVhost(MessageMap param) {
		MessageMap resultMap = new MessageMap();
		
		String apacheHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();

		BufferedReader br = null;
		
		try {
			// Throws before any path is built from the id; the exception becomes a failMessage in
			// the catch below.
			checkVhostId(param.getString("vhostId"));
			
			EnclosureParser parser = ApacheConfUtil.getEnclosureParser(apacheHome);
			Enclosure[] virtualHostEnclosures = parser.getEnclosure("VirtualHost", true);
			ArrayList<Enclosure> matchingVirtualHostEnclosures = new ArrayList<Enclosure>();
			
			for(Enclosure virtualHostEnclosure : virtualHostEnclosures) {
				// Get file group match with vhostId
				String fileName = virtualHostEnclosure.getFile().replaceAll("\\\\", "/");
				// Takes the file name after the last slash and drops its last five characters,
				// which removes a ".conf" extension: "/opt/apache/conf/extra/vhost/web01.conf"
				// gives "web01". Backslashes were turned into slashes above so that Windows paths
				// split the same way.
				String vhostId = fileName.substring(fileName.lastIndexOf('/') + 1, fileName.length() - 5);
				if(vhostId.equals(param.getString("vhostId"))) {
					matchingVirtualHostEnclosures.add(virtualHostEnclosure);
				}
			}
			
			ObjectMapper mapper = new ObjectMapper();
			String jsonString  = mapper.writeValueAsString(matchingVirtualHostEnclosures.toArray(new Enclosure[0]));
			
			resultMap.putString("virtualHostEnclosures", jsonString);
			
			// Read rewriteConf file.
			File rewriteConfFile = new File(apacheHome + "/conf/extra/rewrite/rewrite_" + param.getString("vhostId") + ".conf");
			StringBuffer rewriteConf = new StringBuffer();
			
			// When there is no rewrite file the rewriteConf key is left out entirely rather than
			// set to an empty string.
			if(rewriteConfFile.exists()) {
				br = new BufferedReader(new FileReader(rewriteConfFile));
				
				for(String line = br.readLine(); line != null; line = br.readLine()) {
					// Every line is ended with "\n" whatever the platform, so the caller receives
					// uniform line endings.
					rewriteConf.append(line).append("\n");
				}
				
				resultMap.putString("rewriteConf", rewriteConf.toString());
			}
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			
			resultMap.putString("failMessage", e.getMessage());
		} finally {
			// The reader is closed on both the success and the failure path; it stays null when no
			// rewrite file exists.
			FileUtil.close(br);
		}
		
		return resultMap;
	}
	
	/**
	 * Creates the vhost file and an empty uriworkermap file, then applies the request's settings
	 * by calling updateVhost with the same parameters.
	 */
	@RequestHandler("/apacheServer/createVhost")
	public MessageMap createVhost(MessageMap param) {
		MessageMap resultMap = new MessageMap();
		
		String apacheHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		
		try {
			checkVhostId(param.getString("vhostId"));
			// The template written here must exist before updateVhost runs, because updateVhost
			// finds the vhost only by reparsing the configuration.
			createVhostFile(apacheHome, param.getString("vhostId"));
			
			// Matches the JkMountFile path written into the template, so the mount file named
			// there exists from the start.
			String uriWokerMapFilePath = "/conf/extra/uriworkermap/uriworkermap_" + param.getString("vhostId") + ".properties";
			File file  = new File(apacheHome + uriWokerMapFilePath);
			file.createNewFile();
			
			// The map returned by updateVhost replaces this one, so its failMessage or
			// apacheSslPassUsed entries reach the caller unchanged.
			resultMap = updateVhost(param);
		
			return resultMap;
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			
			resultMap.putString("failMessage", e.getMessage());
		}
		
		return resultMap;
	}
	
	/**
	 * Overwrites conf/extra/vhost/<vhostId>.conf with a VirtualHost template whose port, document
	 * root and log paths are ${...} variables for Apache to expand.
	 */
	private void createVhostFile(String apacheHome, String vhostId) throws Exception {
		checkVhostId(vhostId);
		String vhostConfFileStr = "/conf/extra/vhost/" + vhostId + ".conf";
		File vhostConfFile = new File(apacheHome + vhostConfFileStr);
		PrintWriter out = null;
		
		try {
			out = new PrintWriter(vhostConfFile);
			StringBuffer vhostFileContent = new StringBuffer();
			
			// Only the first VirtualHost line is written without leading spaces; directives are
			// indented by five spaces and Directory contents by nine, the same widths updateVhost
			// uses for the lines it inserts.
			vhostFileContent.append("<VirtualHost *:${SERVICE_PORT}>").append(NEW_LINE);
			vhostFileContent.append("     DocumentRoot \"${DOC_ROOT}\"").append(NEW_LINE);
			vhostFileContent.append("     ServerName localhost").append(NEW_LINE);
			vhostFileContent.append("     #ServerAlias localhost").append(NEW_LINE);
			// Both log directives pipe through rotatelogs so that each log file name carries its
			// date.
			vhostFileContent.append("     ErrorLog \"|${ENGN_HOME}/bin/rotatelogs ${LOG_HOME}/error_${SERVER_ID}.log_%Y%m%d 86400 +540\"").append(NEW_LINE);
			vhostFileContent.append("     CustomLog \"|${ENGN_HOME}/bin/rotatelogs ${LOG_HOME}/access_${SERVER_ID}.log_%Y%m%d 86400 +540\" common env=!nolog").append(NEW_LINE);
			// The vhost id appears in the mount file name, pairing this VirtualHost with the
			// uriworkermap file that createVhost creates.
			vhostFileContent.append("     JkMountFile \"${INSTALL_PATH}/conf/extra/uriworkermap/uriworkermap_").append(vhostId).append(".properties\"").append(NEW_LINE);
			vhostFileContent.append("     <Directory \"${DOC_ROOT}\">").append(NEW_LINE);
			vhostFileContent.append("         Options -Indexes -FollowSymLinks").append(NEW_LINE);
			vhostFileContent.append("         AllowOverride AuthConfig").append(NEW_LINE);
			vhostFileContent.append("         Require method GET POST HEAD").append(NEW_LINE);
			vhostFileContent.append("     </Directory>").append(NEW_LINE);
			vhostFileContent.append("</VirtualHost>").append(NEW_LINE);
			
			out.write(vhostFileContent.toString());
		} finally {
			FileUtil.close(out);
		}
	}

	/**
	 * Rewrites one vhost's file to match the request and switches its rewrite, proxy and SSL
	 * companion files on or off. Files are written in a fixed order: vhost, ssl, rewrite, proxy,
	 * httpd.conf. The backup path returned for each is kept so that a failed configuration test
	 * can restore it.
	 */
	@RequestHandler("/apacheServer/updateVhost")
	public MessageMap updateVhost(MessageMap param) {
		MessageMap resultMap = new MessageMap();
		
		String apacheHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		
		try {
			EnclosureParser parser = ApacheConfUtil.getEnclosureParser(apacheHome);
			Enclosure[] virtualHostEnclosures = parser.getEnclosure("VirtualHost", true);
			ArrayList<Enclosure> matchingVirtualHostEnclosures = new ArrayList<Enclosure>();
			ArrayList<Enclosure> unMatchingVirtualHostEnclosures = new ArrayList<Enclosure>();
			
			// Checked after parsing, so a parse failure is reported before an invalid id would be.
			checkVhostId(param.getString("vhostId"));
			
			// Separate by file group.
			for(Enclosure virtualHostEnclosure : virtualHostEnclosures) {
				// Get file group match with vhostId
				String fileName = virtualHostEnclosure.getFile().replaceAll("\\\\", "/");
				// Enclosures are grouped by the file they came from; those from other files are
				// kept only to test whether another vhost still includes an SSL file.
				String vhostId = fileName.substring(fileName.lastIndexOf('/') + 1, fileName.length() - 5);
				
				if(vhostId.equals(param.getString("vhostId"))) {
					matchingVirtualHostEnclosures.add(virtualHostEnclosure);
				} else {
					unMatchingVirtualHostEnclosures.add(virtualHostEnclosure);
				}
			}
			
			// Becomes true if any matching enclosure already had a proxy Include; with the proxy
			// flag, it decides below whether balance workers are removed.
			boolean wasProxyVhost = false;
			StringBuffer vhostFileContent = new StringBuffer();
			// Stays empty unless the SSL branches below rebuild httpd.conf; an empty value means
			// httpd.conf is neither written nor backed up.
			String httpdConf = "";
			
			for(Enclosure virtualHostEnclosure : matchingVirtualHostEnclosures) {
				String fileName = virtualHostEnclosure.getFile().replaceAll("\\\\", "/");
				int serverAliasIndex = 0;
				int customLogIndex = 0;
				int includeIndex = 0;
				String whiteSpace = "     ";
				boolean includeRewrite = false;
				boolean includeProxy = false;
				boolean docRootExist = false;
				boolean serverNameExist = false;
				boolean errorLogExist = false;
				// Missing directives are inserted from index 1, directly after the opening line.
				// Example: if DocumentRoot, ServerName and ErrorLog are all missing they land at
				// 1, 2 and 3, with serverAliasIndex 3 and customLogIndex 4.
				int recoveryIndex = 1;
				
				for(Directive directive : virtualHostEnclosure.getDirectives()) {
					if(directive.getType().equals("DocumentRoot")) {
						docRootExist = true;
					} else if(directive.getType().equals("ServerName")) {
						serverNameExist = true;
					} else if(directive.getType().equals("ErrorLog")) {
						errorLogExist = true;
					}
				}
				
				// The first loop only records which required directives exist; inserting them
				// before the editing loop lets that loop take its positions from them.
				if(!docRootExist) {
					ConfigurationLine configurationLine = new ConfigurationLine();
					configurationLine.setFile(fileName);
					configurationLine.setProcessedLine("DocumentRoot " + param.getString("documentRoot"));
					configurationLine.setLine(whiteSpace + "DocumentRoot " + param.getString("documentRoot"));
					virtualHostEnclosure.addConfigurationLineWithIndex(recoveryIndex++, configurationLine);
				}
				
				if(!serverNameExist) {
					ConfigurationLine configurationLine = new ConfigurationLine();
					configurationLine.setFile(fileName);
					configurationLine.setProcessedLine("ServerName " + param.getString("_serverName"));
					configurationLine.setLine(whiteSpace + "ServerName " + param.getString("_serverName"));
					virtualHostEnclosure.addConfigurationLineWithIndex(recoveryIndex++, configurationLine);
					// Aliases go directly after the inserted ServerName line; when ServerName
					// already exists, the editing loop sets this position instead.
					serverAliasIndex = recoveryIndex;
				}
				
				if(!errorLogExist) {
					ConfigurationLine configurationLine = new ConfigurationLine();
					configurationLine.setFile(fileName);
					configurationLine.setProcessedLine("ErrorLog " + param.getString("errorLog"));
					configurationLine.setLine(whiteSpace + "ErrorLog " + param.getString("errorLog"));
					virtualHostEnclosure.addConfigurationLineWithIndex(recoveryIndex++, configurationLine);
					// CustomLog lines go directly after ErrorLog; the editing loop sets this
					// position when ErrorLog already existed.
					customLogIndex = recoveryIndex;
				}
				
				// Remembered so that the mod_jk mount line can be dropped when the proxy Include
				// is added.
				Directive jkMountFileDirective = null;
				
				for(Directive directive : virtualHostEnclosure.getDirectives()) {
					if(directive.getType().equals("ServerName")) {
						ArrayList<String> values = new ArrayList<String>();
						values.add(param.getString("_serverName"));
						directive.setValues(values);
						// Writes the changed directive back into its configuration line so the new
						// value appears when the enclosure is turned into text.
						virtualHostEnclosure.replaceConfigurationLine(directive);
						
						// The position is set only while it is still zero, so a position fixed by
						// an inserted ServerName line is kept.
						if(serverAliasIndex == 0) {
							serverAliasIndex = virtualHostEnclosure.getConfigurationLineIndex(directive.getConfigurationLine()) + 1;
						}
					} else if(directive.getType().equals("DocumentRoot")) {
						ArrayList<String> values = new ArrayList<String>();
						values.add(param.getString("documentRoot"));
						directive.setValues(values);
						virtualHostEnclosure.replaceConfigurationLine(directive);
					} else if(directive.getType().equals("ServerAlias")) {
						// All existing aliases are removed here and rebuilt from the serverAlias
						// list, so the list fully replaces them.
						virtualHostEnclosure.removeConfigurationLine(directive);
					} else if(directive.getType().equals("ErrorLog")) {
						ArrayList<String> values = new ArrayList<String>();
						values.add(param.getString("errorLog"));
						directive.setValues(values);
						virtualHostEnclosure.replaceConfigurationLine(directive);
						
						if(customLogIndex == 0) {
							customLogIndex = virtualHostEnclosure.getConfigurationLineIndex(directive.getConfigurationLine()) + 1;
						}
						
						// Defaults the include position to the line after ErrorLog; any Include
						// directive met later in the loop moves it further down.
						if(includeIndex == 0) {
							includeIndex = virtualHostEnclosure.getConfigurationLineIndex(directive.getConfigurationLine()) + 1;
						}
					} else if(directive.getType().equals("CustomLog")) {
						virtualHostEnclosure.removeConfigurationLine(directive);
					} else if(directive.getType().equals("Include")) {
						// Each Include moves the insertion point below itself, so new Include
						// lines go after the last Include seen.
						includeIndex = virtualHostEnclosure.getConfigurationLineIndex(directive.getConfigurationLine()) + 1;
						
						if(directive.getValues().get(0).contains("rewrite")) {
							includeRewrite = true;
							
							// Removing the line shifts the lines after it up by one, so the index
							// is decremented to keep pointing just after the last line still
							// present.
							if(!param.getBoolean("rewrite")) {
								virtualHostEnclosure.removeConfigurationLine(directive);
								includeIndex--;
							}
						}
						
						if(directive.getValues().get(0).contains("proxy")) {
							includeProxy = true;
							wasProxyVhost = true;
							
							if(!param.getBoolean("proxy")) {
								virtualHostEnclosure.removeConfigurationLine(directive);
								includeIndex--;
							}
						}
						
						if(directive.getValues().get(0).contains("ssl")) {
							if(!param.getBoolean("ssl")) {
								virtualHostEnclosure.removeConfigurationLine(directive);
								includeIndex--;
							}
						}
					} else if(directive.getType().equals("JkMountFile")) {
						jkMountFileDirective = directive;
					}
				}
				
				// Inserting each alias pushes later lines down one place, which is why
				// includeIndex is raised once per alias.
				List<String> serverAliases = param.getStringList("serverAlias");
				for(String serverAlias : serverAliases) {
					ConfigurationLine configurationLine = new ConfigurationLine();
					configurationLine.setFile(fileName);
					configurationLine.setProcessedLine("ServerAlias " + serverAlias);
					configurationLine.setLine(whiteSpace + "ServerAlias " + serverAlias);
					virtualHostEnclosure.addConfigurationLineWithIndex(serverAliasIndex++, configurationLine);
					
					// Example: with includeIndex 7 and two aliases inserted before it, the Include
					// point becomes 9.
					includeIndex++;
				}
				
				List<String> customLogs = param.getStringList("customLog");
				for(String customLog : customLogs) {
					ConfigurationLine configurationLine = new ConfigurationLine();
					configurationLine.setFile(fileName);
					configurationLine.setProcessedLine("CustomLog " + customLog);
					configurationLine.setLine(whiteSpace + "CustomLog " + customLog);
					virtualHostEnclosure.addConfigurationLineWithIndex(customLogIndex++, configurationLine);
					
					includeIndex++;
				}
				
				// Directory enclosure
				int requireIndex = 0;
				whiteSpace = "         ";
				// Only the first nested enclosure is edited, taken to be the Directory block; a
				// VirtualHost with no nested enclosure skips this section.
				Enclosure[] directoryEnclosures = virtualHostEnclosure.getEnclosures();
				
				if(directoryEnclosures.length > 0) {
					Enclosure directoryEnclosure = directoryEnclosures[0];
					// Sets the Directory block's value to the document root and writes it back
					// into its opening line.
					directoryEnclosure.setValue(param.getString("documentRoot"));
					directoryEnclosure.replaceValue();
					
					for(Directive directive : directoryEnclosure.getDirectives()) {
						if(directive.getType().equals("Options")) {
							ArrayList<String> values = new ArrayList<String>();
							values.add(param.getString("directoryOptions"));
							directive.setValues(values);
							directoryEnclosure.replaceConfigurationLine(directive);
						} else if(directive.getType().equals("AllowOverride")) {
							ArrayList<String> values = new ArrayList<String>();
							values.add(param.getString("directoryAllowOverride"));
							directive.setValues(values);
							directoryEnclosure.replaceConfigurationLine(directive);
							
							// Require lines are placed after the first AllowOverride; without one,
							// requireIndex stays 0.
							if(requireIndex == 0) {
								requireIndex = directoryEnclosure.getConfigurationLineIndex(directive.getConfigurationLine()) + 1;
							}
						} else if(directive.getType().equals("Require")) {
							// Existing Require lines are removed and rebuilt from the
							// directoryRequire list, in the list's order.
							directoryEnclosure.removeConfigurationLine(directive);
						}
					}
					
					List<String> directoryRequires = param.getStringList("directoryRequire");
					for(String directoryRequire : directoryRequires) {
						ConfigurationLine configurationLine = new ConfigurationLine();
						configurationLine.setFile(fileName);
						configurationLine.setProcessedLine("Require " + directoryRequire);
						configurationLine.setLine(whiteSpace + "Require " + directoryRequire);
						// The index grows after each insert so that the Require lines keep their
						// list order.
						directoryEnclosure.addConfigurationLineWithIndex(requireIndex++, configurationLine);
					}
				}
				
				// Include rewrite
				if(!includeRewrite && param.getBoolean("rewrite")) {
					// Runs only when no rewrite Include was found and rewrite is requested; an
					// Include already present is kept unchanged.
					ConfigurationLine configurationLine = new ConfigurationLine();
					configurationLine.setFile(fileName);
					String rewriteIncludePath = "\"${INSTALL_PATH}/conf/extra/rewrite/rewrite_" + param.getString("vhostId") + ".conf\"";
					configurationLine.setProcessedLine("Include " + rewriteIncludePath);
					configurationLine.setLine(whiteSpace + "Include " + rewriteIncludePath);
					virtualHostEnclosure.addConfigurationLineWithIndex(includeIndex, configurationLine);
				}
				
				// Include proxy
				if(!includeProxy && param.getBoolean("proxy")) {
					// Turning proxying on adds the proxy Include and drops the JkMountFile line,
					// so requests are routed through the proxy file rather than mod_jk.
					ConfigurationLine configurationLine = new ConfigurationLine();
					configurationLine.setFile(fileName);
					String proxyIncludePath = "\"${INSTALL_PATH}/conf/extra/proxy/proxy_" + param.getString("vhostId") + ".conf\"";
					configurationLine.setProcessedLine("Include " + proxyIncludePath);
					configurationLine.setLine(whiteSpace + "Include " + proxyIncludePath);
					virtualHostEnclosure.addConfigurationLineWithIndex(includeIndex, configurationLine);
					
					// Stays null when the enclosure has no JkMountFile line; then there is nothing
					// to remove.
					if(jkMountFileDirective != null) {
						virtualHostEnclosure.removeConfigurationLine(jkMountFileDirective);
					}
				} else if(includeProxy && !param.getBoolean("proxy")){
					ConfigurationLine configurationLine = new ConfigurationLine();
					configurationLine.setFile(fileName);
					String jkMountFilePath = "\"${INSTALL_PATH}/conf/extra/uriworkermap/uriworkermap_" + param.getString("vhostId") + ".properties\"";
					configurationLine.setProcessedLine("JkMountFile " + jkMountFilePath);
					configurationLine.setLine(whiteSpace + "JkMountFile " + jkMountFilePath);
					virtualHostEnclosure.addConfigurationLineWithIndex(includeIndex, configurationLine);
				}
				
				// SSL disabled: drop the second (SSL) virtual host and the httpd-ssl include if no other vhost uses SSL
				if(	matchingVirtualHostEnclosures.size() == 2
					&& virtualHostEnclosure.getValue().equals(matchingVirtualHostEnclosures.get(1).getValue())
					&& !param.getBoolean("ssl")
				) {
					// True when any Include in another vhost's file mentions "ssl"; httpd-ssl is
					// then left in httpd.conf because that vhost still uses it.
					boolean sslInclude = false;
					
					for(Enclosure unMatchingvirtualHostEnclosure : unMatchingVirtualHostEnclosures) {
						for(Directive directive : unMatchingvirtualHostEnclosure.getDirectives()) {
							if(directive.getType().equals("Include") && directive.getValues().get(0).contains("ssl")) {
								sslInclude = true;
								break;
							}
						}
					}
					
					// Rebuilds httpd.conf without its httpd-ssl Include and tells the caller that
					// the SSL pass phrase is no longer used.
					if(!sslInclude) {
						httpdConf = removeIncludeSsl(apacheHome);
						resultMap.putString("apacheSslPassUsed", "N");
					}
					
					// The enclosure is left out of vhostFileContent, so the rewritten file keeps
					// only the first VirtualHost of the pair.
					continue;
				}
				
				// Set virtual host file content.
				vhostFileContent.append(virtualHostEnclosure.toStringExceptInclude());
				// A separator line is added after each VirtualHost block written to the vhost
				// file.
				vhostFileContent.append(Const.newLine);
				
				// SSL enabled on a single virtual host: add an SSL copy of it and include httpd-ssl
				if(	matchingVirtualHostEnclosures.size() == 1
					&& param.getBoolean("ssl")
				) {
					// The same enclosure object is changed after its plain copy was appended, so
					// the file gets a second block that differs in its port and its ssl Include.
					virtualHostEnclosure.setValue("*:" + param.getString("sslPort"));
					virtualHostEnclosure.replaceValue();
					
					ConfigurationLine configurationLine = new ConfigurationLine();
					configurationLine.setFile(fileName);
					String sslIncludePath = "\"${INSTALL_PATH}/conf/extra/ssl/ssl_" + param.getString("vhostId") + ".conf\"";
					configurationLine.setProcessedLine("Include " + sslIncludePath);
					configurationLine.setLine(whiteSpace + "Include " + sslIncludePath);
					virtualHostEnclosure.addConfigurationLineWithIndex(includeIndex, configurationLine);
					
					// Only happens when exactly one enclosure matched; with two matching
					// enclosures and ssl on, both are written unchanged by this branch.
					vhostFileContent.append(virtualHostEnclosure.toStringExceptInclude());
					vhostFileContent.append(Const.newLine);
					
					// Adds the httpd-ssl Include to httpd.conf unless one is already there, and
					// reports that the SSL pass phrase is used.
					httpdConf = addIncludeSsl(apacheHome);
					resultMap.putString("apacheSslPassUsed", "Y");
				}
			}
			
			// 1. Conf file
			String vhostConfFileStr = "/conf/extra/vhost/" + param.getString("vhostId") + ".conf";
			// The new text goes to a ".tmp" sibling first; the real file is replaced only after
			// the old one has been backed up.
			File vhostConfFile = new File(apacheHome + vhostConfFileStr);
			File vhostConfTmpFile = new File(apacheHome + vhostConfFileStr + ".tmp");
			String vhostConfBackupFile = "";
			PrintWriter out = null;
			
			try {
				// If the writer cannot be opened, the finally block still runs and replaces the
				// file with whatever the ".tmp" path holds.
				out = new PrintWriter(vhostConfTmpFile);
				out.write(vhostFileContent.toString());
			} finally {
				FileUtil.close(out);
				
				// The returned backup path is relative to apacheHome; the rollback below prefixes
				// apacheHome to it.
				vhostConfBackupFile = FileBackupUtil.createBackupFile(vhostConfFileStr, "history", apacheHome);
				vhostConfFile.delete();
				vhostConfTmpFile.renameTo(vhostConfFile);
			}
			
			// 2. Ssl Conf file
			String sslConfFileStr = "/conf/extra/ssl/ssl_" + param.getString("vhostId") + ".conf";
			File sslConfFile = new File(apacheHome + sslConfFileStr);
			String sslConfBackupFile = "";
			
			// With ssl on, the ssl file is rebuilt from scratch on each update; with ssl off an
			// existing file is backed up and deleted.
			if(param.getBoolean("ssl")) {
				File sslConfTmpFile = new File(apacheHome + sslConfFileStr + ".tmp");
				
				// Set Content.
				out = null;
				try {
					out = new PrintWriter(sslConfTmpFile);
					// SSLEngine is always written; each certificate directive follows only when
					// its parameter is not an empty string.
					out.println("SSLEngine on");
					
					if(!"".equals(param.getString("sslCertificateFile"))) {
						out.println("SSLCertificateFile " + param.getString("sslCertificateFile"));
					}
					if(!"".equals(param.getString("sslCertificateKeyFile"))) {
						out.println("SSLCertificateKeyFile " + param.getString("sslCertificateKeyFile"));
					}
					if(!"".equals(param.getString("sslCertificateChainFile"))) {
						out.println("SSLCertificateChainFile " + param.getString("sslCertificateChainFile"));
					}
					if(!"".equals(param.getString("sslCACertificateFile"))) {
						out.println("SSLCACertificateFile " + param.getString("sslCACertificateFile"));
					}
				} finally {
					FileUtil.close(out);
					
					sslConfBackupFile = FileBackupUtil.createBackupFile(sslConfFileStr, "history", apacheHome);
					sslConfFile.delete();
					sslConfTmpFile.renameTo(sslConfFile);
				}
			} else {
				// Without an existing file, sslConfBackupFile stays empty, and a failed test then
				// deletes any ssl file rather than restoring one.
				if(sslConfFile.exists()) {
					sslConfBackupFile = FileBackupUtil.createBackupFile(sslConfFileStr, "history", apacheHome);
					sslConfFile.delete();
				}
			}
			
			// 3. rewrite conf file
			String rewriteConfFileStr = "/conf/extra/rewrite/rewrite_" + param.getString("vhostId") + ".conf";
			File rewriteConfFile = new File(apacheHome + rewriteConfFileStr);
			String rewriteConfBackupFile = "";
			
			// The rewrite file takes the rewriteConf parameter verbatim; switching rewrite off
			// backs the file up and deletes it.
			if(param.getBoolean("rewrite")) {
				File rewriteConfTmpFile = new File(apacheHome + rewriteConfFileStr + ".tmp");
				
				out = null;
				try {
					out = new PrintWriter(rewriteConfTmpFile);
					out.write(param.getString("rewriteConf"));
				} finally {
					FileUtil.close(out);
					
					rewriteConfBackupFile = FileBackupUtil.createBackupFile(rewriteConfFileStr, "history", apacheHome);
					rewriteConfFile.delete();
					rewriteConfTmpFile.renameTo(rewriteConfFile);
				}
			} else {
				if(rewriteConfFile.exists()) {
					rewriteConfBackupFile = FileBackupUtil.createBackupFile(rewriteConfFileStr, "history", apacheHome);
					rewriteConfFile.delete();
				}
			}
			
			// 4. proxy conf file
			String proxyConfFileStr = "/conf/extra/proxy/proxy_" + param.getString("vhostId") + ".conf";
			File proxyConfFile = new File(apacheHome + proxyConfFileStr);
			String proxyConfBackupFile = "";
			String proxyConf = "";
			
			// updateProxyConf merges the request into the existing proxy file, keeping its other
			// lines.
			if(param.getBoolean("proxy")) {
				proxyConf = updateProxyConf(param, proxyConfFile);
				
				// The merged text always contains a ProxyPassMatch line, so with proxy on the file
				// is always rewritten.
				if(!"".equals(proxyConf)) {
					File proxyConfTmpFile = new File(apacheHome + proxyConfFileStr + ".tmp");
					
					out = null;
					try {
						out = new PrintWriter(proxyConfTmpFile);
						out.write(proxyConf);
					} finally {
						FileUtil.close(out);
						
						proxyConfBackupFile = FileBackupUtil.createBackupFile(proxyConfFileStr, "history", apacheHome);
						proxyConfFile.delete();
						proxyConfTmpFile.renameTo(proxyConfFile);
					}
				}
			} else {
				if(proxyConfFile.exists()) {
					proxyConfBackupFile = FileBackupUtil.createBackupFile(proxyConfFileStr, "history", apacheHome);
					proxyConfFile.delete();
				}
			}
			
			// remove unused balance workers
			if(param.getBoolean("proxy") && !wasProxyVhost) {
				// Runs only when proxying is being switched on for a vhost that had no proxy
				// Include; a failure is logged and the update carries on.
				try {
					new ApacheServerHandler().deleteBalanceWorkersByVirtualHost(param);
				} catch (Exception e) {
					LOGGER.error(e.getMessage(), e);
				}
			}
			
			// 5. httpd conf file
			String httpdConfFileStr = "/conf/httpd.conf";
			File httpdConfFile = new File(apacheHome + httpdConfFileStr);
			String httpdConfBackupFile = "";
			
			// httpd.conf is rewritten only when one of the SSL branches built new content for it.
			if(!"".equals(httpdConf)) {
				File httpdConfTmpFile = new File(apacheHome + httpdConfFileStr + ".tmp");
				
				out = null;
				try {
					out = new PrintWriter(httpdConfTmpFile);
					out.write(httpdConf);
				} finally {
					FileUtil.close(out);
					
					httpdConfBackupFile = FileBackupUtil.createBackupFile(httpdConfFileStr, "history", apacheHome);
					httpdConfFile.delete();
					httpdConfTmpFile.renameTo(httpdConfFile);
				}
			}
			
			// Apache configuration test
			String mainMessage = ApacheConfUtil.testConfiguration(param, apacheHome);
			
			// An empty message or one containing "Syntax OK" counts as a pass; any other output is
			// returned as failMessage and the backups are copied back.
			if(!("".equals(mainMessage)) && !(mainMessage.contains("Syntax OK"))) {
				resultMap.putString("failMessage", mainMessage);
				
				// The vhost file always has a backup path from the write above, so it is restored
				// without a check.
				FileUtil.copyFile(new File(apacheHome + vhostConfBackupFile), vhostConfFile);
				
				// A missing ssl backup means no ssl file existed before this update, so removing
				// the current one restores that state.
				if(sslConfBackupFile == null || "".equals(sslConfBackupFile)) {
					sslConfFile.delete();
				} else {
					FileUtil.copyFile(new File(apacheHome + sslConfBackupFile), sslConfFile);
				}
				
				if(!"".equals(rewriteConfBackupFile)) {
					FileUtil.copyFile(new File(apacheHome + rewriteConfBackupFile), rewriteConfFile);
				}
				
				if(!"".equals(proxyConfBackupFile)) {
					FileUtil.copyFile(new File(apacheHome + proxyConfBackupFile), proxyConfFile);
				}
				
				if(!"".equals(httpdConfBackupFile)) {
					FileUtil.copyFile(new File(apacheHome + httpdConfBackupFile), httpdConfFile);
				}
			} else {
				// On success each file's new state is copied into history as well, so the history
				// holds both the old and the new versions.
				FileBackupUtil.createBackupFile(vhostConfFileStr, "history", apacheHome);
				FileBackupUtil.createBackupFile(sslConfFileStr, "history", apacheHome);
				FileBackupUtil.createBackupFile(rewriteConfFileStr, "history", apacheHome);
				FileBackupUtil.createBackupFile(proxyConfFileStr, "history", apacheHome);
				
				if(!"".equals(httpdConf)) {
					FileBackupUtil.createBackupFile(httpdConfFileStr, "history", apacheHome);
				}
			}
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			
			resultMap.putString("failMessage", e.getMessage());
		}
		
		return resultMap;
	}
	
	/**
	 * Narrower form of updateVhost that only switches a vhost between a proxy Include and a
	 * JkMountFile line, then rewrites the vhost and proxy files with the same test and rollback.
	 */
	@RequestHandler("/apacheServer/updateVhostSlbResource")
	public MessageMap updateVhostSlbResource(MessageMap param) {
		MessageMap resultMap = new MessageMap();
		
		String apacheHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
		
		try {
			EnclosureParser parser = ApacheConfUtil.getEnclosureParser(apacheHome);
			Enclosure[] virtualHostEnclosures = parser.getEnclosure("VirtualHost", true);
			ArrayList<Enclosure> matchingVirtualHostEnclosures = new ArrayList<Enclosure>();
			
			checkVhostId(param.getString("vhostId"));
			
			// Separate by file group.
			for(Enclosure virtualHostEnclosure : virtualHostEnclosures) {
				// Get file group match with vhostId
				String fileName = virtualHostEnclosure.getFile().replaceAll("\\\\", "/");
				// Same stem rule as in updateVhost: the path after the last slash, minus its last
				// five characters.
				String vhostId = fileName.substring(fileName.lastIndexOf('/') + 1, fileName.length() - 5);
				
				if(vhostId.equals(param.getString("vhostId"))) {
					matchingVirtualHostEnclosures.add(virtualHostEnclosure);
				}
			}
			
			// Set when any matching enclosure already had a proxy Include; balance workers are
			// removed only when this is false and proxy is requested.
			boolean wasProxyVhost = false;
			StringBuffer vhostFileContent = new StringBuffer();
			
			for(Enclosure virtualHostEnclosure : matchingVirtualHostEnclosures) {
				String fileName = virtualHostEnclosure.getFile().replaceAll("\\\\", "/");
				int includeIndex = 0;
				String whiteSpace = "     ";
				boolean includeProxy = false;
				Directive jkMountFileDirective = null;
				
				for(Directive directive : virtualHostEnclosure.getDirectives()) {
					if(directive.getType().equals("CustomLog")) {
						// Each CustomLog or Include moves the insertion point below itself, so the
						// new line lands after whichever of them comes last in directive order.
						includeIndex = virtualHostEnclosure.getConfigurationLineIndex(directive.getConfigurationLine()) + 1;
					} else if(directive.getType().equals("Include")) {
						// Unlike updateVhost, only Includes that mention "proxy" are removed here;
						// rewrite and ssl Includes stay as they are.
						includeIndex = virtualHostEnclosure.getConfigurationLineIndex(directive.getConfigurationLine()) + 1;
						
						if(directive.getValues().get(0).contains("proxy")) {
							includeProxy = true;
							wasProxyVhost = true;
							
							if(!param.getBoolean("proxy")) {
								virtualHostEnclosure.removeConfigurationLine(directive);
								includeIndex--;
							}
						}
					} else if(directive.getType().equals("JkMountFile")) {
						jkMountFileDirective = directive;
					}
				}
				
				// Include proxy
				if(!includeProxy && param.getBoolean("proxy")) {
					// Adds the proxy Include and removes any JkMountFile line, as in updateVhost.
					ConfigurationLine configurationLine = new ConfigurationLine();
					configurationLine.setFile(fileName);
					String proxyIncludePath = "\"${INSTALL_PATH}/conf/extra/proxy/proxy_" + param.getString("vhostId") + ".conf\"";
					configurationLine.setProcessedLine("Include " + proxyIncludePath);
					configurationLine.setLine(whiteSpace + "Include " + proxyIncludePath);
					virtualHostEnclosure.addConfigurationLineWithIndex(includeIndex, configurationLine);
					
					if(jkMountFileDirective != null) {
						virtualHostEnclosure.removeConfigurationLine(jkMountFileDirective);
					}
				} else if(includeProxy && !param.getBoolean("proxy")){
					// Restores the mod_jk mount line pointing at this vhost's uriworkermap file
					// once the proxy Include has been removed.
					ConfigurationLine configurationLine = new ConfigurationLine();
					configurationLine.setFile(fileName);
					String jkMountFilePath = "\"${INSTALL_PATH}/conf/extra/uriworkermap/uriworkermap_" + param.getString("vhostId") + ".properties\"";
					configurationLine.setProcessedLine("JkMountFile " + jkMountFilePath);
					configurationLine.setLine(whiteSpace + "JkMountFile " + jkMountFilePath);
					virtualHostEnclosure.addConfigurationLineWithIndex(includeIndex, configurationLine);
				}
				
				// Set virtual host file content.
				vhostFileContent.append(virtualHostEnclosure.toStringExceptInclude());
				// Every matching enclosure is written back, so the vhost file keeps all of its
				// VirtualHost blocks.
				vhostFileContent.append(Const.newLine);
			}
			
			// Write conf file
			String vhostConfFileStr = "/conf/extra/vhost/" + param.getString("vhostId") + ".conf";
			File vhostConfFile = new File(apacheHome + vhostConfFileStr);
			File vhostConfTmpFile = new File(apacheHome + vhostConfFileStr + ".tmp");
			String vhostConfBackupFile = "";
			PrintWriter out = null;
			
			try {
				out = new PrintWriter(vhostConfTmpFile);
				out.write(vhostFileContent.toString());
			} finally {
				FileUtil.close(out);
				
				// The backup is taken in the finally block, before the original is deleted, so the
				// rollback below always has a vhost backup to restore.
				vhostConfBackupFile = FileBackupUtil.createBackupFile(vhostConfFileStr, "history", apacheHome);
				vhostConfFile.delete();
				vhostConfTmpFile.renameTo(vhostConfFile);
			}
			
			// Write proxy conf file
			String proxyConfFileStr = "/conf/extra/proxy/proxy_" + param.getString("vhostId") + ".conf";
			File proxyConfFile = new File(apacheHome + proxyConfFileStr);
			String proxyConfBackupFile = "";
			String proxyConf = "";
			
			if(param.getBoolean("proxy")) {
				proxyConf = updateProxyConf(param, proxyConfFile);
				
				if(!"".equals(proxyConf)) {
					File proxyConfTmpFile = new File(apacheHome + proxyConfFileStr + ".tmp");
					
					out = null;
					try {
						out = new PrintWriter(proxyConfTmpFile);
						out.write(proxyConf);
					} finally {
						FileUtil.close(out);
						
						proxyConfBackupFile = FileBackupUtil.createBackupFile(proxyConfFileStr, "history", apacheHome);
						proxyConfFile.delete();
						proxyConfTmpFile.renameTo(proxyConfFile);
					}
				}
			} else {
				if(proxyConfFile.exists()) {
					proxyConfBackupFile = FileBackupUtil.createBackupFile(proxyConfFileStr, "history", apacheHome);
					proxyConfFile.delete();
				}
			}
			
			// remove unused balance workers
			if(param.getBoolean("proxy") && !wasProxyVhost) {
				// A failure here is logged only, so the configuration test still runs.
				try {
					new ApacheServerHandler().deleteBalanceWorkersByVirtualHost(param);
				} catch (Exception e) {
					LOGGER.error(e.getMessage(), e);
				}
			}
			
			// Apache configuration test
			String mainMessage = ApacheConfUtil.testConfiguration(param, apacheHome);
			
			// Same pass rule as updateVhost: an empty message or one containing "Syntax OK" counts
			// as a pass.
			if(!("".equals(mainMessage)) && !(mainMessage.contains("Syntax OK"))) {
				resultMap.putString("failMessage", mainMessage);
				
				// Only the vhost and proxy files are restored, since these are the only files this
				// handler writes.
				FileUtil.copyFile(new File(apacheHome + vhostConfBackupFile), vhostConfFile);
				
				if(!"".equals(proxyConfBackupFile)) {
					FileUtil.copyFile(new File(apacheHome + proxyConfBackupFile), proxyConfFile);
				}
			} else {
				FileBackupUtil.createBackupFile(vhostConfFileStr, "history", apacheHome);
				FileBackupUtil.createBackupFile(proxyConfFileStr, "history", apacheHome);
			}
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			
			resultMap.putString("failMessage", e.getMessage());
		}
		
		return resultMap;
	}
	
	private String updateProxyConf(MessageMap param, File proxyConfFile) throws Exception {
		String proxyProtocol = param.getString("proxyProtocol");
		String proxyAddress = param.getString("proxyAddress");
		String proxyMatch = param.getString("proxyMatch");
		String proxyTTL = param.getString("proxyTTL");
		BufferedReader br = null;
		StringBuffer proxyConf = new StringBuffer();
		
		try {
			boolean proxyLENATTL = false;
			boolean proxyPassMatch = false;
			
			// An empty file is created first so that reading it always succeeds; the caller then
			// overwrites it through its ".tmp" file.
			if(!proxyConfFile.exists()) {
				proxyConfFile.createNewFile();
			}
			
			br = new BufferedReader(new FileReader(proxyConfFile));
			
			// Line endings are normalized to "\n"; a file with several ProxyPassMatch lines gets
			// each of them replaced by the same new line.
			for(String line = br.readLine(); line != null; line = br.readLine()) {
				if(Parser.isDirectiveMatch(line, "ProxyPassMatch")) {
					proxyPassMatch = true;
					proxyConf.append("ProxyPassMatch " + proxyMatch + " " + proxyProtocol + "://" + proxyAddress).append("\n");
				} else if(Parser.isDirectiveMatch(line, "ProxyLENATTL")) {
					proxyLENATTL = true;
					proxyConf.append("ProxyLENATTL ").append(proxyTTL).append("\n");
				} else {
					proxyConf.append(line).append("\n");
				}
			}
			
			// The directive is appended when the file had none, so the result always holds at
			// least one ProxyPassMatch line.
			if(!proxyPassMatch) {
				proxyConf.append("ProxyPassMatch " + proxyMatch + " " + proxyProtocol + "://" + proxyAddress).append("\n");
			}
			
			// A missing ProxyLENATTL line is added only on non-Windows hosts, while an existing
			// one is rewritten on any platform.
			if(!proxyLENATTL && !SystemUtil.isWindows()) {
				proxyConf.append("ProxyLENATTL ").append(proxyTTL).append("\n");
			}
		} finally {
			FileUtil.close(br);
		}
		
		return proxyConf.toString();
	}
	
	/**
	 * Returns httpd.conf unchanged except for an appended httpd-ssl Include when no Include line
	 * already mentions httpd-ssl.
	 */
	private String addIncludeSsl(String apacheHome) throws Exception {
		File httpdConfFile = new File(apacheHome + "/conf/httpd.conf");
		BufferedReader br = null;
		StringBuffer httpdConf = new StringBuffer();
		
		try {
			boolean sslIncluded = false;
			
			br = new BufferedReader(new FileReader(httpdConfFile));
			
			for(String line = br.readLine(); line != null; line = br.readLine()) {
				// Only Include lines are tested, so a comment or other directive that mentions
				// httpd-ssl does not count as an include.
				if(Parser.isIncludeMatch(line)) {
					if(line.contains("httpd-ssl")) {
						sslIncluded = true;
					}
				}
				
				httpdConf.append(line).append("\n");
			}
			
			// The Include is appended at the end of the file; an existing one is left where it is.
			if(!sslIncluded) {
				httpdConf.append("Include ${INSTALL_PATH}/conf/extra/httpd-ssl.conf").append("\n");
			}
		} finally {
			FileUtil.close(br);
		}
		
		return httpdConf.toString();
	}
	
	/**
	 * Returns httpd.conf without any Include line that mentions httpd-ssl; every other line is
	 * copied with a "\n" ending.
	 */
	private String removeIncludeSsl(String apacheHome) throws Exception {
		File httpdConfFile = new File(apacheHome + "/conf/httpd.conf");
		BufferedReader br = null;
		StringBuffer httpdConf = new StringBuffer();
		
		try {
			br = new BufferedReader(new FileReader(httpdConfFile));
			
			for(String line = br.readLine(); line != null; line = br.readLine()) {
				// An Include is dropped only when it names httpd-ssl; other Includes and all
				// non-Include lines are kept.
				if(Parser.isIncludeMatch(line)) {
					if(!line.contains("httpd-ssl")) {
						httpdConf.append(line).append("\n");
					}
				} else {
					httpdConf.append(line).append("\n");
				}
			}
		} finally {
			FileUtil.close(br);
		}
		
		return httpdConf.toString();
	}
	
	/**
	 * Deletes the files of every id in vhostIdList, but only after checking that none of their
	 * uriworkermap files maps a worker other than jkstatus.
	 */
	@RequestHandler("/apacheServer/deleteVhost")
	public MessageMap deleteVhost(MessageMap param) {
		MessageMap resultMap = new MessageMap();
		
		try {
			// All ids are checked in the first loop before anything is deleted, so one vhost with
			// a load balancer stops the whole request.
			List<String> vhostIdList = param.getStringList("vhostIdList");
			String apacheHome = ArgoServerUtil.getArgoServer(param.getString("serverName")).getPath();
			
			for(String vhostId : vhostIdList) {
				checkVhostId(vhostId);
				
				FileReader fileReader = null;
				BufferedReader reader = null;
				boolean lbExists = false;
				
				try {
					// LB block.
					fileReader = new FileReader(new File(apacheHome + "/conf/extra/uriworkermap/uriworkermap_" + vhostId + ".properties"));
					// A missing uriworkermap file makes FileReader throw FileNotFoundException,
					// which the outer catch turns into a failMessage before anything is deleted.
					reader = new BufferedReader(fileReader);
					
					for(String line = reader.readLine(); line != null; line = reader.readLine()) {
						String s = line.trim();
						
						// Blank lines and lines starting with "#" are skipped after trimming.
						if(s.length() < 1 || s.charAt(0) == '#') {
							continue;
						}
						
						// Only lines that split into exactly two parts are checked, so a line with
						// no "=" or with more than one is ignored.
						String[] strs = s.split("=");
						
						if(strs.length == 2) {
							String value = strs[1].trim();
							
							if(!"jkstatus".equals(value)) {
								lbExists = true;
							}
						}
					}
				} finally {
					FileUtil.close(fileReader);
					FileUtil.close(reader);
				}
				
				// Returns at once with the message, leaving every file of every listed vhost in
				// place.
				if(lbExists) {
					resultMap.putString("failMessage", "Cannot delete virtual host because load balancer exists.");
					return resultMap;
				}
			}
			
			// Delete only when none of the virtual hosts has a load balancer.
			for(String vhostId : vhostIdList) {
				// uriworkermap
				deleteFile(apacheHome, "/conf/extra/uriworkermap/uriworkermap_" + vhostId + ".properties");
				
				// vhost's conf
				deleteFile(apacheHome, "/conf/extra/vhost/" + vhostId + ".conf");
				
				// rewrite's conf
				deleteFile(apacheHome, "/conf/extra/rewrite/rewrite_" + vhostId + ".conf");
				
				// ssl conf
				deleteFile(apacheHome, "/conf/extra/ssl/ssl_" + vhostId + ".conf");
				
				// proxy conf
				deleteFile(apacheHome, "/conf/extra/proxy/proxy_" + vhostId + ".conf");
			}
			
			// An empty map means every listed vhost's files were backed up and removed.
			return resultMap;
		} catch (Exception e) {
			LOGGER.error("Failed to execute handler.", e);
			
			resultMap.putString("failMessage", e.getMessage());
			
			return resultMap;
		}
	}
	
	/**
	 * Backs the file up into history and then deletes it; a path that does not exist is skipped
	 * without error.
	 */
	private void deleteFile(String apacheHome, String filePath) {
		File file = new File(apacheHome + filePath);
		
		if(file.exists()) {
			FileBackupUtil.createBackupFile(filePath, "history", apacheHome);
			file.delete();
		}
	}
	
	/**
	 * Throws IllegalArgumentException when the id contains '/', '\\' or a NUL character, since
	 * such an id would reach past its directory in the paths built from it. A null id passes and
	 * is returned unchanged.
	 */
	private static String checkVhostId(String vhostId) {
		// Only these three characters are rejected; ids made of any other characters, including
		// the empty string, are accepted.
		if(vhostId != null && (vhostId.indexOf('/') >= 0 || vhostId.indexOf('\\') >= 0 || vhostId.indexOf('\0') >= 0)) {
			throw new IllegalArgumentException("Invalid virtual host id: " + vhostId);
		}
		
		return vhostId;
	}
}
