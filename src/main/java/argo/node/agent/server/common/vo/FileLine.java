package argo.node.agent.server.common.vo;

/**
 * One change to a configuration file: the lines to write and the 1-based line range they create,
 * replace or delete.
 */
public class FileLine {

	public enum Mode {
		CREATE, UPDATE, DELETE
	}

	private int startLine;

	private int endLine;

	private String[] lines;

	private Mode mode;

	public int getStartLine() {
		return startLine;
	}

	public void setStartLine(int startLine) {
		this.startLine = startLine;
	}

	public int getEndLine() {
		return endLine;
	}

	public void setEndLine(int endLine) {
		this.endLine = endLine;
	}

	public String[] getLines() {
		return lines;
	}

	public void setLines(String[] lines) {
		this.lines = lines;
	}

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

}
