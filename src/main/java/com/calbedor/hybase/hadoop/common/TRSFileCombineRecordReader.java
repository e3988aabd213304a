/*
 * Reads one file out of a combined TRS split by turning it into a plain TRSFileSplit and
 * delegating every call to a TRSFileRecordReader. CombineFileRecordReader constructs one instance
 * per file index and then calls initialize, which takes that file's path, offset and length from
 * the combined split and copies over its fields, charset, prefix and schema. Key, value, progress
 * and advancing all come from the inner reader.
 */
package com.calbedor.hybase.hadoop.common;

import com.calbedor.hybase.client.TRSException;
import com.calbedor.hybase.client.TRSRecord;
import com.calbedor.hybase.client.TRSUtils;
import com.calbedor.hybase.hadoop.common.TRSFileCombineInputFormat.TRSCombineFileSplit;
import com.calbedor.hybase.hadoop.common.TRSFileInputFormat.TRSFileSplit;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileSplit;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

class TRSFileCombineRecordReader extends RecordReader<LongWritable,TRSRecord> {
	private TRSCombineFileSplit split;
	private TaskAttemptContext context;
	private int index;
	private TRSFileRecordReader rr;
	
	/**
	 * index selects which file of the combined split this reader covers.
	 */
	public TRSFileCombineRecordReader(CombineFileSplit split,
			TaskAttemptContext context, Integer index) throws IOException, InterruptedException {
		this.index = index;
		this.split = (TRSCombineFileSplit) split;
		this.context = context;
		this.rr = new TRSFileRecordReader();
	}
	
	@Override
	public void initialize(InputSplit curSplit, TaskAttemptContext curContext)
			throws IOException, InterruptedException {
		this.split = (TRSCombineFileSplit)curSplit;
		this.context = curContext;
		
		// Recreates the inner reader if close has already cleared it.
		if(null == this.rr) {
			this.rr = new TRSFileRecordReader();
		}
		FileSplit fileSplit = new FileSplit(this.split.getPath(this.index),
				this.split.getOffset(this.index),
				this.split.getLength(this.index),
				this.split.getLocations());
		
		TRSFileSplit trsFileSplit;
		try {
			// The schema is encoded to Base64 only because TRSFileSplit's constructor takes that
			// form and decodes it again.
			trsFileSplit = new TRSFileSplit(
					fileSplit,
					this.split.getFileFields(),
					this.split.getFileCharset(),
					this.split.getFilePrefix(),
					TRSUtils.writeDBToBase64(this.split.getSchema()));
		} catch (TRSException e) {
			throw new IOException(e);
		}
		
		this.rr.initialize(trsFileSplit, this.context);
	}

	@Override
	public float getProgress() throws IOException, InterruptedException {
		return this.rr.getProgress();
	}

	/**
	 * Clearing rr makes a second close call do nothing.
	 */
	@Override
	public void close() throws IOException {
		if(null != this.rr) {
			this.rr.close();
			this.rr = null;
		}
	}

	@Override
	public LongWritable getCurrentKey() throws IOException, InterruptedException {
		return this.rr.getCurrentKey();
	}

	@Override
	public TRSRecord getCurrentValue() throws IOException, InterruptedException {
		return this.rr.getCurrentValue();
	}

	@Override
	public boolean nextKeyValue() throws IOException, InterruptedException {
		return this.rr.nextKeyValue();
	}
}
