/*
 * Reads TRS files through Hadoop's combining input format, packing whole files into splits of up
 * to 1 GiB that each carry the field list, charset, prefix and a TRS database schema. getSplits
 * reads these settings from the configuration, builds a schema with one column per listed field
 * when none is given, and wraps every combined split in TRSCombineFileSplit. On the task side the
 * split is rebuilt from its serialized form, and createRecordReader hands each file inside it to a
 * TRSFileCombineRecordReader. The static path setters write the input directory key straight into
 * a Configuration.
 */
package com.calbedor.hybase.hadoop.common;

import com.calbedor.hybase.client.TRSDatabase;
import com.calbedor.hybase.client.TRSDatabaseColumn;
import com.calbedor.hybase.client.TRSException;
import com.calbedor.hybase.client.TRSRecord;
import com.calbedor.hybase.client.TRSUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.CombineFileRecordReader;
import org.apache.hadoop.mapreduce.lib.input.CombineFileSplit;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;

/**
 * 将文件组成{@link TRSRecord}读出的格式类，一条{@link TRSRecord}作为一条记录输入（逻辑上一条记录）
 * @see TRSRecord
 */
public class TRSFileCombineInputFormat extends CombineFileInputFormat<LongWritable, TRSRecord> {
	static final Log LOG = LogFactory.getLog(TRSFileCombineInputFormat.class);
	public static final String TRS_FILE_FIELDS = "mapreduce.trs.file.fields";
	public static final String TRS_FILE_PREFIX = "mapreduce.trs.file.prefix";
	public static final String TRS_FILE_CHARSET = "mapreduce.trs.file.charset";
	public static final String TRS_FILE_SCHEMA = "mapreduce.trs.file.schema";
	
	/**
	 * Blocks on one node are combined into splits of up to 1024 MiB, and a node holding less than
	 * 256 MiB does not get its own split, so its blocks pass on to rack-level grouping.
	 */
	public TRSFileCombineInputFormat() {
		final long M = 1024*1024L;
		setMaxSplitSize(1024*M);
		super.setMinSplitSizeNode(256*M);
	}
	
	static class TRSCombineFileSplit extends CombineFileSplit {
		private String fileFields;
		private String fileCharset;
		private String filePrefix;
		private TRSDatabase schema;
		
		public TRSCombineFileSplit() {
		}
		public TRSCombineFileSplit(CombineFileSplit fs, String readFields, String fileCharset, String filePrefix, String schema) throws IOException {
			super(fs);
			this.fileFields = readFields;
			this.fileCharset = fileCharset;
			this.filePrefix = filePrefix;
			try {
				// A null or empty encoded schema leaves schema null, which write then sends as
				// length 0.
				if(schema != null && schema.length() != 0) {
					this.schema = TRSUtils.readDBFromBase64(schema);
				}
			} catch (TRSException e) {
				throw new IOException(e);
			}
		}
		public String getFileFields() {
			return fileFields;
		}
		public String getFileCharset() {
			return fileCharset;
		}
		public String getFilePrefix() {
			return filePrefix;
		}
		public TRSDatabase getSchema() throws TRSException {
			return schema;
		}
		@Override
		public void write(DataOutput out) throws IOException {
			// Fields follow the base split in a fixed order (fields, charset, prefix, an 8-byte
			// schema length, the schema bytes) that readFields must read back in the same order;
			// getSplits defaults charset and prefix to an empty string, so they are non-null here.
			super.write(out);
			// A job with a schema but no field list sends "", so the reader reports the missing list.
			out.writeUTF(fileFields == null ? "" : fileFields);
			out.writeUTF(fileCharset);
			out.writeUTF(filePrefix);
			try {
				if(schema != null) {
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					TRSUtils.writeDBToOutputStream(schema, fileFields, os, false);
					byte[] b = os.toByteArray();
					
					out.writeLong(b.length);
					out.write(b);
				} else {
					out.writeLong(0);
				}
			} catch (TRSException e) {
				throw new IOException(e);
			}
		}
		@Override
		public void readFields(DataInput in) throws IOException {
			super.readFields(in);
			fileFields = in.readUTF();
			fileCharset = in.readUTF();
			filePrefix = in.readUTF();
			try {
				// A length of 0 marks no schema and leaves the field as it was, null on a fresh
				// instance.
				long encodedLength = in.readLong();
				if(encodedLength != 0) {
					byte[] b = new byte[(int) encodedLength];
					in.readFully(b);
					schema = TRSUtils.readDBFromInputStream(new ByteArrayInputStream(b));
				}
			} catch (TRSException e) {
				throw new IOException(e);
			}
		}
	}
	
	@Override
	public List<InputSplit> getSplits(JobContext job) throws IOException {
		Configuration conf = job.getConfiguration();
		// With isSplitable false the base class groups whole files into CombineFileSplits, and the
		// loop below wraps each one with the same settings.
		List<InputSplit> origSplits = super.getSplits(job);
		
		String fileFields = conf.get(TRS_FILE_FIELDS);
		String fileCharset = conf.get(TRS_FILE_CHARSET, "");
		String filePrefix = conf.get(TRS_FILE_PREFIX, "");
		String fileSchema = conf.get(TRS_FILE_SCHEMA);
		// Without a schema, one is built with a time-stamped name and one type-2 column per field,
		// splitting on comma or semicolon, so "a,b;c" gives columns a, b and c; a missing field
		// list throws inside the try and surfaces as an IOException.
		if(fileSchema == null) {
			try {
				TRSDatabase db = new TRSDatabase("spark_"+System.currentTimeMillis());
				String[] fields = fileFields.split(",|;");
				for (String field : fields) {
					// 列类型 2
					db.addColumn(new TRSDatabaseColumn(field, 2));
				}
				fileSchema = TRSUtils.writeDBToBase64(db);
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
		
		List<InputSplit> splits = new ArrayList<InputSplit>();
		for (InputSplit is : origSplits) {
			splits.add(new TRSCombineFileSplit((CombineFileSplit) is, fileFields, fileCharset, filePrefix, fileSchema));
		}
		
		for (InputSplit is : splits) {
			LOG.info(is.toString());
		}
		return splits;
	}
	
	@Override
	public RecordReader<LongWritable,TRSRecord> createRecordReader(
			InputSplit split, TaskAttemptContext context) throws IOException {
		// CombineFileRecordReader builds one TRSFileCombineRecordReader per file in the split
		// through its (CombineFileSplit, TaskAttemptContext, Integer) constructor and moves on to
		// the next file when one runs out.
		return new CombineFileRecordReader<LongWritable, TRSRecord>((TRSCombineFileSplit)split, context, TRSFileCombineRecordReader.class);
	}
	
	/**
	 * 不支持文件切割读取；
	 */
	protected boolean isSplitable(JobContext context, Path filename) {
		// Each file is read whole by a single reader and is never cut at block boundaries.
		return false;
	}
	
	/**
	 * The set variants start from an empty Job, so the given paths replace any input directory
	 * already in conf; the Job only formats the INPUT_DIR value, which is then copied into conf.
	 */
	public static void setInputPaths(Configuration conf, String commaSeparatedPaths) throws IOException {
		Job job = Job.getInstance();
		FileInputFormat.setInputPaths(job, commaSeparatedPaths);
		conf.set(FileInputFormat.INPUT_DIR, job.getConfiguration().get(FileInputFormat.INPUT_DIR));
	}
	public static void setInputPaths(Configuration conf, Path... inputPaths) throws IOException {
		Job job = Job.getInstance();
		FileInputFormat.setInputPaths(job, inputPaths);
		conf.set(FileInputFormat.INPUT_DIR, job.getConfiguration().get(FileInputFormat.INPUT_DIR));
	}
	/**
	 * The add variants build the Job from conf, so the new paths are appended to those already
	 * set.
	 */
	public static void addInputPaths(Configuration conf, String commaSeparatedPaths) throws IOException {
		Job job = Job.getInstance(conf);
		FileInputFormat.addInputPaths(job, commaSeparatedPaths);
		conf.set(FileInputFormat.INPUT_DIR, job.getConfiguration().get(FileInputFormat.INPUT_DIR));
	}
	public static void addInputPath(Configuration conf, Path path) throws IOException {
		Job job = Job.getInstance(conf);
		FileInputFormat.addInputPath(job, path);
		conf.set(FileInputFormat.INPUT_DIR, job.getConfiguration().get(FileInputFormat.INPUT_DIR));
	}
}
