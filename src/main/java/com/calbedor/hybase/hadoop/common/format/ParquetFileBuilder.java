/*
 * Writes exported records to a Parquet file at the Hadoop path dataDir, using the same all-string
 * schema that AvroFileBuilder derives from the database columns. onBegin opens the writer,
 * onRecord writes each record with null or empty values stored as "", and onEnd closes the writer.
 */
package com.calbedor.hybase.hadoop.common.format;

import com.calbedor.hybase.client.TRSDatabase;
import com.calbedor.hybase.client.TRSException;
import com.calbedor.hybase.client.TRSExport;
import com.calbedor.hybase.client.TRSRecord;

import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.avro.AvroParquetWriter;

public class ParquetFileBuilder implements TRSExport.IRecordListener {

	private Schema avroSchema;
	private AvroParquetWriter<GenericRecord> writer; 
	private String dataDir;

	public ParquetFileBuilder(String outputDir, TRSDatabase db) throws TRSException {	
		try {
			String avscSchema = AvroFileBuilder.avscFromDatabase(db.getName(), db, null);
			avroSchema = new Schema.Parser().parse(avscSchema);		
			dataDir = outputDir;
		} catch (Exception e) {
			// Schema failures, such as a column name that Avro rejects, reach the caller as
			// TRSException.
			throw new TRSException(e);
		}
		
	}

	public String getDataDir(){
		return dataDir;
	}

	@Override
	public void onBegin() throws Exception {
		// A repeated onBegin closes the previous writer first.
		if(writer != null){
			writer.close();
		}
		
		writer = new AvroParquetWriter<GenericRecord>(new Path(dataDir), avroSchema);
	}

	@Override
	public boolean onRecord(TRSRecord record) throws Exception {
		GenericData.Record avroRecord = new GenericData.Record(avroSchema);
		List<Schema.Field> avroFields = avroSchema.getFields();
		
		for(int i = 0; i < avroFields.size(); i++) {
			String fieldName = avroFields.get(i).name();			
			String fieldValue = record.getString(fieldName);
			if (StringUtils.isEmpty(fieldValue)) {
				fieldValue = "";
			}
			avroRecord.put(fieldName, fieldValue);
		}
		writer.write(avroRecord);		
		return true;
	}

	@Override
	public void onEnd() throws Exception {
		if (writer != null){
			// Parquet writes its footer on close, so a file whose onEnd never runs cannot be read
			// back.
			writer.close();
			writer = null;
		}
	}	
	
	
	
}
