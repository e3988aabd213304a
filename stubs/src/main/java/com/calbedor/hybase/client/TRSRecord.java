// Stand-in for the search server's client package (com.calbedor.hybase.client), which cannot be had:
// only the members that the library calls. See README.
package com.calbedor.hybase.client;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One record: column values in the order they were added, and the schema they belong to.
 */
public class TRSRecord {
	private final Map<String, String> values = new LinkedHashMap<String, String>();
	private TRSDatabase schema;

	public TRSRecord() {
	}

	protected void addValue(String colName, String val) {
		values.put(colName, val);
	}

	protected void reset() {
		values.clear();
	}

	public String[] getColumnNames() {
		return values.keySet().toArray(new String[0]);
	}

	/** The column's text, or null when the record has no such column. */
	public String getString(String colName) throws TRSException {
		return values.get(colName);
	}

	public long getLong(String colName) throws TRSException {
		try {
			return Long.parseLong(String.valueOf(values.get(colName)).trim());
		} catch (NumberFormatException e) {
			throw new TRSException(e);
		}
	}

	public double getDouble(String colName) throws TRSException {
		try {
			return Double.parseDouble(String.valueOf(values.get(colName)).trim());
		} catch (NumberFormatException e) {
			throw new TRSException(e);
		}
	}

	/**
	 * Reads the date text the server's files hold, "yyyy/MM/dd HH:mm:ss" or "yyyy/MM/dd", in the
	 * local time zone; null for an absent or empty value.
	 */
	public Date getDate(String colName) throws TRSException {
		String val = values.get(colName);
		if (val == null || val.trim().isEmpty()) {
			return null;
		}
		val = val.trim();
		try {
			SimpleDateFormat format = new SimpleDateFormat(val.length() > 10 ? "yyyy/MM/dd HH:mm:ss" : "yyyy/MM/dd");
			format.setLenient(false);
			return format.parse(val);
		} catch (ParseException e) {
			throw new TRSException(e);
		}
	}

	public void setSchema(TRSDatabase schema) {
		this.schema = schema;
	}

	public TRSDatabase getSchema() {
		return schema;
	}

	/**
	 * The record as TRS text: a line "&lt;REC&gt;", then a line "&lt;NAME&gt;=value" per column, joined
	 * by CRLF with no newline at the end.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<REC>");
		for (Map.Entry<String, String> e : values.entrySet()) {
			sb.append("\r\n<").append(e.getKey()).append(">=").append(e.getValue());
		}
		return sb.toString();
	}
}
