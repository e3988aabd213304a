/*
 * Writes job output as text into gzip-compressed .trs.gz files, opening a new numbered file once
 * the text written to the current one reaches a size limit. Each record is the key, a CRLF
 * separator, the value and a closing CRLF, with keys and values converted to strings in the
 * configured charset; the nested KEY_FORMAT and VALUE_FORMAT subclasses write only keys or only
 * values. Each TRSRecordWriter holds the open stream, the byte count and the file counter, and its
 * write and close are synchronized.
 */
package com.calbedor.hybase.hadoop.common;

import java.io.IOException;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

/**
 * 将键值以文本形式写入gzip压缩的trs文件的输出格式类，超过大小上限时切换到新文件
 */
public class TRSFileOutputFormat<K, V> extends FileOutputFormat<K, V> {
	/**
	 * Drops values, so each record is just the key line.
	 */
	public static final class KEY_FORMAT<K, V> extends TRSFileOutputFormat<K, V> {
		@Override
		public RecordWriter<K, V> getRecordWriter(TaskAttemptContext job) throws IOException,
				InterruptedException {
			return getRecordWriter(job, true, false);
		}
	}
	/**
	 * Drops keys, so each record is just the value line.
	 */
	public static final class VALUE_FORMAT<K, V> extends TRSFileOutputFormat<K, V> {
		@Override
		public RecordWriter<K, V> getRecordWriter(TaskAttemptContext context) throws IOException,
				InterruptedException {
			return getRecordWriter(context, false, true);
		}
	}
	@Override
	public RecordWriter<K, V> getRecordWriter(TaskAttemptContext context) throws IOException,
			InterruptedException {
		return getRecordWriter(context, true, true);
	}
	
	RecordWriter<K, V> getRecordWriter(TaskAttemptContext context, boolean allowKeyOut, boolean allowValueOut) throws IOException {
		return new TRSRecordWriter(context, allowKeyOut, allowValueOut);
	}
	
	class TRSRecordWriter extends RecordWriter<K, V> {
		final TaskAttemptContext context; 
		final boolean allowKeyOut, allowValueOut;
		/**
		 * Separator and line end are both CRLF, so a key and its value land on consecutive lines.
		 */
		final byte[] newline = "\r\n".getBytes();
		final byte[] keyValueSeparator = "\r\n".getBytes();
		final Path pathTemplate;
		final long fileMaxSize;
		final String fileCharset;
		final AtomicInteger fileIdx = new AtomicInteger(0);
		long fileLength = 0;
		OutputStream fileStream = null;
		
		TRSRecordWriter(TaskAttemptContext context, boolean allowKeyOut, boolean allowValueOut) throws IOException {
			this.context = context;
			this.allowKeyOut = allowKeyOut;
			this.allowValueOut = allowValueOut;
			Configuration conf = context.getConfiguration();
			// The limit comes from trs.param.filesize, defaults to 2 GiB and is never below 500
			// MiB, so a setting of 100 MB still gives 500 MiB.
			this.fileMaxSize = Math.max(conf.getLong("trs.param.filesize", 2L*1024*1024*1024), 500L*1024*1024);
			this.fileCharset = conf.get("trs.param.charset", "GB18030");
			// Task-specific work file name with no extension; each output file appends .NNN.trs.gz
			// to it.
			this.pathTemplate = getDefaultWorkFile(context, "");
		}
		
		private OutputStream getTrsFileOutputStream(TaskAttemptContext context, int fileNo) throws IOException {
			// Numbers are padded to at least three digits without grouping, so 7 becomes 007 and
			// 1234 stays 1234, giving names such as part-r-00000.007.trs.gz.
			final NumberFormat NUMBER_FORMAT = NumberFormat.getInstance();
			NUMBER_FORMAT.setMinimumIntegerDigits(3);
			NUMBER_FORMAT.setGroupingUsed(false);
			Configuration conf = context.getConfiguration();
			FileSystem fs = pathTemplate.getFileSystem(conf);
			long fileBlockSize = 512*1024*1024L;
			Path path = new Path(pathTemplate.getParent(), pathTemplate.getName()+"."+NUMBER_FORMAT.format(fileNo) + ".trs.gz");
			// Creation fails if the file already exists because overwrite is false; the block size
			// is 512 MiB and the gzip buffer 64 KiB.
			return new GZIPOutputStream(fs.create(path, false, 
					conf.getInt("io.file.buffer.size", 65536), 
					fs.getDefaultReplication(path), 
					fileBlockSize), 
					64*1024) {{
						// An instance initializer in this anonymous subclass sets the protected
						// deflater to its fastest level.
						def.setLevel(Deflater.BEST_SPEED);
					}};
		}
		
		void reopen() throws IOException {
			if(this.fileStream != null)
				this.fileStream.close();
			this.fileLength = 0;
			// incrementAndGet makes the first file 001.
			this.fileStream = getTrsFileOutputStream(this.context, this.fileIdx.incrementAndGet());
		}
		
		private void writeObject(Object o) throws IOException {
			int writeLen = 0;
			if(o instanceof Text) {
				byte[] to = ((Text)o).toString().getBytes(this.fileCharset);
				this.fileStream.write(to);
				writeLen = to.length;
			} else {
				byte[] to = o.toString().getBytes(this.fileCharset);
				this.fileStream.write(to);
				writeLen = to.length;
			}
			// Only uncompressed key and value bytes are counted, not separators or line ends, so a
			// file holds somewhat more text than the count and compresses to less.
			fileLength += writeLen;
		}
		
		public synchronized void write(K key, V value) throws IOException, InterruptedException {
			// The limit is checked before each record, so a file can pass it by one record and no
			// record is split across files; the first write opens file 001.
			if(this.fileLength >= this.fileMaxSize || this.fileStream == null) {
				reopen();
			}
			
			boolean nullKey = !allowKeyOut || key == null || key instanceof NullWritable;
			boolean nullValue = !allowValueOut || value == null || value instanceof NullWritable;
			// A record with neither key nor value writes nothing, not even a line end, though a
			// file may already have been opened above.
			if (nullKey && nullValue) {
				return;
			}
			if (!nullKey) {
				writeObject(key);
			}
			if (!nullKey && !nullValue) {
				this.fileStream.write(keyValueSeparator);
			}
			if (!nullValue) {
				writeObject(value);
			}
			this.fileStream.write(newline);
		}
		public synchronized void close(TaskAttemptContext context) throws IOException, InterruptedException {
			if(this.fileStream != null) {
				try {
					// An error on close, such as a failed gzip trailer, fails the task; the stream is
					// cleared in either case.
					this.fileStream.close();
				} finally {
					this.fileStream = null;
				}
			}
		}
	}
}
