/*
 * Serves as a Hadoop record reader that turns the file of one split into (counter, record) pairs.
 * initialize takes the field list from the split, picks a parser from the "file.parser.name"
 * setting or the file extension, opens the file through openStream and hands the stream to the
 * parser. Each nextKeyValue asks the parser to fill one buffer per field and copies the buffers
 * into a single reused record. close marks the reader closed and releases the parser, after which
 * nextKeyValue returns false.
 */
package com.calbedor.hybase.hadoop.common;

import com.calbedor.hybase.client.ILoadFileParser;
import com.calbedor.hybase.client.TRSRecord;
import com.calbedor.hybase.client.parser.AvroFileParser;
import com.calbedor.hybase.client.parser.TRSFileParser;
import com.calbedor.hybase.client.parser.XMLFileParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

/**
 * 从TRS文件中读取记录
 */
class TRSFileRecordReader extends RecordReader<LongWritable, TRSRecord> {
	
	/**
	 * TRS文件记录
	 */
	private static class TRSFileRecord extends TRSRecord{		
		/**
		 * 清空列值
		 */
		public void clear(){
			// Empties the one record object that nextKeyValue refills, so columns from the
			// previous record do not carry over.
			super.reset();
		}
		
		/**
		 * 添加列值对
		 * @param colName	列名
		 * @param val	列值
		 */
		@Override
		public void addValue(String colName, String val) {
			super.addValue(colName, val);
		}		
	}

	/**
	 * 打开文件流
	 * @param fs	文件系统
	 * @param trsPath trs文件路径
	 * @return 如果文件已打开，返回文件流；文件未打开，返回null
	 * @throws IOException
	 */
	private static InputStream openStream(FileSystem fs, Path trsPath)throws IOException {
		// Only the file name's suffix picks the decoding. A ".gz" file is unzipped. A ".zip" is
		// scanned for its first non-directory entry ending in ".trs", and the archive stream is
		// returned positioned on that entry. Any other file is returned raw. A zip with no such
		// entry yields null.
		InputStream result = null;
		FSDataInputStream origStream = fs.open(trsPath);
		String origName = trsPath.getName();
		try {
			if (origName.endsWith(".gz")) {
				result = new GZIPInputStream(origStream);
			}else if (origName.endsWith(".zip")) {  // 定位到压缩包中第一个.trs文件
				try {
					ArchiveEntry zipEntry = null;
					ArchiveInputStream 	zipStream = new ArchiveStreamFactory().createArchiveInputStream("zip", origStream);
				
					while((zipEntry = zipStream.getNextEntry()) != null){
						if(zipEntry.getName().endsWith(".trs") && !zipEntry.isDirectory()){
							result = zipStream;
							break;
						}
					}//while
				
				} catch (ArchiveException e) {
					throw new IOException(e);
				}
			} else {
				result = origStream;
			}
		} finally {
			// When no stream is handed back (no .trs entry, or a header that fails to read), the
			// opened file is closed here.
			if (result == null) {
				origStream.close();
			}
		}
		
		return result;
	}
	

	/**
	 * key and value are single objects that every nextKeyValue overwrites, so a caller that keeps
	 * a record must copy it first.
	 */
	LongWritable key = new LongWritable(0);
	TRSFileRecord value = new TRSFileRecord();
	/**
	 * The first record gets key 0, the next 1, and so on, counted within this reader only.
	 */
	AtomicLong id = new AtomicLong(0); //ID
	private TRSFileInputFormat.TRSFileSplit split; 
	String []fileFields;  // 需要读取的字段集
	/**
	 * Runs parallel to fileFields: fileBuffers[i] receives the value of fileFields[i].
	 */
	StringBuffer []fileBuffers; // 对应字段集的值(StringBuffer)
	ILoadFileParser fileParser;
	AtomicBoolean closed = new AtomicBoolean(false); //是否已经关闭	

	/** 初始化 */
	public void initialize(InputSplit genericSplit, TaskAttemptContext context) throws IOException, InterruptedException {
		Configuration job = context.getConfiguration();

		// Cleared here so that a reader closed earlier reads again once it is initialized.
		closed.set(false);

		split = (TRSFileInputFormat.TRSFileSplit) genericSplit;

		// 从任务参数中取从TRS文件中读取的字段集
		String fields = split.getFileFields();
		if (fields == null || fields.length() == 0) {
			throw new IOException(String.format("property [%s] is empty!", TRSFileInputFormat.TRS_FILE_FIELDS));
		}
		
		// 字段集以逗号(,)或分号(;)分隔
		fileFields = fields.split(",|;");
		fileBuffers = new StringBuffer[fileFields.length];
		for (int i=0; i<fileFields.length; i++) {
			fileBuffers[i] = new StringBuffer();
		}
		
		// 配置字段集参数
		Map<String,String> opts = new HashMap<>(); 
		String fileCharset = split.getFileCharset(); // 字符集
		String filePrefix = split.getFilePrefix(); // 字段名称前缀		
		if(fileCharset!=null && fileCharset.length() > 0){
			opts.put("parser.trs.charset", fileCharset);
		}
		if(filePrefix!=null && filePrefix.length() > 0){
			opts.put("parser.trs.prefix", filePrefix);
		}
		
		// Stays false if any step below throws, so the finally block closes a parser that may
		// already exist.
		boolean initializeOK = false;
		try {
			Path file = split.getPath();
			
			// 文件解析类可以使用用户配置，如果用户没有配置，则根据文件扩展名决定
			String parserName = job.get("file.parser.name");
			// The configured name must be a class with a public no-argument constructor that
			// implements ILoadFileParser; any failure here surfaces as an IOException from the
			// catch below.
			if(parserName != null) {
				fileParser = (ILoadFileParser) Class.forName(parserName).newInstance();
			} else {
				// Only the outer file name is checked, so "data.xml.gz" is read with TRSFileParser
				// even though its content is unzipped.
				if (file.getName().endsWith(".xml")) {
                    fileParser = new XMLFileParser();
                }else if (file.getName().endsWith(".avro")) {
                    fileParser = new AvroFileParser();
                } else {
                    fileParser = new TRSFileParser(); // 默认为TRS文件
                }
			}

			FileSystem fs = file.getFileSystem(job);
			
			// 从文件流中解析TRS
			InputStream fileStream = openStream(fs, file);
			// openStream returns null only for a .zip that holds no .trs entry.
			if (fileStream == null) {
				throw new Exception("open failed:" + file);
			}

			fileParser.open(fileStream, opts);
			initializeOK = true;
			
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			if (!initializeOK) {
				close();
			}
		}
	}
	
	public boolean nextKeyValue() throws IOException, InterruptedException {
		if (closed.get()) {
			return false;
		}

		value.clear();
		for (StringBuffer sb : fileBuffers) {
			sb.setLength(0);
		}

		try {
			// The parser writes each field's value into the buffer at the same index. A result of
			// zero or less means no record is left, and the key does not advance.
			if (fileParser.getNextRecord(fileFields, fileBuffers) <= 0) {
				return false;
			}

			key.set(id.getAndIncrement());

			for (int i=0; i<fileFields.length; i++) {
				value.addValue(fileFields[i], fileBuffers[i].toString());
			}
			value.setSchema(split.getSchema());

		} catch (Exception e) {
			throw new IOException(split.toString(), e);
		}

		return true;
	}

	@Override
	public LongWritable getCurrentKey() throws IOException, InterruptedException {
		return key;
	}

	@Override
	public TRSRecord getCurrentValue() throws IOException, InterruptedException {
		return value;
	}

	@Override
	public float getProgress() throws IOException, InterruptedException {
		return 0f;
	}

	@Override
	public synchronized void close() throws IOException {
		// Set before the parser is released so that later nextKeyValue calls stop at once; nulling
		// fileParser makes a second close do nothing more.
		closed.set(true);
		if (fileParser != null) {
			fileParser.close();
			fileParser = null;
		}
	}
}
