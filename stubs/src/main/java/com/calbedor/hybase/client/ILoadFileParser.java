// Stand-in for the search server's client package (com.calbedor.hybase.client), which cannot be had:
// only the members that the library calls. See README.
package com.calbedor.hybase.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Reads records from a file, one at a time, into the values of the requested fields.
 */
public interface ILoadFileParser {
	/** Options: "parser.trs.charset" and "parser.trs.prefix" (see parser.TRSFileParser). */
	void open(InputStream in, Map<String, String> options) throws Exception;

	/**
	 * Appends the next record's value of fields[i] to values[i]; a field the record lacks stays
	 * as it is. Returns zero or less when there is no record left.
	 */
	int getNextRecord(String[] fields, StringBuffer[] values) throws Exception;

	void close() throws IOException;
}
