/*
 * Builds and refreshes the id-to-ProcessStatus map from the server list in the install info file.
 * Entries whose server lookup fails are dropped, new servers get an entry with a pid file path
 * chosen by type, and existing entries only refresh their recovery flag. Reloads are gated by the
 * file's timestamp and size, which are kept in static fields shared by every map passed in.
 */
package argo.node.agent.server.status;

import argo.agent.common.env.Environment;
import argo.agent.common.exception.RuntimeAgentException;
import argo.node.agent.server.common.ArgoServer;
import argo.node.agent.server.util.ArgoServerUtil;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 설치 정보 파일(etc/info/install-info.xml)이 변경되면 서버 정보를 다시 불러와
 * ProcessStatus 맵으로 정의한다.
 */
public class ProcessStatusUtil {

	private static final String ARGO_INSTALL_INFO_FILE = ArgoServerUtil.getLenaHome() + File.separator + "etc" + File.separator + "info" + File.separator + "install-info.xml";

	private static final String VELA = "vela";

	private static final Object lock = new Object();

	private static long lastModified = 0L;

	private static long lastFileSize = 0L;

	public static void defineProcessStatusMap(Map<String, ProcessStatus> processStatusMap) {
		if (processStatusMap == null) {
			return;
		}

		// For a missing file, File.lastModified and length return 0, which match the initial
		// values, so no load happens.
		File file = new File(ARGO_INSTALL_INFO_FILE);
		long currentFileTimeStamp = file.lastModified();
		long currentFileSize = file.length();
		synchronized (lock) {
			if (currentFileTimeStamp != lastModified) {
				lastModified = currentFileTimeStamp;
				lastFileSize = currentFileSize;
				loadArgoServerStatus(processStatusMap);
			} else if (currentFileTimeStamp == lastModified && currentFileSize != lastFileSize) {
				lastFileSize = currentFileSize;
				loadArgoServerStatus(processStatusMap);
			}
		}

	}

	protected static void loadArgoServerStatus(Map<String, ProcessStatus> processStatusMap) {
		List<ArgoServer> argoServerList = ArgoServerUtil.getArgoServerList();

		// Iterates over a copy of the keys so entries can be removed inside the loop. A vela entry
		// is checked through its linked web server id, so dropping a web server also drops its
		// vela entry.
		Set<String> keySet = new HashSet<String>(processStatusMap.keySet());
		for (String id : keySet) {
			ProcessStatus processStatus = processStatusMap.get(id);
			String type = processStatus.getType();
			String serverId;
			if (VELA.equals(type)) {
				serverId = processStatus.getLinkId();
			} else {
				serverId = id;
			}
			try {
				ArgoServerUtil.getArgoServer(serverId);
			} catch (RuntimeAgentException rae) {
				processStatusMap.remove(id);
			}
		}

		for (ArgoServer argoServer : argoServerList) {
			String id = argoServer.getId();
			ProcessStatus processStatus = processStatusMap.get(id);
			if (processStatus == null) {
				String type = argoServer.getType();
				String path = argoServer.getPath();
				String pidFilePath = "";
				boolean recovery = argoServer.isRecovery();
				StringBuilder sb = new StringBuilder();
				// lena-manager gets no entry. For lena-se "se1" at "/p" the pid file is
				// "/p/se1_<host>.pid", apache gets "/p/httpd.pid", and lena-session or any other
				// type gets "".
				if ("lena-manager".equals(type)) {
					continue;
				} else if ("lena-se".equals(type) || "lena-ee".equals(type)) {
					sb.append(path);
					sb.append("/");
					sb.append(id);
					sb.append("_");
					sb.append(Environment.getHostName());
					sb.append(".pid");
				} else if ("lena-web".equals(type) || "apache".equals(type)) {
					sb.append(path);
					sb.append("/");
					sb.append("httpd.pid");
				} else if ("lena-session".equals(type)) {
				}

				pidFilePath = sb.toString();
				processStatusMap.put(id, new ProcessStatus(id, type, path, pidFilePath,recovery));

				// A web or apache server also gets a vela companion. For example, "web1" yields
				// "web1_vela" with pid file "/p/vela.pid", linkId "web1" and recovery on.
				if ("lena-web".equals(type) || "apache".equals(type)) {
					String velaId = id + "_" + VELA;
					String velaType = VELA;
					String velaPath = path;
					String velaPidFilePath = velaPath + "/" + VELA + ".pid";
					processStatusMap.put(velaId, new ProcessStatus(velaId, velaType, velaPath, velaPidFilePath, id, true));
				}
			} else {
				 boolean recovery = argoServer.isRecovery();
				 processStatus.setRecovery(recovery);
			}
		}
	}

}
