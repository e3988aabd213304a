/*
 * Tests HybaseInputFormat against the local SearchServer through Records.read, so every split is
 * serialized and rebuilt as for a task. Settings choose the table, query and record fields,
 * numbered keys add sources, and input files can name the database and query instead. One test
 * answers with its own HTTP server to check how sub-databases are cut into splits, and one expects
 * a failing export to surface as IOException.
 */
package com.calbedor.hybase.hadoop.common;

import static com.calbedor.hybase.hadoop.common.HybaseInputFormat.HYBASE_DB_HOST;
import static com.calbedor.hybase.hadoop.common.HybaseInputFormat.HYBASE_DB_PORT;
import static com.calbedor.hybase.hadoop.common.HybaseInputFormat.HYBASE_DB_QUERY;
import static com.calbedor.hybase.hadoop.common.HybaseInputFormat.HYBASE_DB_RECORDFIELDS;
import static com.calbedor.hybase.hadoop.common.HybaseInputFormat.HYBASE_DB_TABLE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.calbedor.hybase.client.TRSRecord;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.junit.Test;

public class HybaseInputFormatTest {

	/**
	 * Host and port of the local server are set first, so the pairs that follow, read two at a
	 * time, can override them.
	 */
	private static Configuration conf(String... keyValues) throws Exception {
		Configuration conf = new Configuration();
		conf.set(HYBASE_DB_HOST, "localhost");
		conf.set(HYBASE_DB_PORT, Records.port());
		for (int i = 0; i < keyValues.length; i += 2) {
			conf.set(keyValues[i], keyValues[i + 1]);
		}
		return conf;
	}

	private static List<String> read(Configuration conf) throws Exception {
		List<String> records = Records.read(new HybaseInputFormat(), conf);
		// Sorted so the expectation does not hang on the order of the splits.
		Collections.sort(records);
		return records;
	}

	/** The matches of both sub-databases once each, limited to the record fields, schema kept by the split. */
	@Test
	public void readsOneTable() throws Exception {
		// Each split keys its records from 0, so both matches carry key 0, and the columns follow
		// the order of the field list.
		assertEquals(asList("0|<REC> <TITLE>=Market prices fall <ID>=4|TITLE,ID", "0|<REC> <TITLE>=Rain expected over the coast <ID>=1|TITLE,ID"),
				read(conf(HYBASE_DB_TABLE, "news", HYBASE_DB_QUERY, "rain", HYBASE_DB_RECORDFIELDS, "TITLE;ID")));
	}

	/** Numbered sources keyed by their number; a source's host alone does not replace the job-wide one. */
	@Test
	public void readsNumberedTablesKeyedBySource() throws Exception {
		// Source 0 sets both host and port, and keys follow the source number. The test expects
		// nothing from source 3, which follows a gap in the numbering, and a table lacking a
		// listed field leaves it out of its schema.
		assertEquals(asList("0|<REC> <ID>=2|ID", "1|<REC> <IR_SID>=1012|IR_SID"),
				read(conf(HYBASE_DB_TABLE + ".0", "news", HYBASE_DB_QUERY + ".0", "TITLE:bridge",
						HYBASE_DB_HOST + ".0", "127.0.0.1", HYBASE_DB_PORT + ".0", Records.port(),
						HYBASE_DB_TABLE + ".1", "hybase", HYBASE_DB_QUERY + ".1", "IR_SID:1012", HYBASE_DB_HOST + ".1", "unknown.invalid",
						HYBASE_DB_TABLE + ".3", "news", HYBASE_DB_QUERY + ".3", "*:*", HYBASE_DB_RECORDFIELDS, "ID;IR_SID")));
	}

	/** An input file whose first line is the database and second the query; all columns. */
	@Test
	public void readsTablesNamedByInputFiles() throws Exception {
		File dir = Records.dir("query-files");
		// The database name is trimmed, the second line is the query, and later lines are ignored.
		Files.write(new File(dir, "q.txt").toPath(), " news \nCONTENT:airport\nignored\n".getBytes("GB18030"));
		// With no field list every column of the table appears, in table order, and the empty
		// SCORE still shows as a column.
		assertEquals(asList("0|<REC> <ID>=5 <TITLE>=New bus line to the airport <PUBDATE>=2024/06/02 14:15:00 <SCORE>= "
				+ "<CONTENT>=A new bus line links the city centre with the airport.|ID,TITLE,PUBDATE,SCORE,CONTENT"),
				read(conf(FileInputFormat.INPUT_DIR, dir.getAbsolutePath())));
	}

	/** Splits of at most 10,000,000 uuids, one more at exact multiples, none for an empty sub-database, numbered round-robin by host. */
	@Test
	public void cutsSubDatabasesIntoSplits() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
		server.createContext("/", ex -> {
			// The /databases path returns the table's schema; any other path returns the
			// sub-database list as one line of key=value pairs per sub-database, with a blank line
			// mixed in.
			byte[] body = (ex.getRequestURI().getPath().equals("/databases") ? "big\nA 2 false\n"
					: "host=h1;port=1;dbname=big;subdb=big.a;recnum=7;maxuuid=25000000\r\n\r\n"
							+ "host=h1;port=1;dbname=big;subdb=big.b;recnum=0;maxuuid=0\r\n"
							+ "host=h2;port=1;dbname=big;subdb=big.c;recnum=1;maxuuid=10000000\r\n").getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			// The port override sends the format to this server instead of the shared one.
			Configuration conf = conf(HYBASE_DB_TABLE, "big", HYBASE_DB_PORT, String.valueOf(server.getAddress().getPort()));
			List<String> splits = new ArrayList<String>();
			for (InputSplit split : new HybaseInputFormat().getSplits(Job.getInstance(conf))) {
				HybaseInputSplit s = (HybaseInputSplit) split;
				splits.add(s.getSubdb() + ":" + s.getRecordStart() + "+" + s.getRecordNum());
			}
			// The expected values follow n = maxuuid / 10,000,000 + 1 pieces of size maxuuid / n +
			// 1, with the last piece taking the rest. big.a with 25,000,000 gives n = 3, size
			// 8,333,334 and a last piece of 8,333,332; big.c with exactly 10,000,000 gives n = 2,
			// size 5,000,001 and a last piece of 4,999,999; big.b with no records gives none. The
			// list alternates hosts h1 and h2, each sub-database's pieces from last to first.
			assertEquals(asList("big.a:16666668+8333332", "big.c:5000001+4999999", "big.a:8333334+8333334", "big.c:0+5000001", "big.a:0+8333334"), splits);
		} finally {
			server.stop(0);
		}
	}

	@Test(expected = IOException.class)
	public void failingExportSurfacesFromNextKeyValue() throws Exception {
		// The split names sub-database news.zz, and reading it must fail with IOException.
		HybaseInputSplit split = new HybaseInputSplit(0, "localhost", Records.port(), "news", "news.zz", "*:*", "", 0, 3, 3, null);
		TaskAttemptContext task = Records.task(conf());
		RecordReader<LongWritable, TRSRecord> reader = new HybaseInputFormat().createRecordReader(split, task);
		reader.initialize(split, task);
		reader.nextKeyValue();
	}
}
