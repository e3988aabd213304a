/*
 * Reads the records of one split by running a Hybase export on a background thread, which pushes
 * each record into a small bounded queue while the task thread pulls them out in nextKeyValue. The
 * two threads share the queue, a closed flag that ends both sides, and a failure slot that carries
 * an export error back to the task thread. initialize must be called first to start the export;
 * close stops the producer and shuts the connection.
 */
package com.calbedor.hybase.hadoop.common;

import com.calbedor.hybase.client.TRSConnection;
import com.calbedor.hybase.client.TRSExport;
import com.calbedor.hybase.client.TRSRecord;
import com.calbedor.hybase.client.params.ConnectParams;
import com.calbedor.hybase.client.params.SearchParams;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

class HybaseRecordReader extends RecordReader<LongWritable, TRSRecord> {

	static final Log LOG = LogFactory.getLog(HybaseRecordReader.class);

	private HybaseInputSplit split;
	/**
	 * Counts the records handed out; it drives progress and is compared with the split's recordNum
	 * on close.
	 */
	private long pos = 0;

	TRSConnection conn = null;
	private Configuration conf;
	private String query;
	private LongWritable key = new LongWritable();
	private TRSRecord value = null;
	/**
	 * With a capacity of 10, at most ten records are buffered, and the export thread waits while
	 * the queue is full.
	 */
	private LinkedBlockingQueue<TRSRecord> records = new LinkedBlockingQueue<TRSRecord>(10);
	private AtomicBoolean closed = new AtomicBoolean(false);
	private AtomicReference<Throwable> failure = new AtomicReference<Throwable>(null);

	public HybaseRecordReader(HybaseInputSplit split, Configuration conf) {
		this.split = split;
		this.query = split.getQuery();
		this.conf = conf;
	}

	@Override
	public void close() throws IOException {
		closed.set(true);
		if (conn != null) {
			conn.close();
		}
		if(pos!=split.getRecordNum()){
			LOG.info("fetched:"+pos+"===expected:"+split.getRecordNum()+"==="+split.toString());
		}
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
		// Progress is measured in records: 250 returned from a 1000-record split gives 0.25. A
		// split of 0 records gives 0/0, which is NaN in float.
		return ((float) pos) / split.getLength();
	}

	@Override
	public void initialize(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					executeQuery();
				} catch (Throwable e) {
				}
			}
		});
		t.start();
	}

	@Override
	public boolean nextKeyValue() throws IOException, InterruptedException {
		while (true) {
			if (failure.get() != null) {
				throw new IOException(failure.get());
			}
			// Input ends only when closed and drained, so records queued before closing are still
			// returned, and with no failure, so one set just after the check above is still thrown.
			if (closed.get() && records.size() == 0 && failure.get() == null) {
				return false;
			}
			// The 100 ms timeout makes the loop recheck failure and closed instead of blocking on
			// an empty queue.
			value = records.poll(100, TimeUnit.MILLISECONDS);
			if (value != null)
				break;
		}
		// Every key is the split's source id, not a record position.
		key.set(split.getSourceId());
		pos++;
		return true;
	}

	private class HybaseRecordListener implements TRSExport.IRecordListener {
		public String getDataDir() {
			return null;
		}

		public void onBegin() throws Exception {

		}

		public boolean onRecord(TRSRecord record) throws Exception {
			// Attaching the split's schema lets record2Row in HybaseSparkUtils read each column's
			// type.
			record.setSchema(split.getSchema());
			while (true) {
				// Once the reader is closed, the record is dropped and false is returned, so the
				// export thread never keeps waiting on a full queue.
				if (closed.get())
					return false;
				if (records.offer(record, 100, TimeUnit.MILLISECONDS))
					break;
			}
			return true;
		}

		public void onEnd() throws Exception {
			closed.set(true);
		}
	}

	private void executeQuery() {
		try {
			String hosts = "http://" + split.getHost() + ":" + split.getPort();
			conn = new TRSConnection(hosts, conf.get(HybaseInputFormat.HYBASE_DB_USERNAME), conf.get(HybaseInputFormat.HYBASE_DB_PASSWORD), new ConnectParams());
			TRSExport export = new TRSExport(conn, new HybaseRecordListener());
			SearchParams params = new SearchParams();
			params.setReadColumns(this.split.getRecordFields());
			params.setBoolProperty("export.byuuid", true);
			// Exports recordNum records starting at recordStart from subdb; maindb is not used
			// here.
			export.export(split.getSubdb(), query, split.getRecordStart(), split.getRecordNum(), params);
		} catch (Throwable e) {
			failure.set(e);
		} finally {
			// closed is set even after an error, and failure is set before it, so nextKeyValue
			// rethrows the error instead of ending quietly.
			closed.set(true);
		}
	}

}
