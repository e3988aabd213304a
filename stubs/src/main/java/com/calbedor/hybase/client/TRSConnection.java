// Stand-in for the search server's client package (com.calbedor.hybase.client), which cannot be had:
// only the members that the library calls. See README.
package com.calbedor.hybase.client;

import com.calbedor.hybase.client.params.ConnectParams;
import com.calbedor.hybase.client.params.SearchParams;
import com.calbedor.hybase.client.parser.TRSFileParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Talks HTTP to the server stand-in (com.calbedor.hybase.stub.SearchServer) at the given URL.
 * User and password are kept as given; no sign-in is rebuilt.
 */
public class TRSConnection {
	private final String url;

	public TRSConnection(String url, String user, String password, ConnectParams params) {
		this.url = url;
	}

	public TRSDatabase[] getDatabases(String name) throws TRSException {
		return getDatabases(name, new HashMap<String, String>());
	}

	/** With "list.db.splitted" set to true the sub-databases follow the named database. */
	public TRSDatabase[] getDatabases(String name, Map<String, String> params) throws TRSException {
		Map<String, String> args = new HashMap<String, String>(params);
		args.put("name", name);
		List<TRSDatabase> result = new ArrayList<TRSDatabase>();
		for (String schema : read(request("/databases", args, null)).split("\n\n")) {
			result.add(TRSUtils.readDBFromInputStream(new ByteArrayInputStream(schema.getBytes(StandardCharsets.UTF_8))));
		}
		return result.toArray(new TRSDatabase[0]);
	}

	public String executeCommand(String command, Map<String, String> params) throws TRSException {
		Map<String, String> args = new HashMap<String, String>(params);
		args.put("name", command);
		return read(request("/command", args, null));
	}

	/** The num records matching query from position start, and how many match in all. */
	public TRSResultSet executeSelect(String db, String query, long start, long num, SearchParams params) throws TRSException {
		final List<TRSRecord> records = new ArrayList<TRSRecord>();
		long numFound = search(db, query, start, num, params, new TRSExport.IRecordListener() {
			public void onBegin() {
			}

			public boolean onRecord(TRSRecord record) {
				return records.add(record);
			}

			public void onEnd() {
			}
		});
		return new TRSResultSet(numFound, records);
	}

	public void close() {
	}

	/**
	 * Hands the records of a search to listener.onRecord until it returns false; returns how many
	 * records match. With "export.byuuid" the records are those whose uuid (position in their
	 * sub-database) lies in [start, start+num), else the num matches from position start.
	 */
	long search(String db, String query, long start, long num, SearchParams params, TRSExport.IRecordListener listener) throws TRSException {
		Map<String, String> args = new HashMap<String, String>();
		args.put("db", db);
		args.put("query", query);
		args.put("start", String.valueOf(start));
		args.put("num", String.valueOf(num));
		HttpURLConnection http = request("/search", args, params);
		String[] columns = http.getHeaderField("X-Columns").split(";");
		StringBuffer[] values = new StringBuffer[columns.length];
		TRSFileParser parser = new TRSFileParser();
		try {
			parser.open(http.getInputStream(), Collections.singletonMap("parser.trs.charset", "UTF-8"));
			while (true) {
				for (int i = 0; i < columns.length; i++) {
					values[i] = new StringBuffer();
				}
				if (parser.getNextRecord(columns, values) <= 0) {
					break;
				}
				TRSRecord record = new TRSRecord();
				for (int i = 0; i < columns.length; i++) {
					record.addValue(columns[i], values[i].toString());
				}
				if (!listener.onRecord(record)) {
					break;
				}
			}
			parser.close();
		} catch (Exception e) {
			throw new TRSException(e);
		} finally {
			http.disconnect();
		}
		return Long.parseLong(http.getHeaderField("X-NumFound"));
	}

	/** Sends a request; a reply other than 200 is raised with the server's message. */
	private HttpURLConnection request(String path, Map<String, String> args, SearchParams params) throws TRSException {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> e : args.entrySet()) {
			if (e.getValue() != null) {
				query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
						.append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
			}
		}
		try {
			HttpURLConnection http = (HttpURLConnection) new URL(url + path + query + (params == null ? "" : params)).openConnection();
			if (http.getResponseCode() != 200) {
				throw new IOException(url + path + ": " + read(http));
			}
			return http;
		} catch (IOException e) {
			throw new TRSException(e);
		}
	}

	private static String read(HttpURLConnection http) throws TRSException {
		try {
			InputStream in = http.getResponseCode() == 200 ? http.getInputStream() : http.getErrorStream();
			try {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new TRSException(e);
		}
	}
}
