/*
 * Each test exports the news database from the local SearchServer through TRSExport into an Avro
 * or Parquet builder. It then reads the file back with that format's standard reader and compares
 * ID, SCORE and PUBDATE of every record in order, so both formats must give identical rows.
 */
package com.calbedor.hybase.hadoop.common;

import static org.junit.Assert.assertEquals;

import com.calbedor.hybase.client.TRSConnection;
import com.calbedor.hybase.client.TRSDatabase;
import com.calbedor.hybase.client.TRSExport;
import com.calbedor.hybase.client.params.ConnectParams;
import com.calbedor.hybase.client.params.SearchParams;
import com.calbedor.hybase.hadoop.common.format.AvroFileBuilder;
import com.calbedor.hybase.hadoop.common.format.ParquetFileBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.avro.file.DataFileReader;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.avro.AvroParquetReader;
import org.apache.parquet.hadoop.ParquetReader;
import org.junit.Test;

/** Records exported from the server into one Avro or Parquet file, read back with their readers. */
public class ExportBuildersTest {
	/**
	 * SCORE and PUBDATE come back as the server's text, so 2 has no fraction, a date without a
	 * time stays short, and record 5's missing score is empty rather than null.
	 */
	static final List<String> EXPECTED = Arrays.asList("1|3.5|2024/05/06 07:08:09", "2|4.25|2024/05/07 10:00:00",
			"3|2|2024/05/08", "4|1.75|2024/06/01 09:30:00", "5||2024/06/02 14:15:00");

	private static File export(String name, boolean avro) throws Exception {
		// Records.dir empties the folder first, so no file from an earlier run can pass the test.
		File file = new File(Records.dir(name), "news." + name);
		TRSConnection conn = new TRSConnection("http://localhost:" + Records.port(), "user", "password", new ConnectParams());
		TRSDatabase db = conn.getDatabases("news")[0];
		TRSExport.IRecordListener builder = avro ? new AvroFileBuilder(file.getPath(), db) : new ParquetFileBuilder(file.getPath(), db);
		// The range 0 to 10 takes in all five records of news.
		new TRSExport(conn, builder).export("news", "*:*", 0, 10, new SearchParams());
		return file;
	}

	private static String row(GenericRecord r) {
		return r.get("ID") + "|" + r.get("SCORE") + "|" + r.get("PUBDATE");
	}

	@Test
	public void avroFileHoldsTheExportedRecords() throws Exception {
		List<String> rows = new ArrayList<String>();
		try (DataFileReader<GenericRecord> reader = new DataFileReader<GenericRecord>(export("avro", true), new GenericDatumReader<GenericRecord>())) {
			for (GenericRecord r : reader) {
				rows.add(row(r));
			}
		}
		assertEquals(EXPECTED, rows);
	}

	@Test
	public void parquetFileHoldsTheExportedRecords() throws Exception {
		List<String> rows = new ArrayList<String>();
		try (ParquetReader<GenericRecord> reader = AvroParquetReader.<GenericRecord>builder(new Path(export("parquet", false).getPath())).build()) {
			// read returns null after the last record, which ends the loop.
			for (GenericRecord r = reader.read(); r != null; r = reader.read()) {
				rows.add(row(r));
			}
		}
		assertEquals(EXPECTED, rows);
	}
}
