// Stand-in for the search server's client package (com.calbedor.hybase.client), which cannot be had:
// only the members that the library calls. See README.
package com.calbedor.hybase.client;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A database's name and its columns, in the order they were added.
 */
public class TRSDatabase {
	private final String name;
	private final Map<String, TRSDatabaseColumn> columns = new LinkedHashMap<String, TRSDatabaseColumn>();

	public TRSDatabase(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addColumn(TRSDatabaseColumn column) {
		columns.put(column.getName(), column);
	}

	public TRSDatabaseColumn[] getAllColumns() {
		return columns.values().toArray(new TRSDatabaseColumn[0]);
	}

	public TRSDatabaseColumn getColumn(String name) {
		return columns.get(name);
	}
}
