/*
 * Converts each .json file in the working directory into a Markdown page in the working
 * directory's parent, then writes an index README-GEN.md there that links every page, its config
 * group titles and the entries in each group. main creates one Main per JSON file. The constructor
 * renders the title, description and config into the instance buffer sb and writes the page,
 * leaving title and sections for main to build the index. appendDescription walks nested
 * description lists recursively. It picks a plain, dotted, numbered or code layout from an
 * optional "===X===" first element and rewrites inline @<..>, @[..], @{url|name}, #ref and *bold*
 * markup into Markdown.
 */
package me.lorvinia.mdcreator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Main {

	/**
	 * Layout codes chosen and returned by appendDescription; LIST_DOTTED applies when a list has
	 * no recognised marker.
	 */
	private static final int LIST_PLAIN = 0, LIST_DOTTED = 1, LIST_NUMBERED = 2, LIST_CODE = 3;
	
	/**
	 * Per-page data kept for the index: output base name, page title, and config group title
	 * mapped to escaped entry names in insertion order.
	 */
	private static class FileInfo {
		
		private final String fileName, title;
		private final Map<String, List<String>> sections;
		
		private FileInfo(String fileName, String title, Map<String, List<String>> sections) {
			this.fileName = fileName;
			this.title = title;
			this.sections = sections;
		}
	}

	public static void main(String[] args) throws IOException, ParseException {
		if (args.length == 0) {
			System.err.println("Please specify a title");
			return;
		}
		
		// Resolves to the parent of the working directory, e.g. cwd /x/docs/json gives /x/docs.
		File out = new File(".").getAbsoluteFile().getParentFile().getParentFile();
		if (!out.isDirectory()) {
			throw new IOException("No pls");
		}
		List<FileInfo> files = new ArrayList<>();
		for (File file : new File(".").listFiles()) {
			String fileName = file.getName();
			if (fileName.endsWith(".json")) {
				// Drops the 5-character ".json" suffix, so "server.json" becomes page "server.md"
				// in out.
				fileName = fileName.substring(0, fileName.length() - 5);
				JSONObject obj;
				try (FileReader reader = new FileReader(file)) {
					obj = (JSONObject) new JSONParser().parse(reader);
				}
				// Constructing Main writes the page as a side effect; only title and sections are
				// read back here.
				Main inst = new Main(obj, new File(out, fileName + ".md"));
				files.add(new FileInfo(fileName, inst.title, inst.sections));
			}
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("# ").append(args[0]).append(" #\r\n");
		files.forEach(info -> {
			sb.append("- [").append(info.title).append("](").append(info.fileName).append(".md)\r\n");
			info.sections.forEach((section, keys) -> {
				sb.append("  - ").append(section).append("\r\n");
				// Anchors use the same lowercase, space-to-hyphen form as the page's own summary
				// links, so "Max Players" becomes #user-content-max-players.
				keys.forEach(key -> sb.append("    - [").append(key).append("](").append(info.fileName)
					.append(".md#user-content-").append(key.toLowerCase(Locale.ENGLISH).replace(' ', '-')).append(")\r\n"));
			});
		});
		try (FileOutputStream stream = new FileOutputStream(new File(out, "README-GEN.md"));
				OutputStreamWriter writer = new OutputStreamWriter(stream, "UTF-8")) {
			writer.write(sb.toString());
		}
	}
	
	/**
	 * Maps an option character to its label; the JSON "options" object can override or add
	 * entries, keyed by each key's first character.
	 */
	private final Map<Character, String> options = new HashMap<>();
	private final StringBuilder sb = new StringBuilder();
	private final String title;
	private final Map<String, List<String>> sections = new LinkedHashMap<>();

	private Main(Map<String, Object> obj, File target) throws IOException {
		options.put('!', "Required");
		options.put(',', "List");
		options.put(':', "Section");
		Map options = (Map) obj.get("options");
		if (options != null) {
			options.forEach((k, v) -> {
				this.options.put(((String) k).charAt(0), (String) v);
			});
		}
		
		// The page title is stored for the index in the same call that renders it.
		append("# ", title = (String) obj.get("title"), " #\r\n");
		List list = (List) obj.get("description");
		// The PLAIN marker is prepended into the parsed list so top-level description lines render
		// with hard breaks instead of bullets; "description" and "config" must be present.
		list.add(0, "===PLAIN===");
		appendDescription(list, 0);
		List<Map> config = (List) obj.get("config");
		if (!config.isEmpty()) {
			append("### Summary ###\r\n");
			// First pass writes each group's summary links and records names in sections; the
			// second pass renders full entries, so summaries precede details.
			config.forEach(map -> {
				String title = (String) map.get("title");
				if (title != null) {
					append("#### ", title, " ####\r\n");
				}
				List<String> names = new ArrayList<>();
				for (Object valueEntry : (List) map.get("values")) {
					String name;
					names.add(name = escapeHtml((String) ((Map) valueEntry).get("name")));
					append("- [", name, "](#user-content-", name.toLowerCase(Locale.ENGLISH).replace(' ', '-'), ")\r\n");
				}
				sections.put(title, names);
				newLine();
			});
			config.forEach(map -> {
				String title = (String) map.get("title");
				if (title != null) {
					append("### ", title, " ###\r\n");
				}
				appendConfig((List) map.get("values"));
			});
		}
		
		try (FileOutputStream stream = new FileOutputStream(target);
				OutputStreamWriter writer = new OutputStreamWriter(stream, "UTF-8")) {
			writer.write(sb.toString());
		}
	}
	
	/**
	 * Single-string overload used for chaining, as in append(x).newLine(); the varargs form
	 * appends items in order.
	 */
	private Main append(String item) {
		sb.append(item);
		return this;
	}
	
	private Main append(String... items) {
		for (String item : items) {
			sb.append(item);
		}
		return this;
	}
	
	private Main newLine() {
		sb.append("\r\n");
		return this;
	}
	
	/**
	 * Only angle brackets are escaped.
	 */
	private String escapeHtml(String s) {
		return s.replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * Each entry becomes a bullet with a level-4 heading, optional labels and default, a
	 * separator, then its description one indent deeper.
	 */
	private void appendConfig(List list) {
		for (Object o : list) {
			Map<String, Object> obj = (Map) o;
			List<String> labels = new ArrayList<>();
			String opts = (String) obj.get("options");
			String name = escapeHtml((String) obj.get("name"));
			if (opts != null) {
				// Unknown characters are ignored; e.g. options "!," gives labels Required and
				// List, sorted to "List, Required".
				for (char c : opts.toCharArray()) {
					if (this.options.containsKey(c)) {
						labels.add(this.options.get(c));
					}
				}
			}
			Collections.sort(labels);
			append("- #### ", name, " ####\r\n");
			if (!labels.isEmpty()) {
				// Two trailing spaces make a Markdown hard line break.
				append("  ", String.join(", ", labels), "  \r\n");
			}
			Object def = obj.get("default");
			if (def != null) {
				append("  Default value: " + def, "  \r\n");
			}
			// The separator appears only when a label or default line is above it.
			if (!labels.isEmpty() || def != null) {
				append("  \\------------------------------  \r\n");
			}
			Object desc = obj.get("description");
			List l;
			if (desc instanceof List) {
				l = (List) desc;
				// A JSON list gets the marker in place. A single value is wrapped in a fixed-size
				// list instead, and a missing one leaves the marker alone.
				l.add(0, "===PLAIN===");
			} else {
				l = desc != null ? Arrays.asList("===PLAIN===", desc) : Arrays.asList("===PLAIN===");
			}
			appendDescription(l, 1);
			newLine();
		}
	}

	/**
	 * Two spaces per level, so 2 gives four spaces.
	 */
	private String getIndent(int count) {
		char[] c = new char[count * 2];
		Arrays.fill(c, ' ');
		return new String(c);
	}

	/**
	 * Group 1 is the opening bracket and group 2 the text up to the first closing bracket of any
	 * kind; group 3 is a #ref of letters and hyphens.
	 */
	private static final Pattern DESC_PATTERN = Pattern.compile("(?:@([{\\[<])([^}\\]>]+)[}\\]>])|(?:#([A-Za-z\\-]+))");
	private static final Pattern BOLD_PATTERN = Pattern.compile("\\*([^*]+)\\*");
	/**
	 * Only uppercase letters and whitespace match, so "===CODE JSON===" gives language "JSON".
	 */
	private static final Pattern LIST_SPECIFICATION_PATTERN = Pattern.compile("===([A-Z\\s]+)===");
	
	private int appendDescription(List list, int indent) {
		int index = 0, type = LIST_DOTTED;
		String lang = null;
		Matcher matcher;
		// Only the first element is checked; an unrecognised marker keeps index 0 and renders as a
		// dotted item.
		if (list.get(0) instanceof String && (matcher = LIST_SPECIFICATION_PATTERN.matcher((String) list.get(0))).matches()) {
			String id = matcher.group(1);
			switch (id) {
			case "PLAIN":
				index = 1;
				type = LIST_PLAIN;
				break;
			case "NUMBERED":
				index = 1;
				type = LIST_NUMBERED;
				break;
			default:
				if (id.startsWith("CODE ")) {
					index = 1;
					type = LIST_CODE;
					lang = id.substring(5);
				}
			}
		}
		// Code lines must be strings and are written verbatim, without escaping.
		if (type == LIST_CODE) {
			append("\r\n```", lang, "\r\n");
			for (; index < list.size(); index++) {
				append((String) list.get(index)).newLine();
			}
			append("```\r\n");
		} else {
			for (; index < list.size(); index++) {
				Object o = list.get(index);
				if (o instanceof List) {
					appendDescription((List) o, indent + 1);
					continue;
				}
				append(getIndent(indent));
				if (type != LIST_PLAIN) {
					// Numbers come from the list index, and nested lists consume an index:
					// ["===NUMBERED===","a",[...],"b"] gives "1. a" and "3. b".
					append(type == LIST_NUMBERED ? index + ". " : "- ");
				}
				String s = o.toString();
				// A ">N>" prefix adds N pairs of no-break spaces, e.g. ">2>x" gives four before
				// "x".
				if (s.startsWith(">")) {
					int stringIndex = s.indexOf('>', 1);
					String[] val = new String[Integer.parseInt(s.substring(1, stringIndex))];
					Arrays.fill(val, "\u00A0\u00A0");
					append(val);
					s = s.substring(stringIndex + 1);
				}
				StringBuilder sb = new StringBuilder();
				Matcher descMatcher = DESC_PATTERN.matcher(s);
				int end = 0;
				// Text between matches is escaped, while matched tokens are emitted as Markdown
				// unescaped.
				while (descMatcher.find()) {
					int start = descMatcher.start();
					if (start > end) {
						sb.append(escapeHtml(s.substring(end, start)));
					}
					String link = descMatcher.group(2);
					if (link != null) {
						switch (descMatcher.group(1).charAt(0)) {
						// '<' is an autolink, '[' an image, '{' a link; without '|' the whole text
						// serves as both URL and name, and "@{page.html | Docs}" gives
						// "[Docs](page.html)".
						case '<':
							sb.append('<').append(link).append('>');
							break;
						case '[':
							sb.append("![Image](").append(link).append(')');
							break;
						case '{':
							int stringIndex = link.indexOf('|');
							String url = stringIndex != -1 ? link.substring(0, stringIndex).trim() : link;
							String name = link.substring(stringIndex + 1).trim();
							sb.append('[').append(name).append("](").append(url).append(')');
							break;
						}
					} else {
						// "#Max-Players" gives "[Max-Players](#user-content-max-players)".
						String ref = descMatcher.group(3);
						sb.append('[').append(ref).append("](#user-content-")
								.append(ref.toLowerCase(Locale.ENGLISH)).append(')');
					}
					end = descMatcher.end();
				}
				if (end < s.length()) {
					sb.append(escapeHtml(s.substring(end)));
				}
				// Turn literal \\uXXXX sequences into HTML numeric character references
				int sbIndex;
				while ((sbIndex = sb.indexOf("\\u")) != -1) {
					sb.replace(sbIndex, sbIndex + 6, "&#" + Integer.parseInt(sb.substring(sbIndex + 2, sbIndex + 6), 16) + ';');
				}
				// Runs after links are built, so single-asterisk spans anywhere become
				// double-asterisk bold.
				s = BOLD_PATTERN.matcher(sb).replaceAll("**$1**");
				if (type == LIST_PLAIN) {
					append(s, "  \r\n");
				} else {
					append(s).newLine();
				}
			}
			// A blank line after a dotted or numbered list ends it.
			if (type != LIST_PLAIN) {
				newLine();
			}
		}
		return type;
	}
}
