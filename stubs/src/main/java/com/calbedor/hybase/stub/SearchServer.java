// Stand-in for the search server, which cannot be had: a small HTTP server over a data folder that
// answers what the client stand-in (com.calbedor.hybase.client) asks, and no more. See README.
package com.calbedor.hybase.stub;

import com.calbedor.hybase.client.TRSDatabase;
import com.calbedor.hybase.client.TRSDatabaseColumn;
import com.calbedor.hybase.client.TRSUtils;
import com.calbedor.hybase.client.parser.TRSFileParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Data folder: a folder per database holding "schema" (the TRSUtils text form) and TRS text files
 * (UTF-8), each file NAME.trs a sub-database "DB.NAME"; a record's uuid is its position in its
 * sub-database.
 * <p>
 * Requests: /databases?name=DB, /command?name=hadoop_getsplits&amp;dbname=DB&amp;query=Q and
 * /search?db=DB&amp;query=Q&amp;start=S&amp;num=N plus the SearchParams settings. A search answers with
 * headers X-NumFound and X-Columns and the records as TRS text.
 * <p>
 * Queries: "*:*" or empty match all; "COL:text" matches when column COL contains text; otherwise
 * every word of the query (quotes and a trailing "~N" dropped) must appear in the default column
 * or, with none set, in some column.
 */
public class SearchServer {
	private static class Database {
		TRSDatabase schema;
		List<String> names = new ArrayList<String>();
		/** Sub-database name to its records, values in schema column order. */
		Map<String, List<String[]>> subs = new LinkedHashMap<String, List<String[]>>();
	}

	private final Map<String, Database> databases = new TreeMap<String, Database>();

	public static void main(String[] args) throws Exception {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("search server stand-in on port " + server.getAddress().getPort() + ", data " + args[1]);
	}

	/** Starts a server on port (0 takes a free one) over the data folder. */
	public static HttpServer start(int port, File dataDir) throws Exception {
		final SearchServer search = new SearchServer();
		File[] dirs = dataDir.listFiles(File::isDirectory);
		if (dirs == null) {
			throw new IOException("no data folder " + dataDir);
		}
		for (File dir : dirs) {
			search.load(dir);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", search::handle);
		server.start();
		return server;
	}

	private void load(File dir) throws Exception {
		Database db = new Database();
		try (InputStream in = new FileInputStream(new File(dir, "schema"))) {
			db.schema = TRSUtils.readDBFromInputStream(in);
		}
		for (TRSDatabaseColumn col : db.schema.getAllColumns()) {
			db.names.add(col.getName());
		}
		String[] fields = db.names.toArray(new String[0]);
		File[] files = dir.listFiles((d, name) -> name.endsWith(".trs"));
		Arrays.sort(files);
		for (File file : files) {
			List<String[]> records = new ArrayList<String[]>();
			TRSFileParser parser = new TRSFileParser();
			parser.open(new FileInputStream(file), Collections.singletonMap("parser.trs.charset", "UTF-8"));
			StringBuffer[] values = new StringBuffer[fields.length];
			while (true) {
				for (int i = 0; i < fields.length; i++) {
					values[i] = new StringBuffer();
				}
				if (parser.getNextRecord(fields, values) <= 0) {
					break;
				}
				String[] record = new String[fields.length];
				for (int i = 0; i < fields.length; i++) {
					record[i] = values[i].toString();
				}
				records.add(record);
			}
			parser.close();
			db.subs.put(db.schema.getName() + "." + file.getName().replaceAll("\\.trs$", ""), records);
		}
		databases.put(db.schema.getName(), db);
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> args = new HashMap<String, String>();
		String rawQuery = ex.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			args.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		int status = 200;
		String body;
		try {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/databases")) {
				body = databases(args);
			} else if (path.equals("/command") && "hadoop_getsplits".equals(args.get("name"))) {
				body = splits(args, ex.getLocalAddress());
			} else if (path.equals("/search")) {
				body = search(args, ex);
			} else {
				throw new IllegalArgumentException("unknown request " + ex.getRequestURI());
			}
		} catch (Exception e) {
			status = 404;
			body = String.valueOf(e.getMessage());
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private Database database(String name) {
		Database db = databases.get(name);
		if (db == null) {
			throw new IllegalArgumentException("no database " + name);
		}
		return db;
	}

	/** The named database's schema; with "list.db.splitted" its sub-databases follow, blank line apart. */
	private String databases(Map<String, String> args) throws Exception {
		Database db = database(args.get("name"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TRSUtils.writeDBToOutputStream(db.schema, "", out, false);
		if ("true".equals(args.get("list.db.splitted"))) {
			for (String sub : db.subs.keySet()) {
				TRSDatabase subSchema = new TRSDatabase(sub);
				for (TRSDatabaseColumn col : db.schema.getAllColumns()) {
					subSchema.addColumn(col);
				}
				out.write('\n');
				TRSUtils.writeDBToOutputStream(subSchema, "", out, false);
			}
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	/** One line per sub-database: where to reach it, how many records match, how many it holds. */
	private String splits(Map<String, String> args, InetSocketAddress local) {
		Database db = database(args.get("dbname"));
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, List<String[]>> sub : db.subs.entrySet()) {
			long recnum = 0;
			for (String[] record : sub.getValue()) {
				if (matches(db, record, args.get("query"), null)) {
					recnum++;
				}
			}
			sb.append("host=" + local.getAddress().getHostAddress() + ";port=" + local.getPort() + ";dbname=" + args.get("dbname")
					+ ";subdb=" + sub.getKey() + ";recnum=" + recnum + ";maxuuid=" + sub.getValue().size() + "\r\n");
		}
		return sb.toString();
	}

	/** A database (all its sub-databases in turn) or one sub-database "DB.NAME". */
	private String search(Map<String, String> args, HttpExchange ex) {
		String name = args.get("db");
		Database db = databases.get(name);
		Map<String, List<String[]>> subs = db == null ? null : db.subs;
		if (db == null) {
			db = database(name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
			if (!db.subs.containsKey(name)) {
				throw new IllegalArgumentException("no database " + name);
			}
			subs = Collections.singletonMap(name, db.subs.get(name));
		}
		List<Integer> columns = new ArrayList<Integer>();
		String readColumns = args.get("read.columns");
		for (String col : readColumns == null || readColumns.isEmpty() ? db.names : Arrays.asList(readColumns.split(",|;"))) {
			if (db.names.contains(col)) {
				columns.add(db.names.indexOf(col));
			}
		}
		boolean byUuid = "true".equals(args.get("export.byuuid"));
		long start = Long.parseLong(args.get("start")), end = start + Long.parseLong(args.get("num")), found = 0;
		StringBuilder sb = new StringBuilder();
		for (List<String[]> records : subs.values()) {
			for (int uuid = 0; uuid < records.size(); uuid++) {
				String[] record = records.get(uuid);
				if (!matches(db, record, args.get("query"), args.get("default.column"))) {
					continue;
				}
				long pos = byUuid ? uuid : found;
				found++;
				if (pos >= start && pos < end) {
					sb.append("<REC>\r\n");
					for (int col : columns) {
						sb.append('<').append(db.names.get(col)).append(">=").append(record[col]).append("\r\n");
					}
				}
			}
		}
		StringBuilder names = new StringBuilder();
		for (int col : columns) {
			names.append(names.length() == 0 ? "" : ";").append(db.names.get(col));
		}
		ex.getResponseHeaders().set("X-Columns", names.toString());
		ex.getResponseHeaders().set("X-NumFound", String.valueOf(found));
		return sb.toString();
	}

	private static boolean matches(Database db, String[] record, String query, String defaultColumn) {
		query = query == null ? "" : query.trim();
		if (query.isEmpty() || query.equals("*:*")) {
			return true;
		}
		int colon = query.indexOf(':');
		if (colon > 0 && db.names.contains(query.substring(0, colon))) {
			return record[db.names.indexOf(query.substring(0, colon))].contains(query.substring(colon + 1));
		}
		for (String word : query.replaceAll("~\\d+$", "").replace("\"", "").trim().split("\\s+")) {
			boolean found = false;
			for (int i = 0; i < record.length; i++) {
				found |= (defaultColumn == null || db.names.get(i).equals(defaultColumn)) && record[i].contains(word);
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}
}
