/*
 * Each test drives Main end to end and checks the Markdown files it leaves in site. run builds
 * site/json in the rule's fresh temporary folder, writes the given files, runs Main in a child
 * java process from the json folder, and returns its console output. read then loads a file from
 * site, so every test must call run first. The expected text uses CRLF line endings throughout.
 */
package me.lorvinia.mdcreator;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Main as a user does: in its own JVM, in a folder of JSON files, reading the pages it writes
 * one folder up. JSON is written with ' for ".
 */
public class MainTest {

	/**
	 * ALPHA has two sections; port carries the '!' option and a default of 80, which the expected
	 * page renders as "Required" and "Default value: 80".
	 */
	private static final String ALPHA = "{'title': 'Alpha', 'description': ['Intro'], 'config': ["
			+ "{'title': 'Net', 'values': [{'name': 'port', 'options': '!', 'default': 80, 'description': 'The port.'}]},"
			+ "{'title': 'Log', 'values': [{'name': 'level', 'description': ['Quiet']}]}]}";
	/**
	 * With an empty description and config, the expected page is only the title heading.
	 */
	private static final String BETA = "{'title': 'Beta', 'description': [], 'config': []}";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private File site;

	/**
	 * files alternates names and contents; an odd count makes files[i + 1] throw. Every apostrophe
	 * is turned into a double quote, so contents cannot hold a literal apostrophe.
	 */
	private String run(String[] args, String... files) throws Exception {
		site = folder.newFolder("site");
		File dir = new File(site, "json");
		dir.mkdir();
		for (int i = 0; i < files.length; i += 2) {
			Files.write(new File(dir, files[i]).toPath(), files[i + 1].replace('\'', '"').getBytes(StandardCharsets.UTF_8));
		}
		// The child uses the running JVM's own java binary and the test class path, so it sees the
		// same compiled Main.
		List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), Main.class.getName()));
		command.addAll(Arrays.asList(args));
		File log = folder.newFile("log");
		// stderr is merged into the log so that error messages such as the missing-title notice
		// reach the caller.
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
		// Main must exit with 0 even when it refuses to write, as in noTitleWritesNothing.
		assertEquals(0, process.waitFor());
		return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(site, name).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void writesOnePagePerJsonFileOneFolderUp() throws Exception {
		run(new String[] { "Settings" }, "alpha.json", ALPHA, "beta.json", BETA);
		assertEquals("# Alpha #\r\n"
				+ "Intro  \r\n"
				+ "### Summary ###\r\n"
				+ "#### Net ####\r\n- [port](#user-content-port)\r\n\r\n"
				+ "#### Log ####\r\n- [level](#user-content-level)\r\n\r\n"
				+ "### Net ###\r\n- #### port ####\r\n  Required  \r\n  Default value: 80  \r\n"
				+ "  \\------------------------------  \r\n  The port.  \r\n\r\n"
				+ "### Log ###\r\n- #### level ####\r\n  Quiet  \r\n\r\n", read("alpha.md"));
		assertEquals("# Beta #\r\n", read("beta.md"));
	}

	@Test
	public void indexIsTitledByTheArgumentAndLinksPagesSectionsAndValues() throws Exception {
		run(new String[] { "My Settings" }, "alpha.json", ALPHA, "beta.json", BETA);
		String index = read("README-GEN.md");
		assertTrue(index.startsWith("# My Settings #\r\n"));
		assertThat(index, containsString("- [Alpha](alpha.md)\r\n"
				+ "  - Net\r\n    - [port](alpha.md#user-content-port)\r\n"
				+ "  - Log\r\n    - [level](alpha.md#user-content-level)\r\n"));
		assertThat(index, containsString("- [Beta](beta.md)\r\n"));
	}

	@Test
	public void optionsMapOverridesAndAddsLabelsSorted() throws Exception {
		// The options map renames '!' to Must and adds '~' as Old, while ',' keeps List. The
		// labels come out sorted as "List, Must, Old", and ':' alone gives Section.
		run(new String[] { "T" }, "a.json", "{'title': 'A', 'description': [], 'options': {'!': 'Must', '~': 'Old'},"
				+ "'config': [{'values': [{'name': 'x', 'options': '~!,', 'description': 'd'}, {'name': 'y', 'options': ':'}]}]}");
		String page = read("a.md");
		assertThat(page, containsString("- #### x ####\r\n  List, Must, Old  \r\n"));
		assertThat(page, containsString("- #### y ####\r\n  Section  \r\n"));
	}

	@Test
	public void descriptionMarkup() throws Exception {
		// In the Java literal, four backslashes become two in the JSON text, which parses to a
		// single backslash before u00e9. That text is expected back as the entity &#233;.
		run(new String[] { "T" }, "a.json", "{'title': 'A', 'description': [], 'config': [{'values': [{'name': 'v', 'description': ["
				+ "'a <b> *bold* @{http://x|X} @{http://y} @[i.png] @<http://z> #port \\\\u00e9', '>2>in', '',"
				+ "['dotted', ['===NUMBERED===', 'first', 'second']], ['===CODE JAVA===', 'a < b']]}]}]}");
		// '>2>in' becomes four non-breaking spaces, and '' becomes an indented blank line. Nested
		// arrays become nested lists, a NUMBERED header switches to numbered items, and CODE JAVA
		// yields a fenced block.
		assertThat(read("a.md"), containsString("- #### v ####\r\n"
				+ "  a &lt;b&gt; **bold** [X](http://x) [http://y](http://y) ![Image](i.png) <http://z> [port](#user-content-port) &#233;  \r\n"
				+ "  \u00A0\u00A0\u00A0\u00A0in  \r\n    \r\n"
				+ "    - dotted\r\n      1. first\r\n      2. second\r\n\r\n\r\n"
				+ "\r\n```JAVA\r\na < b\r\n```\r\n\r\n"));
	}

	@Test
	public void noTitleWritesNothing() throws Exception {
		assertThat(run(new String[0], "alpha.json", ALPHA), containsString("Please specify a title"));
		// Only json remains in site, so neither pages nor the index were written.
		assertArrayEquals(new String[] { "json" }, site.list());
	}
}
