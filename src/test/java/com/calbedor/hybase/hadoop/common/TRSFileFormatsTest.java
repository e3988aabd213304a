/*
 * Tests the file input formats on files written on the spot, and the writers of
 * TRSFileOutputFormat. Input is set by a field list plus an optional charset, prefix, schema and
 * parser class, and every read goes through Records.read so splits travel as to a task. Output
 * tests write pairs in a map task context, find the gzip part file, then decode it or read it back
 * with TRSFileInputFormat.
 */
package com.calbedor.hybase.hadoop.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.calbedor.hybase.client.TRSDatabase;
import com.calbedor.hybase.client.TRSDatabaseColumn;
import com.calbedor.hybase.client.TRSRecord;
import com.calbedor.hybase.client.TRSUtils;
import com.calbedor.hybase.client.parser.XMLFileParser;
import com.calbedor.hybase.hadoop.common.format.AvroFileBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.junit.Test;

public class TRSFileFormatsTest {

	private static void write(File file, String text, String charset) throws IOException {
		Files.write(file.toPath(), text.getBytes(charset));
	}

	private static Configuration conf(File input, String fields) throws IOException {
		Configuration conf = new Configuration();
		// The field list picks and orders the columns of every record read, and columns outside it
		// are dropped.
		conf.set(TRSFileInputFormat.TRS_FILE_FIELDS, fields);
		TRSFileInputFormat.setInputPaths(conf, input.getPath());
		return conf;
	}

	private static List<String> sorted(List<String> list) {
		// Sorted in place so the expectation does not hang on the order files are read.
		Collections.sort(list);
		return list;
	}

	/** .trs (GB18030 by default), .trs.gz, .zip, .xml and .avro files, each read by its extension. */
	@Test
	public void readsEachFileKindByItsExtension() throws Exception {
		File dir = Records.dir("kinds");
		// SKIP is not in the field list and is dropped, the untagged line continues BODY joined by
		// a line feed, and the second record of the file gets key 1.
		write(new File(dir, "a.trs"), "<REC>\r\n<TITLE>=标题\r\n<SKIP>=x\r\n<BODY>=line1\r\nline2\r\n<REC>\r\n<TITLE>=t2\r\n", "GB18030");
		try (OutputStream gz = new GZIPOutputStream(new FileOutputStream(new File(dir, "b.trs.gz")))) {
			// This file has LF line ends and BODY before TITLE, yet the field list still yields
			// TITLE then BODY.
			gz.write("<REC>\n<BODY>=gz\n<TITLE>=t3\n".getBytes("GB18030"));
		}
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "c.zip")))) {
			// Only the .trs entry of the zip is read; the record in readme.txt does not appear.
			zip.putNextEntry(new ZipEntry("readme.txt"));
			zip.write("<REC>\n<TITLE>=not this one".getBytes());
			zip.putNextEntry(new ZipEntry("data/c.trs"));
			zip.write("<REC>\n<TITLE>=zip".getBytes());
		}
		// Each doc element becomes a record and its child elements the columns, and a missing
		// child reads as empty.
		write(new File(dir, "d.xml"), "<docs><doc><TITLE>xml</TITLE><BODY>b</BODY></doc><doc><TITLE>x2</TITLE></doc></docs>", "UTF-8");
		TRSDatabase db = new TRSDatabase("doc");
		db.addColumn(new TRSDatabaseColumn("TITLE", 2));
		db.addColumn(new TRSDatabaseColumn("BODY", 3));
		// The Avro file is made with the export builder driven by hand, and the unset BODY reads
		// back empty.
		AvroFileBuilder avro = new AvroFileBuilder(new File(dir, "e.avro").getPath(), db);
		avro.onBegin();
		avro.onRecord(Records.of("TITLE", "avro"));
		avro.onEnd();

		// Keys count records within each file, so only files holding two records show key 1.
		assertEquals(Arrays.asList(
				"0|<REC> <TITLE>=avro <BODY>=|TITLE,BODY",
				"0|<REC> <TITLE>=t3 <BODY>=gz|TITLE,BODY",
				"0|<REC> <TITLE>=xml <BODY>=b|TITLE,BODY",
				"0|<REC> <TITLE>=zip <BODY>=|TITLE,BODY",
				"0|<REC> <TITLE>=标题 <BODY>=line1\nline2|TITLE,BODY",
				"1|<REC> <TITLE>=t2 <BODY>=|TITLE,BODY",
				"1|<REC> <TITLE>=x2 <BODY>=|TITLE,BODY"),
				sorted(Records.read(new TRSFileInputFormat(), conf(dir, "TITLE;BODY"))));
	}

	/** Read settings: charset, field prefix, a configured schema, and a parser named by file.parser.name. */
	@Test
	public void readsWithTheConfiguredSettings() throws Exception {
		File dir = Records.dir("settings");
		// UTF-8 text whose columns carry an IR_ prefix; the charset and prefix settings below let
		// them fill TITLE and BODY.
		write(new File(dir, "p.trs"), "<REC>\n<IR_TITLE>=中文\n<IR_BODY>=b", "UTF-8");
		Configuration conf = conf(dir, "TITLE,BODY");
		conf.set(TRSFileInputFormat.TRS_FILE_CHARSET, "UTF-8");
		conf.set(TRSFileInputFormat.TRS_FILE_PREFIX, "IR_");
		TRSDatabase db = new TRSDatabase("doc");
		db.addColumn(new TRSDatabaseColumn("BODY", 3));
		db.addColumn(new TRSDatabaseColumn("OTHER", 1));
		db.addColumn(new TRSDatabaseColumn("TITLE", 2));
		// The schema goes in as base64, but its order BODY, OTHER, TITLE does not win: the result
		// follows the field list and OTHER is left out.
		conf.set(TRSFileInputFormat.TRS_FILE_SCHEMA, TRSUtils.writeDBToBase64(db));
		assertEquals(Arrays.asList("0|<REC> <TITLE>=中文 <BODY>=b|TITLE,BODY"), Records.read(new TRSFileInputFormat(), conf));

		File xml = Records.dir("named-parser");
		write(new File(xml, "q.txt"), "<r><d><BODY>named</BODY></d></r>", "UTF-8");
		conf = conf(xml, "BODY");
		// The named parser class overrides the choice by extension, so a .txt file is read as XML.
		conf.set("file.parser.name", XMLFileParser.class.getName());
		assertEquals(Arrays.asList("0|<REC> <BODY>=named|BODY"), Records.read(new TRSFileInputFormat(), conf));
	}

	@Test(expected = IOException.class)
	public void emptyFieldListFails() throws Exception {
		File dir = Records.dir("nofields");
		write(new File(dir, "a.trs"), "<REC>\n<A>=1", "UTF-8");
		Records.read(new TRSFileInputFormat(), conf(dir, ""));
	}

	/** A schema with no field list: each format's split still goes to the task, whose reader names the missing setting. */
	@Test
	public void schemaWithoutFieldListFailsInTheReader() throws Exception {
		File dir = Records.dir("schemaonly");
		write(new File(dir, "a.trs"), "<REC>\n<A>=1", "UTF-8");
		Configuration conf = new Configuration();
		TRSFileInputFormat.setInputPaths(conf, dir.getPath());
		TRSDatabase db = new TRSDatabase("doc");
		db.addColumn(new TRSDatabaseColumn("A", 2));
		conf.set(TRSFileInputFormat.TRS_FILE_SCHEMA, TRSUtils.writeDBToBase64(db));
		// Each format is tried on the same configuration and must fail with the same message.
		for (InputFormat<LongWritable, TRSRecord> format : Arrays.asList(new TRSFileInputFormat(), new TRSFileCombineInputFormat())) {
			try {
				Records.read(format, conf);
				fail();
			} catch (IOException e) {
				assertEquals("property [mapreduce.trs.file.fields] is empty!", e.getMessage());
			}
		}
	}

	/** Several small files packed into one combined split, every record read once. */
	@Test
	public void combinedSplitReadsEveryRecordOnce() throws Exception {
		File dir = Records.dir("combine");
		write(new File(dir, "1.trs"), "<REC>\n<A>=1\n<REC>\n<A>=2", "GB18030");
		write(new File(dir, "2.trs"), "<REC>\n<A>=3", "GB18030");
		write(new File(dir, "3.trs"), "<REC>\n<A>=4\n<REC>\n<A>=5", "GB18030");
		Configuration conf = conf(dir, "A");
		// Three small files fit in one combined split.
		assertEquals(1, new TRSFileCombineInputFormat().getSplits(Job.getInstance(conf)).size());
		// Keys restart for each file inside the combined split, so the first record of every file
		// has key 0.
		assertEquals(Arrays.asList("0|<REC> <A>=1|A", "0|<REC> <A>=3|A", "0|<REC> <A>=4|A", "1|<REC> <A>=2|A", "1|<REC> <A>=5|A"),
				sorted(Records.read(new TRSFileCombineInputFormat(), conf)));
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static File write(TRSFileOutputFormat format, File dir, Writable... keyValues) throws Exception {
		Job job = Job.getInstance();
		// The output folder lies on the local file system while the default is another one.
		job.getConfiguration().set("fs.defaultFS", "hdfs://localhost:1");
		// A URI path keeps its file scheme, so the writer does not resolve it against the default
		// set above.
		FileOutputFormat.setOutputPath(job, new Path(dir.toURI()));
		TaskAttemptContext task = Records.task(job.getConfiguration());
		RecordWriter<Writable, Writable> writer = format.getRecordWriter(task);
		for (int i = 0; i < keyValues.length; i += 2) {
			writer.write(keyValues[i], keyValues[i + 1]);
		}
		writer.close(task);
		// All subfolders are searched, so the test does not depend on where under dir the part
		// file ends up.
		return Files.walk(dir.toPath()).filter(p -> p.toString().endsWith("/part-m-00000.001.trs.gz")).findFirst().get().toFile();
	}

	private static String text(File gz) throws IOException {
		try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(gz))) {
			// Decoded as GB18030, the charset the writer uses for its text.
			return new String(in.readAllBytes(), "GB18030");
		}
	}

	/** Keys and values as GB18030 text in NAME.001.trs.gz, and values that TRSFileInputFormat reads back. */
	@Test
	public void writesKeysAndValuesAsText() throws Exception {
		File dir = Records.dir("out");
		// Three pairs: both set, a NullWritable key, and a null value.
		Writable[] pairs = { new Text("k1"), new Text("值1"), NullWritable.get(), new Text("v2"), new Text("k3"), null };
		// The default format writes each key and value that is neither NullWritable nor null as
		// one CRLF-ended line, key before value.
		assertEquals("k1\r\n值1\r\nv2\r\nk3\r\n", text(write(new TRSFileOutputFormat<Writable, Writable>(), new File(dir, "both"), pairs)));
		// KEY_FORMAT writes only keys, skipping NullWritable in the same way.
		assertEquals("k1\r\nk3\r\n", text(write(new TRSFileOutputFormat.KEY_FORMAT<Writable, Writable>(), new File(dir, "keys"), pairs)));

		File values = write(new TRSFileOutputFormat.VALUE_FORMAT<Writable, Writable>(), new File(dir, "values"),
				NullWritable.get(), new TRSRecordWritable(Records.of("A", "一", "B", "b1")),
				NullWritable.get(), new TRSRecordWritable(Records.of("B", "b2")));
		// The second record lacks A and reads back with A empty; both records sit in one file, so
		// their keys are 0 and 1.
		assertEquals(Arrays.asList("0|<REC> <A>=一 <B>=b1|A,B", "1|<REC> <A>= <B>=b2|A,B"),
				Records.read(new TRSFileInputFormat(), conf(values, "A,B")));
	}
}
