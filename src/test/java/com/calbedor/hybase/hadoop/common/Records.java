/*
 * Shared test helpers: one lazily started SearchServer reached by its port, records built from
 * alternating names and values, and task contexts with a fixed map attempt id. Also a read loop
 * that runs an input format as a task would, and fresh folders under target/test-data.
 */
package com.calbedor.hybase.hadoop.common;

import com.calbedor.hybase.client.TRSRecord;
import com.calbedor.hybase.stub.SearchServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;

/** Test helpers: records built from name/value pairs, and input formats read as Hadoop reads them. */
class Records {
	/**
	 * Zero until the server starts; it is read and set only inside the synchronized port().
	 */
	private static int port;

	/** Port of the server stand-in on stubs/data, started once in-process on a free port. */
	static synchronized String port() throws Exception {
		if (port == 0) {
			// Port 0 lets the system choose a free port, and keeping the result means every test
			// class shares one server.
			port = SearchServer.start(0, new File("stubs/data")).getAddress().getPort();
		}
		return String.valueOf(port);
	}

	/**
	 * Arguments must come as name, value pairs, and the order of the pairs is the column order the
	 * record prints.
	 */
	static TRSRecord of(final String... nameValues) {
		return new TRSRecord() {
			{
				for (int i = 0; i < nameValues.length; i += 2) {
					addValue(nameValues[i], nameValues[i + 1]);
				}
			}
		};
	}

	static TaskAttemptContext task(Configuration conf) {
		// A map attempt of partition 0, which is why output tests look for part-m-00000 files.
		return new TaskAttemptContextImpl(conf, TaskAttemptID.forName("attempt_1_0001_m_000000_0"));
	}

	/**
	 * getSplits, each split sent through write/readFields as to a task, then createRecordReader,
	 * initialize and nextKeyValue: "key|record text" per record, with the schema's column names.
	 */
	static List<String> read(InputFormat<LongWritable, TRSRecord> format, Configuration conf) throws Exception {
		Job job = Job.getInstance(conf);
		List<String> result = new ArrayList<String>();
		for (InputSplit split : format.getSplits(job)) {
			DataOutputBuffer out = new DataOutputBuffer();
			((Writable) split).write(out);
			// Each split class needs a no-argument constructor, and the copy holds only what write
			// and readFields carry, as a task's split would.
			InputSplit copy = split.getClass().getDeclaredConstructor().newInstance();
			DataInputBuffer in = new DataInputBuffer();
			in.reset(out.getData(), out.getLength());
			((Writable) copy).readFields(in);
			TaskAttemptContext task = task(job.getConfiguration());
			RecordReader<LongWritable, TRSRecord> reader = format.createRecordReader(copy, task);
			reader.initialize(copy, task);
			while (reader.nextKeyValue()) {
				TRSRecord rec = reader.getCurrentValue();
				// CRLF is flattened to spaces so each record fits one line, and names shows the
				// schema the reader attached.
				result.add(reader.getCurrentKey() + "|" + rec.toString().replace("\r\n", " ") + "|" + names(rec));
			}
			reader.close();
		}
		return result;
	}

	static String names(TRSRecord rec) {
		StringBuilder sb = new StringBuilder();
		// A record without a schema gives an empty name list.
		for (int i = 0; rec.getSchema() != null && i < rec.getSchema().getAllColumns().length; i++) {
			sb.append(i == 0 ? "" : ",").append(rec.getSchema().getAllColumns()[i].getName());
		}
		return sb.toString();
	}

	static File dir(String name) {
		File dir = new File("target/test-data/" + name);
		// Deleted before being recreated, so no earlier run's files leak into a test's input.
		org.apache.hadoop.fs.FileUtil.fullyDelete(dir);
		dir.mkdirs();
		return dir;
	}
}
