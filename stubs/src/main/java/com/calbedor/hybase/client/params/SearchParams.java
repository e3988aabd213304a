// Stand-in for the search server's client package (com.calbedor.hybase.client), which cannot be had:
// only the members that the library calls. See README.
package com.calbedor.hybase.client.params;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings of a search or an export.
 */
public class SearchParams {
	private final Map<String, String> properties = new LinkedHashMap<String, String>();

	/** Columns to return, comma or semicolon separated; empty for all. */
	public void setReadColumns(String columns) {
		properties.put("read.columns", columns);
	}

	public void setBoolProperty(String name, boolean value) {
		properties.put(name, String.valueOf(value));
	}

	/** The column that words without a column name are looked for in. */
	public void setDefaultColumn(String column) {
		properties.put("default.column", column);
	}

	/** The settings as URL query text, the form in which TRSConnection sends them. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : properties.entrySet()) {
			if (e.getValue() != null) {
				sb.append('&').append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
						.append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
			}
		}
		return sb.toString();
	}
}
