package argo.node.agent.server.util;

import argo.agent.apacheconfparser.global.Utils;
import argo.agent.apacheconfparser.parser.ConfigurationLine;
import argo.agent.apacheconfparser.parser.Directive;
import argo.agent.apacheconfparser.parser.DirectiveParser;
import argo.agent.apacheconfparser.parser.Enclosure;
import argo.agent.apacheconfparser.parser.EnclosureParser;
import argo.agent.apacheconfparser.parser.File;
import argo.agent.apacheconfparser.parser.Parser;
import argo.agent.common.env.Environment;
import argo.agent.common.executor.CommandExecutor;
import argo.agent.common.message.MessageMap;
import argo.node.agent.server.common.vo.FileLine;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class ApacheConfUtil {

	/**
	 * All rewritten files use the platform line separator, not the one found in the file.
	 */
	public static final String NEW_LINE = System.getProperty("line.separator");

	/**
	 * Write a list of lines into the configuration file. Line placement is
	 * determined by inserting the list of lines at the line number specified.
	 * Consideration is made for maintaining the indentation in each of the
	 * inserted lines based on the whitespace of the line before or after the
	 * inserted line.
	 * 
	 * @param confFile
	 *            The configuration file.
	 * @param lines
	 *            The list of lines to insert into the configuration file.
	 * @param lineNumberBeforeInsert
	 *            The line number to start inserting the list of lines at. The
	 *            list of lines are inserted before the line specified by this
	 *            line number.
	 * @param maintainIndentationBeforeInsert
	 *            If true, use the whitespace of the line before the insert
	 *            point to maintain the indentation of the inserted list.
	 * @return Return the original contents of the file
	 * @throws IOException
	 *             Thrown if an error occurs.
	 */
	public static String writeToConfigFile(File confFile, String[] lines,
			int lineNumberBeforeInsert, boolean maintainIndentationBeforeInsert)
			throws IOException {
		// Get the original contents of the file
		String originalContents = FileUtils.readFileToString(confFile,
				Charset.forName("UTF-8"));

		BufferedReader br = new BufferedReader(new InputStreamReader(
				new FileInputStream(confFile), "UTF-8"));
		StringBuffer fileBuffer = new StringBuffer();
		String strLine;
		int lineNum = 1;
		String whiteSpace = "";
		// Read File Line By Line
		while ((strLine = br.readLine()) != null) {
			// Without maintainIndentationBeforeInsert, indentation is taken before the insert
			// check, so it comes from the line at the insert point, or the last non-blank line
			// before it if that line is blank.
			if (!maintainIndentationBeforeInsert && !strLine.trim().equals("")) {
				whiteSpace = getLeadingWhiteSpace(strLine);
			}
			// If lineNumberBeforeInsert is below 1 or beyond the last line, nothing is inserted,
			// yet the file is still rewritten.
			if (lineNum == lineNumberBeforeInsert) {
				for (String line : lines) {
					fileBuffer.append(whiteSpace + line + NEW_LINE);
				}
			}
			// Every rewrite normalises line endings to NEW_LINE and ends the file with one, even
			// if the original had no trailing line break.
			fileBuffer.append(strLine + NEW_LINE);

			lineNum++;
			// With maintainIndentationBeforeInsert, indentation is updated only after the line is
			// written, so inserts use the last non-blank line before the insert point.
			if (maintainIndentationBeforeInsert && !strLine.trim().equals("")) {
				whiteSpace = getLeadingWhiteSpace(strLine);
			}
		}

		br.close();
		
		Utils.writeStringBufferToFile(
				confFile, fileBuffer, Charset.forName("UTF-8"));
		return originalContents;
	}

	/**
	 * Replace the lines between the start line number and end line number with
	 * a new list of lines.
	 * 
	 * @param confFile
	 *            The configuration file.
	 * @param lines
	 *            The list of lines to replace the lines in the start line
	 *            number and end line number range.
	 * @param startLineNumber
	 *            The number of the first line in the existing lines range to
	 *            replace.
	 * @param endLineNumber
	 *            The number of the last line in the existing lines range to
	 *            replace.
	 * @return Return the original contents of the file
	 * @throws IOException
	 *             Thrown if an error occurs.
	 */
	public static String replaceLinesInConfigFile(File confFile,
			String[] lines, int startLineNumber, int endLineNumber)
			throws IOException {
		// Get the original contents of the file
		String originalContents = FileUtils.readFileToString(confFile,
				Charset.forName("UTF-8"));

		BufferedReader br = new BufferedReader(new InputStreamReader(
				new FileInputStream(confFile), "UTF-8"));
		StringBuffer fileBuffer = new StringBuffer();
		String strLine;
		int lineNum = 1;

		// Read File Line By Line
		while ((strLine = br.readLine()) != null) {
			// The new lines are emitted once, at the start line, using that line's indentation. If
			// start is greater than end, this only inserts.
			if (lineNum == startLineNumber) {
				for (String line : lines) {
					fileBuffer.append(getLeadingWhiteSpace(strLine) + line
							+ NEW_LINE);
				}
			}

			// Lines from start to end inclusive are dropped. Lines outside that range are kept
			// unchanged.
			if (lineNum < startLineNumber || lineNum > endLineNumber) {
				fileBuffer.append(strLine + NEW_LINE);
			}

			lineNum++;
		}

		br.close();
	
		Utils.writeStringBufferToFile(
				confFile, fileBuffer, Charset.forName("UTF-8"));
		return originalContents;
	}

	/**
	 * Retrieve only the white space (tabs and spaces) that appear before a line
	 * of non whitespace text.
	 * 
	 * @param line
	 *            The line of text to get the whitespace from before a line of
	 *            non whitespace text.
	 * 
	 * @return Return the leading whitespace before the text on the line.
	 */
	public static String getLeadingWhiteSpace(String line) {
		// Leading whitespace length is the right-trimmed length minus the fully trimmed length.
		// For "  Listen 80 ", that is 11 - 9 = 2, giving "  ". A blank line gives "".
		String rightTrim = line.replaceAll("\\s+$", "");
		String allTrim = line.trim();

		return line.substring(0, rightTrim.length() - allTrim.length());
	}

	/**
	 * Retrieve a directive parser for specified apache home. The httpd.conf is
	 * traversed from the specified apache home.
	 * 
	 * @param apacheHome
	 *            The absolute path to the root directory of the apache
	 *            installation.
	 * @returns The directive parser object for the specified apache home. The
	 *          httpd.conf is traversed from the specified apache home.
	 */
	public static DirectiveParser getDirectiveParser(String apacheHome)
			throws Exception {
		String rootConfFile = apacheHome + "/conf/httpd.conf";
		DirectiveParser parser = new DirectiveParser(rootConfFile, apacheHome);

		return parser;
	}

	/**
	 * Retrieve a enclosure parser for specified apache home. The httpd.conf is
	 * traversed from the specified apache home.
	 * 
	 * @param apacheHome
	 *            The absolute path to the root directory of the apache
	 *            installation.
	 * @returns The enclosure parser object for the specified apache home. The
	 *          httpd.conf is traversed from the specified apache home.
	 */
	public static EnclosureParser getEnclosureParser(String apacheHome)
			throws Exception {
		String rootConfFile = apacheHome + "/conf/httpd.conf";
		EnclosureParser parser = new EnclosureParser(rootConfFile, apacheHome);

		return parser;
	}

	public static String deleteFromConfigFile(Pattern linePattern,
			File confFile, int startLineNumber, int endLineNumber,
			boolean deleteCommented) throws Exception {
		// Get the original contents of the file
		String originalContents = FileUtils.readFileToString(confFile,
				Charset.forName("UTF-8"));

		boolean found = false;
		StringBuffer fileBuffer = new StringBuffer();
		BufferedReader br = new BufferedReader(new InputStreamReader(
				new FileInputStream(confFile), "UTF-8"));
		String strLine;
		int lineNum = 1;
		String cmpLine;

		// Read entire file while deleting lines that match the key into a
		// string buffer
		while ((strLine = br.readLine()) != null) {
			// The pattern is tested against the sanitised line, but the unmodified line is what
			// gets kept.
			cmpLine = Utils.sanitizeLineSpaces(strLine);

			Matcher lineMatcher = linePattern.matcher(cmpLine);
			if (lineMatcher.find() && lineNum >= startLineNumber
					&& lineNum <= endLineNumber) {
				// When deleteCommented is false, matching lines that are comments are kept.
				if (deleteCommented) {
					found = true;
				} else if (!deleteCommented
						&& !Parser.isCommentMatch(cmpLine)) {
					found = true;
				} else {
					fileBuffer.append(strLine + NEW_LINE);
				}
			} else {
				fileBuffer.append(strLine + NEW_LINE);
			}

			lineNum++;
		}

		br.close();

		// The file is rewritten only if at least one line was removed. The original contents are
		// returned either way.
		if (found) {
			// Write deleted buffer back to the file
			
			Utils.writeStringBufferToFile(
					confFile, fileBuffer, Charset.forName("UTF-8"));
		}

		return originalContents;
	}

	public static String deleteFromConfigFile(File confFile, int startLineNumber,
			int endLineNumber) throws Exception {
		// Get the original contents of the file
		String originalContents = FileUtils.readFileToString(confFile,
				Charset.forName("UTF-8"));

		boolean found = false;
		StringBuffer fileBuffer = new StringBuffer();
		BufferedReader br = new BufferedReader(new InputStreamReader(
				new FileInputStream(confFile), "UTF-8"));
		String strLine;
		int lineNum = 1;

		// Read entire file while deleting lines within the given range into a
		// string buffer
		while ((strLine = br.readLine()) != null) {
			// Both ends of the range are inclusive. An empty or out-of-range span leaves the file
			// untouched.
			if (lineNum >= startLineNumber && lineNum <= endLineNumber) {
				found = true;
			} else {
				fileBuffer.append(strLine + NEW_LINE);
			}

			lineNum++;
		}

		br.close();

		if (found) {
			// Write deleted buffer back to the file
			
			Utils.writeStringBufferToFile(
					confFile, fileBuffer, Charset.forName("UTF-8"));
		}

		return originalContents;
	}

	/**
	 * Insert, update or delete specified lines in the config file.
	 * 
	 * @param confFile
	 *            The configuration file.
	 * @param fileLines
	 *            List of file lines which need to insert, update or delete the
	 *            config file.
	 * 
	 * @return Return the original contents of the file
	 * @throws Exception
	 *             if an error occurs.
	 */
	public static String updateConfigFile(File confFile,
			List<FileLine> fileLines) throws Exception {
		// Get the original contents of the file
		String originalContents = FileUtils.readFileToString(confFile,
				Charset.forName("UTF-8"));

		// Nothing to apply, so the file is not rewritten.
		if (fileLines == null || fileLines.size() == 0) {
			return originalContents;
		}

		StringBuffer fileBuffer = new StringBuffer();
		BufferedReader br = new BufferedReader(new InputStreamReader(
				new FileInputStream(confFile), "UTF-8"));
		String strLine;
		int lineNum = 1;
		FileLine fileLine;
		boolean lineNeedsToBeWritten;

		// Read entire file
		while ((strLine = br.readLine()) != null) {
			lineNeedsToBeWritten = true;
			// Every remaining entry is checked against every line, so entries that start on the
			// same line emit their new lines in list order. Entries whose start line lies past the
			// last line are never applied.
			for (int i = 0; i < fileLines.size(); i++) {
				fileLine = fileLines.get(i);

				if (fileLine == null) {
					continue;
				}

				if (FileLine.Mode.UPDATE.equals(fileLine.getMode())
						&& lineNum >= fileLine.getStartLine()
						&& lineNum <= fileLine.getEndLine()) {
					// The replacement lines take the indentation of the first replaced line. Lines
					// from start through end are suppressed, so a three-line directive at 10..12
					// becomes the given lines followed by line 13.
					if (lineNum == fileLine.getStartLine()) {
						// If the file line is in UPDATE mode and starts from
						// this line, insert all lines in fileLine, using the
						// indentation of this line.
						for (String line : fileLine.getLines()) {
							fileBuffer.append(getLeadingWhiteSpace(strLine)
									+ line + NEW_LINE);
						}
					}

					if (lineNum == fileLine.getEndLine()) {
						// If the file line is in UPDATE mode and it starts in
						// previous lines, stop processing the file line if
						// reaches the end line of fileLine.
						fileLines.set(i, null);
					}
					lineNeedsToBeWritten = false;
				} else if (FileLine.Mode.CREATE.equals(fileLine.getMode())
						&& lineNum == fileLine.getStartLine()) {
					// If the file line mode is in CREATE mode and starts from
					// this line, insert all lines in fileLine before this line,
					// using the indentation of this line.
					// But this file line does not cancel out other file lines
					// because other lines need to be inserted after this
					// position.
					for (String line : fileLine.getLines()) {
						fileBuffer.append(getLeadingWhiteSpace(strLine) + line
								+ NEW_LINE);
					}
					fileLines.set(i, null);
				} else if (FileLine.Mode.DELETE.equals(fileLine.getMode())
						&& lineNum >= fileLine.getStartLine()
						&& lineNum <= fileLine.getEndLine()) {
					// If the file line is in DELETE mode and it starts in
					// previous lines, stop processing the file line if reaches
					// the end line of fileLine.
					if (fileLine.getEndLine() == lineNum) {
						fileLines.set(i, null);
					}
					lineNeedsToBeWritten = false;
				}
			}

			if (lineNeedsToBeWritten) {
				fileBuffer.append(strLine + NEW_LINE);
			}

			lineNum++;
		}

		br.close();

		Utils.writeStringBufferToFile(
				confFile, fileBuffer, Charset.forName("UTF-8"));
		return originalContents;
	}

	/**
	 * Update, create or delete the directive located at the given line range.
	 * If the start and end lines are both -1, the directive is added after the
	 * last directive of the same type. If a directive string is an empty
	 * string, the lines in the given range are deleted.
	 * 
	 * @param apacheHome
	 *            The apache home.
	 * @param confFile
	 *            The configuration file.
	 * @param directiveType
	 *            Directive type.
	 * @param directiveString
	 *            Directive string.
	 * @param startLine
	 *            The first line of the existing directive, or -1.
	 * @param endLine
	 *            The last line of the existing directive, or -1.
	 * 
	 * @throws Exception
	 *             if an error occurs.
	 */
	public static void updateDirective(String apacheHome, File confFile,
			String directiveType, String directiveString, int startLine, int endLine)
			throws Exception {
		// Parse the directive and setup update the directive.
		int lineOfStart, lineOfEnd;
		lineOfStart = startLine;
		lineOfEnd = endLine;

		List<FileLine> filelines = new ArrayList<FileLine>();

		FileLine line = new FileLine();
		// An empty directive string deletes the given range. With -1/-1 that matches no line, so
		// the file is rewritten unchanged.
		if ("".equals(directiveString)) {
			line.setLines(null);
			line.setStartLine(lineOfStart);
			line.setEndLine(lineOfEnd);
			line.setMode(FileLine.Mode.DELETE);
			filelines.add(line);
		} else {
			line.setLines(new String[] { directiveType + " " + directiveString });

			// Both must be -1 to create. Any other pair is treated as an existing range to
			// replace.
			if (lineOfStart == -1 && lineOfEnd == -1) {
				// The directive is not found.
				// So insert the directive after the last directive of the
				// same type.
				boolean includeVHosts = false;
				DirectiveParser dirParser = getDirectiveParser(apacheHome);
				Directive[] directives = dirParser
						.getDirective(directiveType, includeVHosts);

				// Creating needs at least one directive of this type in the parsed configuration.
				// The new line gets the number after that directive's last line, and
				// updateConfigFile inserts it before the line holding that number.
				lineOfStart = directives[directives.length - 1]
						.getConfigurationLine().getLineOfEnd() + 1;
				lineOfEnd = lineOfStart;

				line.setStartLine(lineOfStart);
				line.setEndLine(lineOfEnd);
				line.setMode(FileLine.Mode.CREATE);
			} else {
				line.setStartLine(lineOfStart);
				line.setEndLine(lineOfEnd);
				line.setMode(FileLine.Mode.UPDATE);
			}

			filelines.add(line);
		}

		updateConfigFile(confFile, filelines);

		return;
	}

	/**
	 * Update, create or delete specified directive located at inside the given
	 * enclosure as a parameter. If a directive is not found in the enclosure,
	 * the directive is added at the end of that enclosure. If a directive
	 * string is an empty string, the directive found is deleted.
	 * 
	 * This method calls updateDirectiveInEnclosure(apacheHome, confFile,
	 * enclosureType, enclosureValue, directiveType, directiveStringArray,
	 * simpleSyntax).
	 * 
	 * @param apacheHome
	 *            The apache home.
	 * @param confFile
	 *            The configuration file.
	 * @param enclosureType
	 *            Enclosure type.
	 * @param enclosureValue
	 *            Enclosure value.
	 * @param directiveType
	 *            Directive type.
	 * @param directiveString
	 *            Directive string.
	 * @param simpleSyntax
	 *            If true, use simple directive syntax like:<br />
	 *            Listen 80 In this case, directive type is "Listen" and
	 *            directive value are "80".<br />
	 * 
	 *            If false, use complex directive syntax like: <br />
	 *            ErrorLog "logs/www-error_log" In this case, directive type is
	 *            "ErrorLog" and directive values are "logs/www-error_log".<br />
	 * 
	 * @throws Exception
	 *             if an error occurs.
	 */
	public static void updateDirectiveInEnclosure(String apacheHome,
			File confFile, String enclosureType, String enclosureValue,
			String directiveType, String directiveString, boolean simpleSyntax)
			throws Exception {
		// Wraps the single string so that the array overload applies the same match, delete and
		// create rules. Any other existing directive of the type in the enclosure is therefore
		// deleted.
		String[] directiveStringArray = new String[1];
		directiveStringArray[0] = directiveString;

		updateDirectiveInEnclosure(apacheHome, confFile, enclosureType,
				enclosureValue, directiveType, directiveStringArray,
				simpleSyntax);
	}

	/**
	 * Update, create or delete specified directive located at inside the given
	 * enclosure as a parameter. Multiple directives can be updated at same time
	 * by putting multiple directive string values in array. If a directive is
	 * not found in the first enclosure matched to enclosure value, the
	 * directive is added at the end of the enclosure. Existing directives of
	 * the given type that are not matched by any directive string are deleted.
	 * 
	 * The most use case for this method is updating multiple Allow or Deny
	 * directives in virtual host enclosure at once.<br />
	 * 
	 * e.g. <br />
	 * 
	 * <VirtualHost *:80><br />
	 * Allow 203.0.113.1<br />
	 * Allow 203.0.113.2<br />
	 * </VirtualHost>
	 * 
	 * @param apacheHome
	 *            The apache home.
	 * @param confFile
	 *            The configuration file.
	 * @param enclosureType
	 *            Enclosure type.
	 * @param enclosureValue
	 *            Enclosure value.
	 * @param directiveType
	 *            Directive type.
	 * @param directiveStringArray
	 *            Array of directive string.
	 * @param simpleSyntax
	 *            If true, use simple directive syntax like:<br />
	 *            Listen 80 In this case, directive type is "Listen" and
	 *            directive value are "80".<br />
	 * 
	 *            If false, use complex directive syntax like: <br />
	 *            ErrorLog "logs/www-error_log" In this case, directive type is
	 *            "ErrorLog" and directive values are "logs/www-error_log".<br />
	 * 
	 * @throws Exception
	 *             if an error occurs.
	 */
	public static void updateDirectiveInEnclosure(String apacheHome,
			File confFile, String enclosureType, String enclosureValue,
			String directiveType, String[] directiveStringArray,
			boolean simpleSyntax) throws Exception {
		// Parse the directive and setup update the directive.
		int lineOfStart, lineOfEnd;
		EnclosureParser encParser = getEnclosureParser(apacheHome);
		Enclosure[] enclosures = encParser.getEnclosure(enclosureType, false);
		Enclosure findEnclosure = null;
		for (Enclosure enclosure : enclosures) {
			if (enclosureValue.equals(enclosure.getValue())) {
				findEnclosure = enclosure;
				break;
			}
		}
		// Requires an enclosure whose value equals enclosureValue. Only the first such enclosure
		// is changed.
		Directive[] directives = findEnclosure.getDirectives();
		List<Directive> directiveList = new ArrayList<Directive>();
		for (Directive directive : directives) {
			if (directiveType.equals(directive.getType())) {
				directiveList.add(directive);
			}
		}
		List<FileLine> filelines = new ArrayList<FileLine>();
		ConfigurationLine configurationLine = null;
		lineOfStart = lineOfEnd = 0;

		for (String directiveString : directiveStringArray) {
			if (!simpleSyntax) {
				String[] valueList = directiveString.split(" ");
				configurationLine = null;
				for (Directive directive : directiveList) {
					if (valueList[0].equals(directive.getValues().get(0))) {
						configurationLine = directive.getConfigurationLine();
						// Removing and then breaking at once keeps the for-each from iterating a
						// changed list. Each existing directive can be claimed by at most one
						// directive string.
						directiveList.remove(directive);
						break;
					}
				}
			} else {
				configurationLine = null;
				Iterator<Directive> iterator = directiveList.iterator();
				// In simple syntax the value is not compared: each string takes the next unclaimed
				// directive of the type, in parse order.
				while (iterator.hasNext()) {
					Directive directive = iterator.next();
					configurationLine = directive.getConfigurationLine();
					directiveList.remove(directive);
					break;
				}
			}
			FileLine line = new FileLine();
			if (configurationLine != null) {
				// If the directive is found in an existing enclosure.
				lineOfStart = configurationLine.getLineOfStart();
				lineOfEnd = configurationLine.getLineOfEnd();
				// An empty string deletes only a directive that was matched. The line range comes
				// from the parser.
				if ("".equals(directiveString)) {
					// If the directive is an empty string, the directive
					// found will be deleted.
					line.setLines(null);
					line.setMode(FileLine.Mode.DELETE);
				} else {
					// If the directive is found but not an empty string,
					// update the directive.
					line.setLines(new String[] { directiveType + " "
							+ directiveString });
					line.setMode(FileLine.Mode.UPDATE);
				}
			} else if ("".equals(directiveString)) {
				// An empty string that matches no directive has nothing to delete.
				continue;
			} else {
				// If the directive is not found in an existing enclosure.
				lineOfStart = findEnclosure.getLineOfEnd();
				lineOfEnd = lineOfStart;
				line.setLines(new String[] { "    " + directiveType + " "
						+ directiveString });
				line.setMode(FileLine.Mode.CREATE);
			}

			line.setStartLine(lineOfStart);
			line.setEndLine(lineOfEnd);

			filelines.add(line);
		}

		// Existing directives of the type that no string claimed are deleted, so the enclosure
		// ends up with exactly the given directives.
		for (Directive directive : directiveList) {
			configurationLine = directive.getConfigurationLine();
			lineOfStart = configurationLine.getLineOfStart();
			lineOfEnd = configurationLine.getLineOfEnd();

			FileLine line = new FileLine();
			line.setLines(null);
			line.setMode(FileLine.Mode.DELETE);
			line.setStartLine(lineOfStart);
			line.setEndLine(lineOfEnd);

			filelines.add(line);
		}

		updateConfigFile(confFile, filelines);

		return;
	}
	
	public static String testConfiguration(String apacheHome) {
		String mainMessage = "";
		// Perform configtest
		CommandExecutor commandExecutor = new CommandExecutor(
				apacheHome + File.separator + "bin");
		int exitValue = commandExecutor.execute("/configtest", null, null, true);
		// Any stderr output counts as a failure even with exit code 0. An empty return means the
		// test passed.
		if (exitValue != 0 || commandExecutor.getErr().toString().length() > 0) {
			if (Environment.isWindows()) {
				try {
					// On Windows, stderr is decoded as MS949, falling back to the default charset
					// if that charset is unsupported.
					mainMessage = commandExecutor.getErr().toString("MS949");
				} catch (UnsupportedEncodingException e) {
					mainMessage = commandExecutor.getErr().toString();
				}
			} else {
				mainMessage = commandExecutor.getErr().toString();
			}
		}
		
		return mainMessage;
	}
	
	public static String testConfiguration(MessageMap param, String apacheHome) {
		String mainMessage = null;
		// In template management mode on Windows the configtest is skipped and "Syntax OK" is
		// returned. Callers must therefore accept both "Syntax OK" and "" as success.
		if (Environment.isWindows() && param.containsKey("templateManagementMode") && param.getBoolean("templateManagementMode")) {
			mainMessage = "Syntax OK";
		} else {
			mainMessage = testConfiguration(apacheHome);
		}
		
		return mainMessage;
	}
}
