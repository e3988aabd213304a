/*
 * Writes exported records into a single Avro data file. The constructor turns the database's
 * columns into an all-string Avro schema via avscFromDatabase. onBegin creates the file at
 * dataDir, onRecord appends one Avro record per TRS record, and onEnd closes the file, so the
 * calls must come in that order. main runs this sequence over a search result.
 */
package com.calbedor.hybase.hadoop.common.format;

import com.calbedor.hybase.client.TRSConnection;
import com.calbedor.hybase.client.TRSDatabase;
import com.calbedor.hybase.client.TRSDatabaseColumn;
import com.calbedor.hybase.client.TRSException;
import com.calbedor.hybase.client.TRSExport;
import com.calbedor.hybase.client.TRSRecord;
import com.calbedor.hybase.client.TRSResultSet;
import com.calbedor.hybase.client.params.ConnectParams;
import com.calbedor.hybase.client.params.SearchParams;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumWriter;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;

public class AvroFileBuilder implements TRSExport.IRecordListener{

	private Schema avroSchema;
	private String dataDir;
	private DataFileWriter<GenericRecord> dataFileWriter;
	private DatumWriter<GenericRecord> datumWriter;

	public AvroFileBuilder(String outputDir, TRSDatabase db) throws Exception {

		String avscStr = AvroFileBuilder.avscFromDatabase(db.getName(), db, null);
		avroSchema = avscStr != null ? (new Schema.Parser()).parse(avscStr) : null;
		// One datum writer is shared by every file that onBegin creates.
		datumWriter = new GenericDatumWriter<GenericRecord>(avroSchema);
		// dataDir is passed to new File as the path of the Avro file itself, not as a directory.
		dataDir = outputDir;		
	}

	/**
	 * 根据数据库的列生成Avro schema(avsc)字符串，所有列均为string类型
	 * @throws Exception
	 */
	public static String avscFromDatabase(String dbname, TRSDatabase db, Map<String, String> options) throws Exception
	{
		// A LinkedHashMap keeps the keys in this order in the JSON. Field order follows
		// getAllColumns. For example, database "db" with column A gives
		// {"namespace":"com.calbedor.hybase","type":"record","name":"db","fields":[{"name":"A","type":"string"}]}.
		// The names must be valid Avro names, or Schema.Parser rejects the schema.
		LinkedHashMap<String,Object> schemaMap = new LinkedHashMap<String, Object>();
		List<Map<String,Object>> fieldList = new ArrayList<Map<String,Object>>();
		
		schemaMap.put("namespace", "com.calbedor.hybase");
		schemaMap.put("type", "record");
		schemaMap.put("name", dbname);
		schemaMap.put("fields", fieldList);
		
		// Every column becomes a plain "string" field, whatever its type in the database, so
		// onRecord must supply a non-null string for each one.
		for (TRSDatabaseColumn col : db.getAllColumns())
		{
			Map<String, Object> colInfo = new HashMap<String, Object>();
			colInfo.put("name", col.getName());
			colInfo.put("type", "string");
			
			fieldList.add(colInfo);
		}

		ObjectMapper objMapper = new ObjectMapper();
		return objMapper.defaultPrettyPrintingWriter().writeValueAsString(schemaMap);
	}
	
	public String getDataDir(){
		return dataDir;
	}
	
	@Override
	public void onBegin() throws Exception {
		// A repeated onBegin closes the open file before it creates a new one at the same path.
		if(dataFileWriter != null) {
			dataFileWriter.close();
		}
		
		dataFileWriter = new DataFileWriter<GenericRecord>(datumWriter);			
		dataFileWriter.create(avroSchema, new File(dataDir));
	}

	@Override
	public boolean onRecord(TRSRecord record) throws Exception {

		// Fields are looked up by schema name in the TRS record. A null or empty value becomes "",
		// because a plain string field cannot hold null. For example, a null value in column B is
		// written as "".
		GenericData.Record avroRecord = new GenericData.Record(avroSchema);
		List<Schema.Field> avroFields = avroSchema.getFields();
		
		for(int i = 0; i < avroFields.size(); i++){
			String fieldName = avroFields.get(i).name();			
			String fieldValue = record.getString(fieldName);
			if (StringUtils.isEmpty(fieldValue)) {
				fieldValue = "";
			}
			avroRecord.put(fieldName, fieldValue);
		}
		dataFileWriter.append(avroRecord);
		// Returns true for every record.
		return true;
	}

	@Override
	public void onEnd() throws Exception {		
		// Nulling the writer makes a second onEnd harmless and lets the next onBegin start fresh.
		if(dataFileWriter != null) {
			dataFileWriter.close();
			dataFileWriter = null;
		}
	}	
	
	
	/**
	 * Connects to a local server and builds an Avro file for the first database found. It then
	 * prints and writes up to ten hits of a phrase query, and finally closes the connection and
	 * the result set.
	 */
	public static void main(String[] args) throws Exception{
		
		TRSConnection conn = new TRSConnection("http://127.0.0.1:5555", "trs", "<password>", new ConnectParams());
		
	    SearchParams param = new SearchParams();
	    param.setDefaultColumn("IR_STATUS_CONTENT");	    
	    String hybase = "hybase";

	    long t1 = System.currentTimeMillis();
	    TRSResultSet resultSet = null;

		try {
			TRSDatabase[] dbArray = conn.getDatabases(hybase);	
			
			// The demo writes into the first database returned and reads the first ten hits of the
			// query, or as many as there are.
			AvroFileBuilder builder = new AvroFileBuilder("D:/temp.avro", dbArray[0]);
			builder.onBegin();
			
			resultSet = conn.executeSelect(hybase, "\"中国 政府\"~10", 0L, 100L, param);
			if(resultSet != null) {
				System.out.println("NumFound:" + resultSet.getNumFound());

				//返回结果集中的数据
				for (int i = 0; i < 10; i++) {
					if (!resultSet.moveNext())
						break;
					TRSRecord re = (TRSRecord) resultSet.get();

					System.out.println("result_" + i);
					System.out.println("SID: " + re.getString("IR_SID"));
					System.out.println("作者:" + re.getString("IR_SITENAME"));
					System.out.println("正文:" + re.getString("IR_STATUS_CONTENT"));					
					builder.onRecord(re);
				}
			}	        
	        builder.onEnd();
		} catch (TRSException e) {			
			long t2 = System.currentTimeMillis();
		    System.out.println("检索耗时：" + (t2-t1) + "ms");
		    throw e;
		} finally {
			//关闭连接
			if(conn != null){
				conn.close();
			}
			if(resultSet != null)
			{
				resultSet.close();
			}
		}		
	}	
	

}
