/*
 * Immutable record of one server's id, host, port, type, path, recovery flag and version, set once
 * in the constructor and read through getters only.
 */
package argo.node.agent.server.common;

/**
 * One server of this node, as listed in etc/info/install-info.xml.
 */
public class ArgoServer {

	private final String id;
	private final String host;
	private final int port;
	private final String type;
	private final String path;
	private final boolean recovery;
	private final String version;

	/**
	 * Arguments are stored as given and not checked, so any field may be null except port and
	 * recovery, which are primitives.
	 */
	public ArgoServer(String id, String host, int port, String type, String path, boolean recovery, String version) {
		this.id = id;
		this.host = host;
		this.port = port;
		this.type = type;
		this.path = path;
		this.recovery = recovery;
		this.version = version;
	}

	public String getId() {
		return id;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getType() {
		return type;
	}

	public String getPath() {
		return path;
	}

	public boolean isRecovery() {
		return recovery;
	}

	public String getVersion() {
		return version;
	}
}
