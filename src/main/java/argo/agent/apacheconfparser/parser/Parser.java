package argo.agent.apacheconfparser.parser;

import argo.agent.apacheconfparser.global.Utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an Apache httpd configuration from its root file, as httpd does: backslash-continued lines are
 * one line, {@code <Type value>} ... {@code </Type>} are nested enclosures, and Include/IncludeOptional
 * bring the included files in at the place of the Include line (which stays as a directive). Every line
 * keeps its own file and line numbers. Nothing is cached: each parser reads the disk.
 */
public class Parser {

	private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

	/** The top level of the configuration; not an enclosure of the file itself. */
	protected final Enclosure root = new Enclosure();

	private final String serverRoot;

	public Parser(String rootConfFile, String serverRoot) throws IOException {
		this.serverRoot = serverRoot;
		parseFile(rootConfFile, root);
	}

	public static boolean isCommentMatch(String line) {
		return line.trim().startsWith("#");
	}

	/** The line is a directive (not a comment) whose type is the name, ignoring case. */
	public static boolean isDirectiveMatch(String line, String name) {
		String[] tokens = Utils.sanitizeLineSpaces(line).split(" ");
		return !isCommentMatch(line) && tokens[0].equalsIgnoreCase(name);
	}

	public static boolean isIncludeMatch(String line) {
		return isDirectiveMatch(line, "Include") || isDirectiveMatch(line, "IncludeOptional");
	}

	private void parseFile(String path, Enclosure parent) throws IOException {
		List<String> physical = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
		Deque<Enclosure> open = new ArrayDeque<Enclosure>();
		open.push(parent);
		for (int i = 0; i < physical.size(); i++) {
			int start = i + 1;
			StringBuilder raw = new StringBuilder(physical.get(i));
			StringBuilder text = new StringBuilder(physical.get(i));
			while (physical.get(i).endsWith("\\") && i + 1 < physical.size()) {
				text.setLength(text.length() - 1);
				text.append(' ').append(physical.get(++i));
				raw.append('\n').append(physical.get(i));
			}
			ConfigurationLine line = new ConfigurationLine();
			line.setFile(path);
			line.setLine(raw.toString());
			line.setProcessedLine(Utils.sanitizeLineSpaces(text.toString()));
			line.setLineOfStart(start);
			line.setLineOfEnd(i + 1);
			String processed = line.getProcessedLine();
			Enclosure current = open.peek();
			if (processed.startsWith("</") && open.size() > 1) {
				current.lines().add(line);
				current.setLineOfEnd(i + 1);
				open.pop();
			} else if (processed.startsWith("<") && !processed.startsWith("</")) {
				String inner = text.toString().trim();
				inner = inner.substring(1, inner.lastIndexOf('>') > 0 ? inner.lastIndexOf('>') : inner.length());
				String[] typeAndValue = inner.trim().split("\\s+", 2);
				Enclosure enclosure = new Enclosure();
				enclosure.setType(typeAndValue[0]);
				enclosure.setValue(typeAndValue.length > 1 ? typeAndValue[1].trim() : "");
				enclosure.setFile(path);
				enclosure.setLineOfStart(start);
				enclosure.lines().add(line);
				current.lines().add(enclosure);
				open.push(enclosure);
			} else if (processed.isEmpty() || isCommentMatch(processed) || processed.startsWith("<")) {
				current.lines().add(line);
			} else {
				List<String> tokens = tokenize(text.toString());
				Directive directive = new Directive();
				directive.setType(tokens.get(0));
				directive.setValues(new ArrayList<String>(tokens.subList(1, tokens.size())));
				directive.setConfigurationLine(line);
				current.lines().add(directive);
				if (isIncludeMatch(processed) && tokens.size() > 1) {
					for (String included : resolve(expand(unquote(tokens.get(1))))) {
						parseFile(included, current);
					}
				}
			}
		}
	}

	/**
	 * Splits on blanks; a double-quoted string is one token and keeps its quotes ({@code \"} does not
	 * end it).
	 */
	private static List<String> tokenize(String text) {
		List<String> tokens = new ArrayList<String>();
		StringBuilder token = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (!quoted && Character.isWhitespace(c)) {
				if (token.length() > 0) {
					tokens.add(token.toString());
					token.setLength(0);
				}
				continue;
			}
			if (c == '"' && (i == 0 || text.charAt(i - 1) != '\\')) {
				quoted = !quoted;
			}
			token.append(c);
		}
		if (token.length() > 0) {
			tokens.add(token.toString());
		}
		return tokens;
	}

	private static String unquote(String value) {
		return value.length() > 1 && value.startsWith("\"") && value.endsWith("\"") ? value.substring(1, value.length() - 1) : value;
	}

	/** ${INSTALL_PATH} is the server root; other variables come from the environment. */
	private String expand(String value) {
		Matcher matcher = VARIABLE.matcher(value);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String name = matcher.group(1);
			String replacement = "INSTALL_PATH".equals(name) ? serverRoot : System.getenv(name);
			matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement == null ? matcher.group() : replacement));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * The files an Include path names: relative to the server root; a wildcard in the last component
	 * matches the files there, sorted; a directory means all files below it, sorted; missing ones are
	 * skipped.
	 */
	private List<String> resolve(String path) {
		java.io.File file = new java.io.File(path);
		if (!file.isAbsolute()) {
			file = new java.io.File(serverRoot, path);
		}
		List<String> files = new ArrayList<String>();
		String name = file.getName();
		boolean wildcard = name.contains("*") || name.contains("?") || name.contains("[");
		java.io.File dir = wildcard ? file.getParentFile() : file;
		if (!wildcard && file.isFile()) {
			files.add(file.getPath());
		} else if (dir != null && dir.isDirectory()) {
			String[] names = dir.list();
			Arrays.sort(names);
			PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + name);
			for (String child : names) {
				java.io.File childFile = new java.io.File(dir, child);
				if (!wildcard) {
					files.addAll(resolve(childFile.getPath()));
				} else if (childFile.isFile() && matcher.matches(Paths.get(child))) {
					files.add(childFile.getPath());
				}
			}
		}
		return files;
	}

	/**
	 * The entries of the given kind and type (ignoring case) at any depth, in document order. Without
	 * includeVHosts, VirtualHost enclosures and all inside them are left out.
	 */
	protected <T> List<T> find(Enclosure parent, Class<T> kind, String type, boolean includeVHosts, List<T> found) {
		for (Object entry : parent.lines()) {
			boolean isEnclosure = entry instanceof Enclosure;
			if (isEnclosure && !includeVHosts && "VirtualHost".equalsIgnoreCase(((Enclosure) entry).getType())) {
				continue;
			}
			String entryType = isEnclosure ? ((Enclosure) entry).getType()
					: entry instanceof Directive ? ((Directive) entry).getType() : null;
			if (kind.isInstance(entry) && type.equalsIgnoreCase(entryType)) {
				found.add(kind.cast(entry));
			}
			if (isEnclosure) {
				find((Enclosure) entry, kind, type, includeVHosts, found);
			}
		}
		return found;
	}

}
