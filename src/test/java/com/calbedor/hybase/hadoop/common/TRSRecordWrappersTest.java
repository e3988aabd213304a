/*
 * Checks that a record survives a Hadoop Writable round trip and a Java serialization round trip:
 * each test writes a wrapper of the shared record into memory, reads a fresh wrapper back and
 * compares its record as one string.
 */
package com.calbedor.hybase.hadoop.common;

import static org.junit.Assert.assertEquals;

import com.calbedor.hybase.client.TRSRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.hadoop.io.DataInputBuffer;
import org.apache.hadoop.io.DataOutputBuffer;
import org.junit.Test;

/** A record carried through Writable and Java serialization keeps its non-empty values. */
public class TRSRecordWrappersTest {
	/**
	 * B holds an empty value, which the expected strings show is dropped by either round trip.
	 */
	static final TRSRecord RECORD = Records.of("A", "1", "B", "", "C", "三");

	private static String values(TRSRecord rec) throws Exception {
		// Example: a copy gives "2:1|null|三", with two columns and getString returning null for
		// the dropped B.
		return rec.getColumnNames().length + ":" + rec.getString("A") + "|" + rec.getString("B") + "|" + rec.getString("C");
	}

	@Test
	public void writableRoundTrip() throws Exception {
		DataOutputBuffer out = new DataOutputBuffer();
		new TRSRecordWritable(RECORD).write(out);
		DataInputBuffer in = new DataInputBuffer();
		// getData returns the whole backing array, so getLength limits reading to the bytes
		// written.
		in.reset(out.getData(), out.getLength());
		TRSRecordWritable copy = new TRSRecordWritable();
		copy.readFields(in);
		assertEquals("2:1|null|三", values(copy.toRecord()));
	}

	@Test
	public void serializableRoundTrip() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream before toByteArray flushes what writeObject buffered.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(new TRSRecordSerializable(RECORD));
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			assertEquals("2:1|null|三", values(((TRSRecordSerializable) in.readObject()).toRecord()));
		}
	}
}
