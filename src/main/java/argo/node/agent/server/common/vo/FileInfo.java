package argo.node.agent.server.common.vo;

/**
 * One entry of a directory listing: its name and its type, "D" for a directory or "F" for a file.
 * Serialised with Jackson through its getters.
 */
public class FileInfo {

	private String name;

	private String type;

	public FileInfo(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

}
