package argo.agent.apacheconfparser.parser;

import argo.agent.apacheconfparser.global.Const;

import java.util.ArrayList;
import java.util.List;

/**
 * An enclosure such as {@code <IfModule dir_module>} ... {@code </IfModule>}. It keeps its content in
 * document order as a list whose first entry is the opening tag and whose last is the closing tag; the
 * entries between are directives, child enclosures and the other lines (comments, blanks), including
 * those brought in by an Include at this level. The edit methods change this list, and
 * {@link #toStringExceptInclude()} renders it.
 */
public class Enclosure {

	private String type;

	private String value;

	private String file;

	private int lineOfStart;

	private int lineOfEnd;

	/** ConfigurationLine, Directive or Enclosure entries, in document order. */
	private final List<Object> lines = new ArrayList<Object>();

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/** The text after the type in the opening tag, trimmed, quotes kept (e.g. {@code "${DOC_ROOT}"}). */
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/** The file of the opening tag. */
	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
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

	/** The directives directly in this enclosure (not in child enclosures). */
	public Directive[] getDirectives() {
		return children(Directive.class).toArray(new Directive[0]);
	}

	/** The enclosures directly in this enclosure. */
	public Enclosure[] getEnclosures() {
		return children(Enclosure.class).toArray(new Enclosure[0]);
	}

	List<Object> lines() {
		return lines;
	}

	private <T> List<T> children(Class<T> kind) {
		List<T> list = new ArrayList<T>();
		for (Object line : lines) {
			if (kind.isInstance(line)) {
				list.add(kind.cast(line));
			}
		}
		return list;
	}

	public void addConfigurationLineWithIndex(int index, ConfigurationLine configurationLine) {
		lines.add(index, configurationLine);
	}

	/**
	 * The index of the entry holding this very line object, or -1.
	 */
	public int getConfigurationLineIndex(ConfigurationLine configurationLine) {
		for (int i = 0; i < lines.size(); i++) {
			if (lineOf(lines.get(i)) == configurationLine) {
				return i;
			}
		}
		return -1;
	}

	public void removeConfigurationLine(Directive directive) {
		int index = getConfigurationLineIndex(directive.getConfigurationLine());
		if (index >= 0) {
			lines.remove(index);
		}
	}

	/**
	 * Renders the directive's line again from its type and values, keeping the line's indent.
	 */
	public void replaceConfigurationLine(Directive directive) {
		ConfigurationLine line = directive.getConfigurationLine();
		line.setProcessedLine(directive.toString());
		line.setLine(indentOf(line.getLine()) + directive.toString());
	}

	/**
	 * Renders the opening tag again from the type and the value, keeping its indent.
	 */
	public void replaceValue() {
		ConfigurationLine tag = (ConfigurationLine) lines.get(0);
		tag.setProcessedLine("<" + type + " " + value + ">");
		tag.setLine(indentOf(tag.getLine()) + tag.getProcessedLine());
	}

	/**
	 * Renders the enclosure with its edits, leaving out the lines read from included files (the
	 * Include lines themselves stay). Lines are separated by Const.newLine, with none at the end.
	 */
	public String toStringExceptInclude() {
		StringBuilder sb = new StringBuilder();
		for (Object entry : lines) {
			String entryFile = entry instanceof Enclosure ? ((Enclosure) entry).getFile() : lineOf(entry).getFile();
			if (entryFile != null && !entryFile.replace('\\', '/').equals(file.replace('\\', '/'))) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(Const.newLine);
			}
			sb.append(entry instanceof Enclosure ? ((Enclosure) entry).toStringExceptInclude() : lineOf(entry).getLine());
		}
		return sb.toString();
	}

	private static ConfigurationLine lineOf(Object entry) {
		if (entry instanceof Directive) {
			return ((Directive) entry).getConfigurationLine();
		}
		return entry instanceof ConfigurationLine ? (ConfigurationLine) entry : null;
	}

	private static String indentOf(String line) {
		return line == null ? "" : line.substring(0, line.length() - line.replaceAll("^[ \\t]+", "").length());
	}

}
