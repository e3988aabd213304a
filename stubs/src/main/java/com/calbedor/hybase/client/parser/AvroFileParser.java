// Stand-in for the search server's client package (com.calbedor.hybase.client), which cannot be had:
// only the members that the library calls. See README.
package com.calbedor.hybase.client.parser;

import com.calbedor.hybase.client.ILoadFileParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;

/**
 * Reads an Avro data file, such as AvroFileBuilder writes: each field of a record as text.
 */
public class AvroFileParser implements ILoadFileParser {
	private DataFileStream<GenericRecord> stream;

	public void open(InputStream in, Map<String, String> options) throws IOException {
		stream = new DataFileStream<GenericRecord>(in, new GenericDatumReader<GenericRecord>());
	}

	public int getNextRecord(String[] fields, StringBuffer[] values) {
		if (!stream.hasNext()) {
			return 0;
		}
		GenericRecord record = stream.next();
		for (int i = 0; i < fields.length; i++) {
			if (record.getSchema().getField(fields[i]) != null && record.get(fields[i]) != null) {
				values[i].append(record.get(fields[i]));
			}
		}
		return 1;
	}

	public void close() throws IOException {
		if (stream != null) {
			stream.close();
		}
	}
}
