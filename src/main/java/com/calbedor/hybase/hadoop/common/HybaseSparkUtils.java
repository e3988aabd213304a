/*
 * Converts Hybase records to and from Scala maps, Spark Rows and Spark SQL schemas, and removes
 * duplicates from string lists and arrays. record2Row and buildSchema map column type codes the
 * same way: numeric columns become Double or Long, codes 2 to 5 become strings, and dates become
 * Long. The two-argument record2Row and buildSparkSQLSchema add a final TRSSQL string column on
 * top of that mapping.
 */
package com.calbedor.hybase.hadoop.common;

import com.calbedor.hybase.client.TRSDatabase;
import com.calbedor.hybase.client.TRSDatabaseColumn;
import com.calbedor.hybase.client.TRSException;
import com.calbedor.hybase.client.TRSRecord;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.util.collection.AppendOnlyMap;

import scala.Predef;
import scala.Tuple2;
import scala.collection.Iterator;
import scala.collection.JavaConverters;
import scala.collection.immutable.Map;

public class HybaseSparkUtils {
	/**
	 * Name of the trailing string column that buildSparkSQLSchema adds and the two-argument
	 * record2Row fills.
	 */
	public static final String TRSSQL = "TRSSQL";

	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own; the pattern turns a date
	 * into a 14-digit year-to-second number.
	 */
	private static ThreadLocal<SimpleDateFormat> TIME_FORMATS_LONG = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyyMMddHHmmss");
		}
	};

	/**
	 * Redeclares addValue as public and delegates to TRSRecord; every record built from a map or
	 * row is created through it.
	 */
	static class SparkTRSRecord extends TRSRecord {
		@Override
		public void addValue(String colName, String val) {
			super.addValue(colName, val);
		}
	}

	public static Map<String, String> toScalaMap(java.util.Map<String, String> params) {
		// Predef.conforms supplies the evidence that toMap needs to build an immutable Scala map
		// from the converted Java one.
		return JavaConverters.mapAsScalaMapConverter(params).asScala().toMap(Predef.conforms());
	}

	public static List<String> distinct(List<String> input) {
		// Keeps first occurrences in order, so [b, a, b] becomes [b, a]; unlike the array version,
		// null and empty entries stay.
		return new ArrayList<String>(new LinkedHashSet<String>(input));
	}

	public static String[] distinct(String[] input) {
		HashSet<String> sets = new LinkedHashSet<String>(input.length);
		for (String e : input) {
			// Null and empty entries are dropped, so {a, "", a, b} gives {a, b}.
			if (e != null && e.length() != 0) {
				sets.add(e);
			}
		}
		List<String> listWithoutDup = new ArrayList<String>(sets);
		return listWithoutDup.toArray(new String[0]);
	}

	public static String distinct(String input, String oldSepStr,
			String newSplitStr) {
		// oldSepStr is a regular expression. For example, distinct("a,b,,a", ",", ";") splits to
		// [a, b, "", a], removes duplicates to give [a, b], and returns "a;b".
		String[] splited = input.split(oldSepStr);
		StringBuffer sb = new StringBuffer(2 * input.length());
		for (String e : HybaseSparkUtils.distinct(splited)) {
			if (sb.length() > 0) {
				sb.append(newSplitStr);
			}
			sb.append(e);
		}
		return sb.toString();
	}

	public static AppendOnlyMap<String, String> record2Map(TRSRecord r)
			throws Exception {
		String[] cols = r.getColumnNames();
		AppendOnlyMap<String, String> map = new AppendOnlyMap<String, String>(
				cols.length);
		for (String key : cols) {
			String val = r.getString(key);
			// Only non-empty values are stored, so the map leaves out blank columns.
			if (val != null && val.length() != 0) {
				map.update(key, val);
			}
		}
		return map;
	}

	public static TRSRecord map2Record(AppendOnlyMap<String, String> m) {
		SparkTRSRecord rec = new SparkTRSRecord();
		// A null map yields an empty record.
		if (m != null) {
			Iterator<Tuple2<String, String>> it = m.iterator();
			while (it.hasNext()) {
				Tuple2<String, String> e = it.next();
				rec.addValue(e._1, e._2);
			}
		}

		return rec;
	}

	public static TRSRecord map2Record(HashMap<String, String> m) {
		SparkTRSRecord rec = new SparkTRSRecord();
		if (m != null) {
			for (java.util.Map.Entry<String, String> e : m.entrySet()) {
				rec.addValue(e.getKey(), e.getValue());
			}
		}
		return rec;
	}

	public static Row record2Row(TRSRecord record) throws TRSException {
		TRSDatabase schema = record.getSchema();
		TRSDatabaseColumn[] cols = schema.getAllColumns();
		// There is one slot per schema column, in schema order; a column whose read fails or whose
		// type code is not handled stays null.
		Object[] r = new Object[cols.length];
		for (int i = 0; i < cols.length; i++) {
			try {
				switch (cols[i].getColType()) {
				case 1: // numeric
					// isFloat picks Double, otherwise Long, matching the types buildSchema
					// declares.
					if (cols[i].isFloat())
						r[i] = Double.valueOf(record.getDouble(cols[i]
								.getName()));
					else
						r[i] = Long.valueOf(record.getLong(cols[i].getName()));
					break;
				case 2: // text-like types
				case 3:
				case 4:
				case 5:
					r[i] = record.getString(cols[i].getName());
					break;
				case 0: // date, stored as yyyyMMddHHmmss number
					Date d = record.getDate(cols[i].getName());
					if (d != null)
						r[i] = Long.valueOf(HybaseSparkUtils.TIME_FORMATS_LONG
								.get().format(d));
					break;
				}
			} catch (Exception e) {
			}
		}
		return RowFactory.create(r);
	}

	public static Row record2Row(TRSRecord record, String trsSQL) throws TRSException {
		TRSDatabase schema = record.getSchema();
		TRSDatabaseColumn[] cols = schema.getAllColumns();
		// The extra last slot holds trsSQL, matching the TRSSQL column that buildSparkSQLSchema
		// appends.
		Object[] r = new Object[cols.length + 1];
		for (int i = 0; i < cols.length; i++) {
			try {
				switch (cols[i].getColType()) {
				case 1: // numeric
					if (cols[i].isFloat())
						r[i] = Double.valueOf(record.getDouble(cols[i]
								.getName()));
					else
						r[i] = Long.valueOf(record.getLong(cols[i].getName()));
					break;
				case 2: // text-like types
				case 3:
				case 4:
				case 5:
					r[i] = record.getString(cols[i].getName());
					break;
				case 0: // date, stored as yyyyMMddHHmmss number
					Date d = record.getDate(cols[i].getName());
					if (d != null)
						r[i] = Long.valueOf(HybaseSparkUtils.TIME_FORMATS_LONG
								.get().format(d));
					break;
				}
			} catch (Exception e) {
			}
		}
		r[cols.length] = trsSQL;
		return RowFactory.create(r);
	}

	public static TRSRecord row2Record(Row row) {
		SparkTRSRecord rec = new SparkTRSRecord();
		int length = row.length();
		// Without a schema, names fall back to _c0, _c1 and so on; null cells are skipped and
		// other values are stored via toString.
		StructField[] fields = row.schema() == null ? null : row.schema().fields();
		for (int i = 0; i < length; i++) {
			if (!(row.isNullAt(i)))
				rec.addValue(fields == null ? "_c" + i : fields[i].name(), row
						.get(i).toString());
		}
		return rec;
	}

	public static TRSRecord row2Record(Row row, List<String> fieldNames) {
		SparkTRSRecord rec = new SparkTRSRecord();
		int length = row.length();
		for (int i = 0; i < length; i++) {
			if (!(row.isNullAt(i)))
				rec.addValue(fieldNames == null ? "_c" + i : fieldNames.get(i),
						row.get(i).toString());
		}
		return rec;
	}

	public static StructType buildSparkSQLSchema(TRSDatabase db,
			String recordFields) throws TRSException {
		List<StructField> sfList = new ArrayList<StructField>();
		List<TRSDatabaseColumn> sourceColumns = new LinkedList<TRSDatabaseColumn>();

		// Null, empty or "*" selects every column of the database, in schema order.
		if (recordFields == null || recordFields.length() == 0
				|| recordFields.equals("*")) {
			for (TRSDatabaseColumn col : db.getAllColumns()) {
				sourceColumns.add(col);
			}
		} else {
			// Names are split on commas or semicolons, so "a;b,c" gives a, b and c; names the
			// database does not have are skipped.
			String[] splited = recordFields.split(",|;");
			for (String s : splited) {
				TRSDatabaseColumn col = db.getColumn(s);
				if (col != null)
					sourceColumns.add(col);
			}
		}

		for (TRSDatabaseColumn col : sourceColumns) {
			switch (col.getColType()) {
			case 1: // numeric
				if (col.isFloat()) {
					sfList.add(DataTypes.createStructField(col.getName(),
							DataTypes.DoubleType, true));
				} else {
					sfList.add(DataTypes.createStructField(col.getName(),
							DataTypes.LongType, true));
				}
				break;
			case 2: // text-like types
			case 3:
			case 4:
			case 5:
				sfList.add(DataTypes.createStructField(col.getName(),
						DataTypes.StringType, true));
				break;
			case 0: // date
				sfList.add(DataTypes.createStructField(col.getName(),
						DataTypes.LongType, true));
				break;
			}
		}

		// The TRSSQL string field always comes last, after the selected columns.
		sfList.add(DataTypes.createStructField(TRSSQL, DataTypes.StringType, true));
		return DataTypes.createStructType(sfList);
	}
	
	
	/**
	 * Uses the same field mapping as buildSparkSQLSchema but without the trailing TRSSQL column,
	 * so it pairs with the one-argument record2Row.
	 */
	public static StructType buildSchema(TRSDatabase db,
			String recordFields) throws TRSException {
		List<StructField> sfList = new ArrayList<StructField>();
		List<TRSDatabaseColumn> sourceColumns = new LinkedList<TRSDatabaseColumn>();

		if (recordFields == null || recordFields.length() == 0
				|| recordFields.equals("*")) {
			for (TRSDatabaseColumn col : db.getAllColumns()) {
				sourceColumns.add(col);
			}
		} else {
			String[] splited = recordFields.split(",|;");
			for (String s : splited) {
				TRSDatabaseColumn col = db.getColumn(s);
				if (col != null)
					sourceColumns.add(col);
			}
		}

		for (TRSDatabaseColumn col : sourceColumns) {
			switch (col.getColType()) {
			case 1: // numeric
				if (col.isFloat()) {
					sfList.add(DataTypes.createStructField(col.getName(),
							DataTypes.DoubleType, true));
				} else {
					sfList.add(DataTypes.createStructField(col.getName(),
							DataTypes.LongType, true));
				}
				break;
			case 2: // text-like types
			case 3:
			case 4:
			case 5:
				sfList.add(DataTypes.createStructField(col.getName(),
						DataTypes.StringType, true));
				break;
			case 0: // date
				sfList.add(DataTypes.createStructField(col.getName(),
						DataTypes.LongType, true));
				break;
			}
		}

		return DataTypes.createStructType(sfList);
	}
}
