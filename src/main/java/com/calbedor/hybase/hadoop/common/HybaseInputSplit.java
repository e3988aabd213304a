/*
 * Describes one slice of a Hybase export for Hadoop: which server (host and port), which
 * databases, which query and fields, which range of records (start and count) to read, and an
 * optional database schema. The full constructor fills every field. Hadoop's Writable path instead
 * uses the empty constructor followed by readFields, which must read the values in the same order
 * write emits them. The reported length is the record count and the only location is the host, so
 * scheduling and progress are measured in records.
 */
package com.calbedor.hybase.hadoop.common;

import com.calbedor.hybase.client.TRSDatabase;
import com.calbedor.hybase.client.TRSException;
import com.calbedor.hybase.client.TRSUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.SplitLocationInfo;
import org.apache.hadoop.mapreduce.InputSplit;

class HybaseInputSplit extends InputSplit implements Writable {


	private int sourceId;
	/**
	 * Only used by toString; it is not serialized, so a split rebuilt by readFields prints an
	 * empty number.
	 */
	private String splitNo = "";
	private String host;
	private String port;
	private String maindb;
	private String subdb;
	private String query;
	private String recordFields;
	private long recordStart;
	private long recordNum;
	/**
	 * recordTotal travels with the split and appears in toString, but the reader does not use it.
	 */
	private long recordTotal;
	private TRSDatabase schema;

	/**
	 * Lets Hadoop create an empty split before filling it through readFields.
	 */
	public HybaseInputSplit() {
	}

	public HybaseInputSplit(int sourceId, String host, String port,
			String maindb, String subdb, String query, String recordFields,
			long recordStart, long recordNum, long recordTotal,
			TRSDatabase schema) {
		super();
		this.sourceId = sourceId;
		this.host = host;
		this.port = port;
		this.maindb = maindb;
		this.subdb = subdb;
		this.query = query;
		this.recordFields = recordFields;
		this.recordStart = recordStart;
		this.recordNum = recordNum;
		this.recordTotal = recordTotal;
		this.schema = schema;
	}
	
	void setSplitNo(String no){
		splitNo =no;
	}
	
	public long getSourceId() {
		return sourceId;
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	public String getMaindb() {
		return maindb;
	}

	public String getSubdb() {
		return subdb;
	}

	public String getQuery() {
		return query;
	}

	public String getRecordFields() {
		return recordFields;
	}

	public long getRecordStart() {
		return recordStart;
	}

	public long getRecordNum() {
		return recordNum;
	}

	@Override
	public long getLength() throws IOException, InterruptedException {
		return this.recordNum;
	}

	@Override
	public String[] getLocations() throws IOException, InterruptedException {
		return new String[] { this.host };
	}
	

	public SplitLocationInfo[] getLocationInfo() throws IOException{
		SplitLocationInfo si=new SplitLocationInfo(this.host,false);
		return new SplitLocationInfo[]{si};
	}

	public TRSDatabase getSchema() {
		return schema;
	}


	@Override
	public void readFields(DataInput in) throws IOException {
		// Every string here was written with writeUTF, so each must be non-null and fit the
		// modified UTF-8 limit of 65535 bytes; a very long query fails at that point.
		sourceId = in.readInt();
		host = in.readUTF();
		port = in.readUTF();
		maindb = in.readUTF();
		subdb = in.readUTF();
		query = in.readUTF();
		recordFields=in.readUTF();
		recordStart = in.readLong();
		recordNum = in.readLong();
		recordTotal = in.readLong();
		try {
			// The schema is a length-prefixed byte block; a length of 0 means none was written and
			// leaves schema unchanged, which is null on a fresh split.
			long schemaLen = in.readLong();
			if (schemaLen != 0) {
				byte[] schemaData = new byte[(int) schemaLen];
				in.readFully(schemaData);
				this.schema = TRSUtils.readDBFromInputStream(new ByteArrayInputStream(schemaData));
			}
		} catch (TRSException e) {
			// TRSException is wrapped because the Writable methods may only throw IOException.
			throw new IOException(e);
		}
	}

	@Override
	public void write(DataOutput out) throws IOException {
		out.writeInt(sourceId);
		out.writeUTF(host);
		out.writeUTF(port);
		out.writeUTF(maindb);
		out.writeUTF(subdb);
		out.writeUTF(query);
		out.writeUTF(recordFields);
		out.writeLong(this.recordStart);
		out.writeLong(this.recordNum);
		out.writeLong(this.recordTotal);
		

		try {
			if (schema != null) {
				// Serializing into a buffer first gives the byte count, which must come before the
				// data so readFields knows how much to read.
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				TRSUtils.writeDBToOutputStream(schema, recordFields, os, false);
				byte[] schemaData = os.toByteArray();
				out.writeLong(schemaData.length);
				out.write(schemaData);
			} else {
				out.writeLong(0);
			}
		} catch (TRSException e) {
			throw new IOException(e);
		}
	}

	@Override
	public String toString() {
		String s1="splitNo="+splitNo+",maindb="+this.maindb+",subdb=" + this.subdb + ",host=" + this.host
				+ ",port=" + this.port;
		String s2="query={" + this.query + "}" + ",recordFields="+this.recordFields+",recordStart=" + this.recordStart
				+ ",recordNum=" + this.recordNum + ",recordTotal=" + recordTotal;
		return "[" + s1 + ", " + s2 + "]";
	}

}
