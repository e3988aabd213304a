// Stand-in for the search server's client package (com.calbedor.hybase.client), which cannot be had:
// only the members that the library calls. See README.
package com.calbedor.hybase.client;

/**
 * A column of a database. Types: 0 date, 1 number (whole or float), 2 to 5 kinds of text.
 */
public class TRSDatabaseColumn {
	private final String name;
	private final int type;
	private final boolean floating;

	public TRSDatabaseColumn(String name, int type) {
		this(name, type, false);
	}

	/** Used by TRSUtils when it reads a schema, the only place that carries the float flag. */
	TRSDatabaseColumn(String name, int type, boolean floating) {
		this.name = name;
		this.type = type;
		this.floating = floating;
	}

	public String getName() {
		return name;
	}

	public int getColType() {
		return type;
	}

	/** Whether a number column holds floating point values; false for every other type. */
	public boolean isFloat() {
		return type == 1 && floating;
	}
}
