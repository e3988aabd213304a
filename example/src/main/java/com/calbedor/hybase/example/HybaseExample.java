/*
 * Command-line example run through ToolRunner, which moves generic -D options into the
 * Configuration before run sees the rest. Modes avro and parquet skip Hadoop and export the
 * configured table straight to one local file, with TRSExport feeding an Avro or Parquet builder.
 * Modes hybase, trs and combine build a map-only job: the mode picks the input format,
 * RecordMapper wraps each record, and the value format writes it. The job's map output counter
 * gives the count printed at the end.
 */
package com.calbedor.hybase.example;

import com.calbedor.hybase.client.TRSConnection;
import com.calbedor.hybase.client.TRSDatabase;
import com.calbedor.hybase.client.TRSExport;
import com.calbedor.hybase.client.TRSRecord;
import com.calbedor.hybase.client.params.ConnectParams;
import com.calbedor.hybase.client.params.SearchParams;
import com.calbedor.hybase.hadoop.common.HybaseInputFormat;
import com.calbedor.hybase.hadoop.common.TRSFileCombineInputFormat;
import com.calbedor.hybase.hadoop.common.TRSFileInputFormat;
import com.calbedor.hybase.hadoop.common.TRSFileOutputFormat;
import com.calbedor.hybase.hadoop.common.TRSRecordWritable;
import com.calbedor.hybase.hadoop.common.format.AvroFileBuilder;
import com.calbedor.hybase.hadoop.common.format.ParquetFileBuilder;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.TaskCounter;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Example, not part of the library jar: runs the library's formats in a local Hadoop job, or
 * exports a database into an Avro or Parquet file. Settings come as "-D key=value" before the mode.
 */
public class HybaseExample extends Configured implements Tool {
	/**
	 * Printed to standard error with exit code 2 for an unknown mode, fewer than two arguments, or
	 * trs and combine without input paths.
	 */
	static final String USAGE = "usage: [-D key=value ...] hybase OUTPUT [INPUT_PATHS] | trs OUTPUT INPUT_PATHS"
			+ " | combine OUTPUT INPUT_PATHS | avro FILE | parquet FILE";

	/** Wraps each record in a TRSRecordWritable, which VALUE_FORMAT writes as TRS text. */
	public static class RecordMapper extends Mapper<LongWritable, TRSRecord, LongWritable, TRSRecordWritable> {
		@Override
		protected void map(LongWritable key, TRSRecord value, Context context) throws IOException, InterruptedException {
			// The key passes through unchanged; only the value is wrapped, to match the job's
			// output value class.
			context.write(key, new TRSRecordWritable(value));
		}
	}

	public int run(String[] args) throws Exception {
		// With fewer than two arguments the mode is empty, matches no branch below, and so prints
		// the usage.
		String mode = args.length < 2 ? "" : args[0];
		if (mode.equals("avro") || mode.equals("parquet")) {
			return export(getConf(), mode, args[1]);
		}
		Job job = Job.getInstance(getConf(), "example " + mode);
		if (mode.equals("hybase")) {
			job.setInputFormatClass(HybaseInputFormat.class);
		} else if (mode.equals("trs") && args.length > 2) {
			job.setInputFormatClass(TRSFileInputFormat.class);
		} else if (mode.equals("combine") && args.length > 2) {
			job.setInputFormatClass(TRSFileCombineInputFormat.class);
		} else {
			System.err.println(USAGE);
			return 2;
		}
		// Only the third argument is used, and FileInputFormat splits a comma-separated list there
		// into several paths; hybase may run without any.
		if (args.length > 2) {
			FileInputFormat.setInputPaths(job, args[2]);
		}
		job.setMapperClass(RecordMapper.class);
		// Zero reducers make the job map-only, so mapper output goes straight to the output format
		// and the map output counter equals the records written.
		job.setNumReduceTasks(0);
		job.setOutputKeyClass(LongWritable.class);
		job.setOutputValueClass(TRSRecordWritable.class);
		job.setOutputFormatClass(TRSFileOutputFormat.VALUE_FORMAT.class);
		FileOutputFormat.setOutputPath(job, new Path(args[1]));
		// waitForCompletion(false) blocks without printing progress; a failed job exits with 1.
		if (!job.waitForCompletion(false)) {
			return 1;
		}
		System.out.println("wrote " + job.getCounters().findCounter(TaskCounter.MAP_OUTPUT_RECORDS).getValue() + " records to " + args[1]);
		return 0;
	}

	/** Exports the records of mapreduce.hybase.table matching mapreduce.hybase.query into file. */
	private static int export(Configuration conf, String mode, String file) throws Exception {
		// Host, port, user and password come from the keys HybaseInputFormat defines, so one set
		// of -D settings serves both the export and the job.
		TRSConnection conn = new TRSConnection("http://" + conf.get(HybaseInputFormat.HYBASE_DB_HOST) + ":" + conf.get(HybaseInputFormat.HYBASE_DB_PORT),
				conf.get(HybaseInputFormat.HYBASE_DB_USERNAME), conf.get(HybaseInputFormat.HYBASE_DB_PASSWORD), new ConnectParams());
		try {
			TRSDatabase db = conn.getDatabases(conf.get(HybaseInputFormat.HYBASE_DB_TABLE))[0];
			TRSExport.IRecordListener builder = mode.equals("avro") ? new AvroFileBuilder(file, db) : new ParquetFileBuilder(file, db);
			// The query falls back to *:* when unset, and a start of 0 with Long.MAX_VALUE leaves
			// the range unbounded.
			new TRSExport(conn, builder).export(db.getName(), conf.get(HybaseInputFormat.HYBASE_DB_QUERY, "*:*"), 0, Long.MAX_VALUE, new SearchParams());
		} finally {
			// The connection is closed even when the export throws; the exception then goes on
			// through ToolRunner to main.
			conn.close();
		}
		System.out.println("wrote " + file);
		return 0;
	}

	public static void main(String[] args) throws Exception {
		System.exit(ToolRunner.run(new HybaseExample(), args));
	}
}
