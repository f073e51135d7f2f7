package argo.agent.apacheconfparser.parser;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One logical line of a configuration file: the raw text (with its indent; the physical lines of a
 * backslash-continued line joined by "\n"), the trimmed and joined text with collapsed spaces, and the
 * 1-based physical line numbers it spans in its own file. Lines made by callers have no line numbers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigurationLine {

	private String file;

	private String line;

	private String processedLine;

	private int lineOfStart;

	private int lineOfEnd;

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getLine() {
		return line;
	}

	public void setLine(String line) {
		this.line = line;
	}

	public String getProcessedLine() {
		return processedLine;
	}

	public void setProcessedLine(String processedLine) {
		this.processedLine = processedLine;
	}

	public int getLineOfStart() {
		return lineOfStart;
	}

	public void setLineOfStart(int lineOfStart) {
		this.lineOfStart = lineOfStart;
	}

	public int getLineOfEnd() {
		return lineOfEnd;
	}

	public void setLineOfEnd(int lineOfEnd) {
		this.lineOfEnd = lineOfEnd;
	}

}
