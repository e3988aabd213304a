/*
 * Copies the non-empty column values of a TRSRecord into a HashMap, so the record can pass through
 * Java serialization and be rebuilt later with toRecord.
 */
package com.calbedor.hybase.hadoop.common;

import com.calbedor.hybase.client.TRSException;
import com.calbedor.hybase.client.TRSRecord;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * TRS文件记录的封装类
 */
public class TRSRecordSerializable implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * TRS文件记录
	 */
	private static class MyRecord extends TRSRecord{		
		/**
		 * Public addValue lets toRecord fill a new record column by column.
		 */
		@Override
		public void addValue(String colName, String val) {
			super.addValue(colName, val);
		}
	}

	private HashMap<String, String> map = new HashMap<String, String>(16);

	public TRSRecordSerializable() {

	}

	/**
	 * Columns whose value is null, empty or raises TRSException are left out. toRecord therefore
	 * returns only the non-empty columns, in HashMap order rather than the original column order.
	 */
	public TRSRecordSerializable(TRSRecord rec) {
        for (String name : rec.getColumnNames()) {
        	try{
        		String val = rec.getString(name);
        		if(val!=null && val.length() > 0){
            		map.put(name, val);
        		}
        	}catch(TRSException e){}	                
        }
	}

	public TRSRecord toRecord() {
		MyRecord rec = new MyRecord();		
        for (Map.Entry<String, String> e : map.entrySet()) {
        	rec.addValue(e.getKey(), e.getValue());        	
        }
        return rec;
	}
	
	@Override
	public String toString(){
		return this.toRecord().toString();
	}
}
