/*
 * Holds the non-empty columns of a TRSRecord as Text name/value pairs in a MapWritable, so records
 * can pass through Hadoop's Writable serialization and be turned back with toRecord.
 */
package com.calbedor.hybase.hadoop.common;

import com.calbedor.hybase.client.TRSException;
import com.calbedor.hybase.client.TRSRecord;

import java.util.Map;

import org.apache.hadoop.io.MapWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;

/**
 * TRS文件记录的封装类
 */
public class TRSRecordWritable extends MapWritable {

	/**
	 * TRS文件记录
	 */
	private static class MyRecord extends TRSRecord{		
		@Override
		public void addValue(String colName, String val) {
			super.addValue(colName, val);
		}
	}
	
	public TRSRecordWritable(){
		
	}
	
	/**
	 * Columns that are null, empty or raise TRSException are skipped, as in TRSRecordSerializable.
	 */
	public TRSRecordWritable(TRSRecord rec) {
        for (String name : rec.getColumnNames()) {
        	try{
        		String val = rec.getString(name);
        		if(val!=null && val.length() > 0){
            		put(new Text(name), new Text(val));
        		}
        	}catch(TRSException e){}	                
        }
	}
	
	public TRSRecord toRecord() {
		MyRecord rec = new MyRecord();		
        // Keys and values come back through toString, which for the Text entries put in by the
        // constructor gives the original strings.
        for (Map.Entry<Writable, Writable> e : entrySet()) {
        	String key = e.getKey().toString();
        	String val = e.getValue().toString();        	
        	rec.addValue(key, val);        	
        }
        return rec;
	}
	
	@Override
	public String toString(){
		return toRecord().toString();
	}

}
