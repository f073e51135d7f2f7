/*
 * Tests the Apache httpd configuration parsers on a small tree that is written once into a
 * temporary folder. The tree holds a main httpd.conf with a continued LogFormat, nested IfModule
 * blocks, a relative Include, a wildcard IncludeOptional and an Include of a file that does not
 * exist, plus an included log file and two virtual host files. The tests check directive values
 * and line spans, which file an included line comes from, and the split between the main server
 * and virtual hosts. They also check enclosure contents and in-place edits, and the static line
 * matchers.
 */
package argo.agent.apacheconfparser.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

public class ParserTest {

	/**
	 * As a class rule, the folder exists before conf() runs and is deleted after the last test, so
	 * all tests share one tree.
	 */
	@ClassRule
	public static final TemporaryFolder DIR = new TemporaryFolder();

	private static String root;

	private static void write(String name, String... lines) throws Exception {
		File file = new File(root, name);
		// Creates conf/extra and conf/vhost on first use. Files.write then puts each line followed
		// by the platform line separator.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), Arrays.asList(lines));
	}

	@BeforeClass
	public static void conf() throws Exception {
		root = DIR.getRoot().getPath();
		// Line numbers the tests expect: "# main" is 1, ErrorLog is 2, the outer IfModule opens on
		// 3, the continued LogFormat runs over 4 and 5, and the outer IfModule closes on 10.
		write("conf/httpd.conf", "# main", "ErrorLog \"${LOG_HOME}/error.log\"",
				"<IfModule log_config_module>", "    LogFormat \"%h \\\"%r\\\" %b\" \\", "        common",
				"    <IfModule logio_module>", "        LogFormat \"%I %O\" io", "    </IfModule>",
				"    Include conf/extra/log.conf", "</IfModule>", "includeoptional ${INSTALL_PATH}/conf/vhost/*.conf",
				"Include conf/missing.conf");
		write("conf/extra/log.conf", "", "CustomLog logs/access.log common");
		// b.conf is written before a.conf, so the tests' order a-then-b can only come from sorting
		// the wildcard matches, not from creation order.
		write("conf/vhost/b.conf", "<VirtualHost *:80>", "  ErrorLog logs/b.log", "  Include conf/extra/log.conf", "</VirtualHost>");
		// The commented ServerAlias must be skipped, leaving ErrorLog as a real directive.
		write("conf/vhost/a.conf", "<VirtualHost *:81>", "  #ServerAlias a", "  ErrorLog logs/a.log", "</VirtualHost>");
	}

	@Test
	public void readsLinesTokensAndIncludesInDocumentOrder() throws Exception {
		DirectiveParser parser = new DirectiveParser(root + "/conf/httpd.conf", root);
		// The lower-case name still finds LogFormat, so this lookup ignores case.
		Directive[] formats = parser.getDirective("logformat", false);
		// a continued line is one directive; quotes are kept, escaped quotes do not end a value
		assertEquals("[\"%h \\\"%r\\\" %b\", common]", formats[0].getValues().toString());
		assertEquals(4, formats[0].getConfigurationLine().getLineOfStart());
		assertEquals(5, formats[0].getConfigurationLine().getLineOfEnd());
		// The LogFormat in the nested IfModule comes second, after the outer one.
		assertEquals("LogFormat \"%I %O\" io", formats[1].toString());
		// included lines keep their own file and line numbers; a relative path resolves
		Directive customLog = parser.getDirective("CustomLog", false)[0];
		assertEquals(new File(root, "conf/extra/log.conf").getPath(), customLog.getConfigurationLine().getFile());
		assertEquals(2, customLog.getConfigurationLine().getLineOfStart());
		// the main server's directives only, unless virtual hosts are asked for (wildcard files sorted)
		assertEquals(1, parser.getDirective("ErrorLog", false).length);
		assertEquals("logs/a.log", parser.getDirective("ErrorLog", true)[1].getValues().get(0));
		assertEquals(2, parser.getDirective("CustomLog", true).length);
		// An unknown directive gives an empty array, not null.
		assertEquals(0, parser.getDirective("Nothing", true).length);
	}

	@Test
	public void enclosuresHoldTheirDirectChildrenAndRenderTheirEdits() throws Exception {
		EnclosureParser parser = new EnclosureParser(root + "/conf/httpd.conf", root);
		Enclosure logConfig = parser.getEnclosure("IfModule", false)[0];
		assertEquals(3, logConfig.getLineOfStart());
		assertEquals(10, logConfig.getLineOfEnd());
		assertEquals(3, logConfig.getDirectives().length);
		// The nested logio_module block is held as a child enclosure of the outer IfModule.
		assertEquals("logio_module", logConfig.getEnclosures()[0].getValue());
		assertEquals(0, parser.getEnclosure("VirtualHost", false).length);
		Enclosure[] vhosts = parser.getEnclosure("VirtualHost", true);
		assertTrue(vhosts[1].getFile().endsWith("b.conf"));
		Enclosure vhost = vhosts[1];
		Directive errorLog = vhost.getDirectives()[0];
		errorLog.getValues().set(0, "logs/b2.log");
		// The changed value is written back into the directive's own line.
		vhost.replaceConfigurationLine(errorLog);
		ConfigurationLine alias = new ConfigurationLine();
		alias.setLine("  ServerAlias b");
		// Inserts the new line right after ErrorLog's position within the enclosure.
		vhost.addConfigurationLineWithIndex(vhost.getConfigurationLineIndex(errorLog.getConfigurationLine()) + 1, alias);
		vhost.setValue("*:8080");
		// Rewrites the opening tag line with the value set just before, giving "<VirtualHost
		// *:8080>".
		vhost.replaceValue();
		// the included CustomLog is left out, the Include line stays
		assertEquals(String.join(System.lineSeparator(), "<VirtualHost *:8080>", "  ErrorLog logs/b2.log", "  ServerAlias b",
				"  Include conf/extra/log.conf", "</VirtualHost>"), vhost.toStringExceptInclude());
		vhost.removeConfigurationLine(errorLog);
		assertEquals(2, vhost.getDirectives().length);
	}

	@Test
	public void matchesLinesAsHttpdDoes() {
		// Leading whitespace before "#" still counts as a comment.
		assertTrue(Parser.isCommentMatch("   # Include x"));
		assertTrue(Parser.isIncludeMatch("  includeOptional conf/x.conf"));
		assertFalse(Parser.isIncludeMatch("#Include conf/extra/httpd-ssl.conf"));
		assertTrue(Parser.isDirectiveMatch("\tProxyPassMatch ^/ http://x", "proxypassmatch"));
		// The name must match as a whole word, so a longer directive name that starts with it does
		// not match.
		assertFalse(Parser.isDirectiveMatch("ProxyPassMatchX a", "ProxyPassMatch"));
	}
}
