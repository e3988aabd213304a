/*
 * Tests HybaseSparkUtils conversions among TRSRecord, Spark Row and Java or Scala maps, plus
 * distinct. Rows are checked by passing them through Spark's Catalyst converter for the schema
 * built beside them, so a value whose Java type disagrees with its column fails the test.
 */
package com.calbedor.hybase.hadoop.common;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.calbedor.hybase.client.TRSDatabase;
import com.calbedor.hybase.client.TRSRecord;
import com.calbedor.hybase.client.TRSUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.catalyst.CatalystTypeConverters;
import org.apache.spark.sql.catalyst.expressions.GenericRowWithSchema;
import org.apache.spark.sql.types.StructType;
import org.junit.Test;

public class HybaseSparkUtilsTest {
	/**
	 * The schema text holds the table name, then one line per column with name, type number and
	 * flag; the expected schemas show that ID and SCORE share a type number and the flag makes
	 * SCORE a double where ID is a bigint.
	 */
	static final TRSDatabase DB;
	static {
		try {
			DB = TRSUtils.readDBFromInputStream(new ByteArrayInputStream(
					"news\nID 1 false\nTITLE 2 false\nPUBDATE 0 false\nSCORE 1 true\nCONTENT 3 false\n".getBytes()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static TRSRecord record(TRSDatabase schema, String id, String date) {
		// Every value starts as a string, and record2Row converts each one to its column's type
		// using the attached schema.
		TRSRecord rec = Records.of("ID", id, "TITLE", "t", "PUBDATE", date, "SCORE", "2.5", "CONTENT", "c");
		rec.setSchema(schema);
		return rec;
	}

	/** The row as Spark reads it against the schema: a value of the wrong type fails the conversion. */
	private static String lineUp(Row row, StructType schema) {
		return schema.simpleString() + " " + CatalystTypeConverters.createToCatalystConverter(schema).apply(row);
	}

	@Test
	public void rowsLineUpWithTheBuiltSchemas() throws Exception {
		TRSRecord rec = record(DB, "7", "2024/05/06 07:08:09");
		// PUBDATE's slash date becomes a long of its digits, yyyyMMddHHmmss.
		assertEquals("struct<ID:bigint,TITLE:string,PUBDATE:bigint,SCORE:double,CONTENT:string> [7,t,20240506070809,2.5,c]",
				lineUp(HybaseSparkUtils.record2Row(rec), HybaseSparkUtils.buildSchema(DB, "*")));
		// The SQL variant appends a TRSSQL string column that carries the text passed to
		// record2Row.
		assertEquals("struct<ID:bigint,TITLE:string,PUBDATE:bigint,SCORE:double,CONTENT:string,TRSSQL:string> [7,t,20240506070809,2.5,c,q]",
				lineUp(HybaseSparkUtils.record2Row(rec, "q"), HybaseSparkUtils.buildSparkSQLSchema(DB, "")));

		// recordFields picks and orders columns; the record's schema is limited as a split limits it
		ByteArrayOutputStream picked = new ByteArrayOutputStream();
		// Both ; and , separate the field list, NONE is not a column and is dropped, and the
		// written schema keeps the list's order.
		TRSUtils.writeDBToOutputStream(DB, "SCORE;NONE,PUBDATE", picked, false);
		rec = record(TRSUtils.readDBFromInputStream(new ByteArrayInputStream(picked.toByteArray())), "x", "bad");
		// The unparsable date becomes null instead of failing the row.
		assertEquals("struct<SCORE:double,PUBDATE:bigint,TRSSQL:string> [2.5,null,q]",
				lineUp(HybaseSparkUtils.record2Row(rec, "q"), HybaseSparkUtils.buildSparkSQLSchema(DB, "SCORE;NONE,PUBDATE")));
		assertEquals("[null,t,null,2.5,c]", HybaseSparkUtils.record2Row(record(DB, "x", "bad")).toString());
	}

	@Test
	public void rowsBackToRecords() throws Exception {
		Row row = HybaseSparkUtils.record2Row(record(DB, "x", "2024/05/06"));
		// Without a schema the fields are named _c plus their position, and the null ID is left
		// out of the record.
		assertEquals("<REC>\r\n<_c1>=t\r\n<_c2>=20240506000000\r\n<_c3>=2.5\r\n<_c4>=c", HybaseSparkUtils.row2Record(row).toString());
		Row named = new GenericRowWithSchema(new Object[] { 1L, null, "v" }, HybaseSparkUtils.buildSchema(DB, "ID,TITLE,CONTENT"));
		assertEquals("<REC>\r\n<ID>=1\r\n<CONTENT>=v", HybaseSparkUtils.row2Record(named).toString());
		// Given names replace the schema's by position, and b's null value is still left out.
		assertEquals("<REC>\r\n<a>=1\r\n<c>=v", HybaseSparkUtils.row2Record(named, asList("a", "b", "c")).toString());
	}

	@Test
	public void recordsToMapsAndBack() throws Exception {
		// B's empty value is dropped, leaving two columns, and reading B gives null.
		TRSRecord back = HybaseSparkUtils.map2Record(HybaseSparkUtils.record2Map(Records.of("A", "1", "B", "", "C", "3")));
		assertEquals(2, back.getColumnNames().length);
		assertEquals("1|null|3", back.getString("A") + "|" + back.getString("B") + "|" + back.getString("C"));
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("K", "v");
		assertEquals("<REC>\r\n<K>=v", HybaseSparkUtils.map2Record(map).toString());
		assertEquals("Some(v)", HybaseSparkUtils.toScalaMap(map).get("K").toString());
	}

	@Test
	public void distinctKeepsFirstSeenOrder() {
		// The list form keeps empty strings and null in first-seen order, and the array form drops
		// them. The string form splits on the first separator, drops empty parts and joins with
		// the second.
		assertEquals(asList("b", "a", "", null), HybaseSparkUtils.distinct(asList("b", "a", "b", "", null)));
		assertArrayEquals(new String[] { "a", "b" }, HybaseSparkUtils.distinct(new String[] { "a", "", "b", "a", null }));
		assertEquals("a;b", HybaseSparkUtils.distinct("a,,b,a", ",", ";"));
	}
}
