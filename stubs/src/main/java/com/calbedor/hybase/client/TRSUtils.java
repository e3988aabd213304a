// Stand-in for the search server's client package (com.calbedor.hybase.client), which cannot be had:
// only the members that the library calls. See README.
package com.calbedor.hybase.client;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;

/**
 * Schemas in a plain text form (UTF-8): the database name on the first line, then a line
 * "NAME TYPE FLOAT" per column; and property lines "key=value;key=value".
 */
public class TRSUtils {

	public static String writeDBToBase64(TRSDatabase db) throws TRSException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeDBToOutputStream(db, "", out, false);
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	public static TRSDatabase readDBFromBase64(String base64) throws TRSException {
		try {
			return readDBFromInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
		} catch (IllegalArgumentException e) {
			throw new TRSException(e);
		}
	}

	/**
	 * Writes the columns listed in columns (comma or semicolon separated, in that order, unknown
	 * names left out), or all of them when columns is null, empty or "*". With close set, out is
	 * closed afterwards.
	 */
	public static void writeDBToOutputStream(TRSDatabase db, String columns, OutputStream out, boolean close) throws TRSException {
		StringBuilder sb = new StringBuilder(db.getName()).append('\n');
		TRSDatabaseColumn[] cols = db.getAllColumns();
		if (columns != null && columns.length() != 0 && !columns.equals("*")) {
			TRSDatabase picked = new TRSDatabase(db.getName());
			for (String name : columns.split(",|;")) {
				if (db.getColumn(name) != null) {
					picked.addColumn(db.getColumn(name));
				}
			}
			cols = picked.getAllColumns();
		}
		for (TRSDatabaseColumn col : cols) {
			sb.append(col.getName()).append(' ').append(col.getColType()).append(' ').append(col.isFloat()).append('\n');
		}
		try {
			out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
			if (close) {
				out.close();
			}
		} catch (IOException e) {
			throw new TRSException(e);
		}
	}

	public static TRSDatabase readDBFromInputStream(InputStream in) throws TRSException {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			TRSDatabase db = new TRSDatabase(reader.readLine().trim());
			String line;
			while ((line = reader.readLine()) != null) {
				String[] parts = line.trim().split("\\s+");
				if (parts.length == 3) {
					db.addColumn(new TRSDatabaseColumn(parts[0], Integer.parseInt(parts[1]), Boolean.parseBoolean(parts[2])));
				}
			}
			return db;
		} catch (IOException | RuntimeException e) {
			throw new TRSException(e);
		}
	}

	public static HashMap<String, String> parseProperties(String line) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (String pair : line.split(";")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
			}
		}
		return map;
	}
}
