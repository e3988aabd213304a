// Stand-in for the search server's client package (com.calbedor.hybase.client), which cannot be had:
// only the members that the library calls. See README.
package com.calbedor.hybase.client.parser;

import com.calbedor.hybase.client.ILoadFileParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads TRS text: a record starts with a line "&lt;REC&gt;", a field line is "&lt;NAME&gt;=value", and a
 * line with no field mark continues the value before it. Options: "parser.trs.charset" (default
 * GB18030) and "parser.trs.prefix", a prefix the file's field names carry, dropped before they are
 * matched to the requested fields.
 */
public class TRSFileParser implements ILoadFileParser {
	private static final String REC = "<REC>";
	private static final Pattern FIELD = Pattern.compile("<([^<>=]+)>=(.*)");

	private BufferedReader reader;
	private String prefix;
	/** The line that ended the previous record: the next record's start, or null at the end. */
	private String nextLine;

	public void open(InputStream in, Map<String, String> options) throws IOException {
		String charset = options.containsKey("parser.trs.charset") ? options.get("parser.trs.charset") : "GB18030";
		prefix = options.containsKey("parser.trs.prefix") ? options.get("parser.trs.prefix") : "";
		reader = new BufferedReader(new InputStreamReader(in, charset));
		nextLine = reader.readLine();
	}

	public int getNextRecord(String[] fields, StringBuffer[] values) throws IOException {
		while (nextLine != null && !nextLine.equals(REC)) {
			nextLine = reader.readLine();
		}
		if (nextLine == null) {
			return 0;
		}
		StringBuffer current = null;
		while ((nextLine = reader.readLine()) != null && !nextLine.equals(REC)) {
			Matcher m = FIELD.matcher(nextLine);
			if (m.matches()) {
				String name = m.group(1).startsWith(prefix) ? m.group(1).substring(prefix.length()) : m.group(1);
				current = null;
				for (int i = 0; i < fields.length; i++) {
					if (fields[i].equals(name)) {
						current = values[i].append(m.group(2));
					}
				}
			} else if (current != null) {
				current.append('\n').append(nextLine);
			}
		}
		return 1;
	}

	public void close() throws IOException {
		if (reader != null) {
			reader.close();
		}
	}
}
