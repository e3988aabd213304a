/*
 * Converts between date strings, Date objects and epoch milliseconds. Parsing runs an input string
 * through an ordered list of accepted patterns and can push the result to the last moment of the
 * period it names. When no pattern matches, long digit strings are read as epoch milliseconds.
 * Formatting uses fixed patterns in either GMT+0 or the JVM default zone. Every SimpleDateFormat
 * sits in a ThreadLocal because that class is not thread-safe, so each thread builds and reuses
 * its own copies.
 */
package com.calbedor.hybase.hadoop.common;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

	/**
	 * Index 0 formats in GMT+0 and index 1 in the JVM default zone; the localtime flags below
	 * choose between them. The clone keeps pattern and strictness, so only the zone differs.
	 */
	private static ThreadLocal<SimpleDateFormat[]> TIME_FORMATS = new ThreadLocal<SimpleDateFormat[]>(){
		@Override
		protected SimpleDateFormat[] initialValue(){
			SimpleDateFormat[] formats = new SimpleDateFormat[2];
			formats[0] = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			formats[0].setTimeZone(TimeZone.getTimeZone("GMT+0"));
			formats[0].setLenient(false);
			formats[1] = (SimpleDateFormat) formats[0].clone();
			formats[1].setTimeZone(TimeZone.getDefault());
			return formats;
		}
	};
	
	/**
	 * Same two-zone layout as TIME_FORMATS, with a date-only pattern.
	 */
	private static ThreadLocal<SimpleDateFormat[]> TIME_FORMATS_SHORT = new ThreadLocal<SimpleDateFormat[]>(){
		@Override
		 protected SimpleDateFormat[] initialValue(){
		    SimpleDateFormat[] formats = new SimpleDateFormat[2];
		    formats[0] = new SimpleDateFormat("yyyy/MM/dd");
		    formats[0].setTimeZone(TimeZone.getTimeZone("GMT+0"));
		    formats[0].setLenient(false);
		    formats[1] = (SimpleDateFormat) formats[0].clone();
		    formats[1].setTimeZone(TimeZone.getDefault());
		    return formats;
		  }
	};
	
	/**
	 * Same two-zone layout, with a digits-only pattern that timeToLong turns into a number.
	 */
	private static ThreadLocal<SimpleDateFormat[]> TIME_FORMATS_LONG = new ThreadLocal<SimpleDateFormat[]>(){
		@Override
		protected SimpleDateFormat[] initialValue(){
		    SimpleDateFormat[] formats = new SimpleDateFormat[2];
		    formats[0] = new SimpleDateFormat("yyyyMMddHHmmss");
		    formats[0].setTimeZone(TimeZone.getTimeZone("GMT+0"));
		    formats[0].setLenient(false);
		    formats[1] = (SimpleDateFormat) formats[0].clone();
		    formats[1].setTimeZone(TimeZone.getDefault());
		    return formats;
		}
	};
	
	/**
	 * Pairs a parsing format with the granularity type it yields; the type decides how
	 * stringToFillDate fills missing fields. minLen and maxLen bound the input length tried:
	 * pattern "yyyy/MM/dd HH:mm:ss" with type "yyyyMMddHHmmss" accepts 14 to 19 characters.
	 * Without a fixed length both are -1, and every string is tried.
	 */
	private static class HybaseDateConverter{
        final SimpleDateFormat format;
        final String type;
        final int minLen, maxLen;

        public HybaseDateConverter(String type, SimpleDateFormat format, boolean hasFixedLen){
            this.type = type;
            this.format = format;
            // Each format used for parsing is forced to GMT+0 and strict parsing here, whatever
            // zone it was created with.
            this.format.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            this.format.setLenient(false);
            this.minLen = hasFixedLen ? type.length() : -1;
            // Quotes are removed so a quoted literal counts as its inner characters:
            // "yyyyMMdd'T'HH:mm:ss.SSS'Z'" gives 22.
            this.maxLen = hasFixedLen ? format.toPattern().replaceAll("'","").length() : -1;
        }
    }

	/**
	 * Order matters. stringToFillDate returns the first converter that parses, and
	 * formatDateString(String) uses element 0 as its output format. The unbounded US month-first
	 * formats come last.
	 */
	private static ThreadLocal<List<HybaseDateConverter> > DATE_CONVERTS = new ThreadLocal<List<HybaseDateConverter>>(){
		@Override
		protected List<HybaseDateConverter> initialValue(){
			List<HybaseDateConverter> convs = new ArrayList<HybaseDateConverter>(32);
			//style "yyyy/MM/dd HH:mm:ss"
			String type = "yyyyMMddHHmmss";
			convs.add(new HybaseDateConverter(type, new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"), true));
			convs.add(new HybaseDateConverter(type, new SimpleDateFormat("yyyy.MM.dd HH:mm:ss"), true));
			convs.add(new HybaseDateConverter(type, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"), true));
			convs.add(new HybaseDateConverter(type, new SimpleDateFormat("yyyyMMddHHmmss"), true));
			convs.add(new HybaseDateConverter(type, new SimpleDateFormat("yyyyMMddHHmmssSSS"), true));

			convs.add(new HybaseDateConverter(type, new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss.SSS'Z'"), true));
			convs.add(new HybaseDateConverter(type, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"), true));
			
			//Style 'yyyy/MM/dd HH:mm'
			type = "yyyyMMddHHmm";
			convs.add(new HybaseDateConverter(type, new SimpleDateFormat("yyyy/MM/dd HH:mm"), true));
			convs.add(new HybaseDateConverter(type, new SimpleDateFormat("yyyy.MM.dd HH:mm"), true));
			convs.add(new HybaseDateConverter(type, new SimpleDateFormat("yyyy-MM-dd HH:mm"), true));
			convs.add(new HybaseDateConverter(type, new SimpleDateFormat("yyyyMMddHHmm"), true));

			//Style 'yyyy/MM/dd'
			type = "yyyyMMdd";
			convs.add(new HybaseDateConverter(type, new SimpleDateFormat("yyyy/MM/dd"), true));
			convs.add(new HybaseDateConverter(type, new SimpleDateFormat("yyyy.MM.dd"), true));
			convs.add(new HybaseDateConverter(type, new SimpleDateFormat("yyyy-MM-dd"), true));
			convs.add(new HybaseDateConverter(type, new SimpleDateFormat("yyyyMMdd"), true));

			//Style 'yyyy/MM'
			type = "yyyyMM";
			convs.add(new HybaseDateConverter(type, new SimpleDateFormat("yyyy/MM"), true));
			convs.add(new HybaseDateConverter(type, new SimpleDateFormat("yyyy.MM"), true));
			convs.add(new HybaseDateConverter(type, new SimpleDateFormat("yyyy-MM"), true));
			convs.add(new HybaseDateConverter(type, new SimpleDateFormat("yyyyMM"), true));

			//Style 'yyyy'
			type = "yyyy";
			convs.add(new HybaseDateConverter(type, new SimpleDateFormat("yyyy"), true));
			
			//US Date
			type = "yyyyMMdd";
			convs.add(new HybaseDateConverter(type, new SimpleDateFormat("MM-dd-yyyy", Locale.US), false));
			convs.add(new HybaseDateConverter(type, new SimpleDateFormat("MMM-dd-yyyy", Locale.US), false));
			convs.add(new HybaseDateConverter(type, new SimpleDateFormat("MMMM-dd-yyyy", Locale.US), false));

			return convs;
		}
	};

	
	/**
	 * Formats as yyyyMMddHHmmss and reads the digits as a number: 2024-01-15 08:30:00 in the
	 * chosen zone gives 20240115083000.
	 */
	public static long timeToLong(long timestamp, boolean localtime){
		SimpleDateFormat[] fmt = TIME_FORMATS_LONG.get();
		return Long.parseLong(fmt[localtime?1:0].format(new Date(timestamp)));
	}
	
	/**
	 * Tries converters in order, skipping those whose length bounds exclude the input. For
	 * "2024-01-15" (10 characters), every converter with a minimum of 12 or 14 is skipped.
	 * "yyyy/MM/dd" and "yyyy.MM.dd" then fail on the separator, and "yyyy-MM-dd" matches. With
	 * fillMissing, type yyyyMMdd then sets 23:59:59. A ParseException only moves on to the next
	 * converter.
	 */
	public static Date stringToFillDate(String dateStr, boolean fillMissing) throws ParseException{
        List<HybaseDateConverter> converts = DATE_CONVERTS.get();
        for (HybaseDateConverter conv : converts){
            try{
                if (conv.maxLen>0 && (dateStr.length()>conv.maxLen || dateStr.length()<conv.minLen)){
                    continue;
                }
                Date d = conv.format.parse(dateStr);
                if (!fillMissing) return d;
                String dateType = conv.type;
                // Filling works in GMT+0, the zone the converters parse in, so end of day is
                // 23:59:59 UTC; milliseconds stay as parsed.
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
                cal.setLenient(false);
                cal.setTime(d);
                if (dateType.equalsIgnoreCase("yyyy")){
                    // A bare year becomes its last month, last day, 23:59:59. The month is set
                    // first, so the day maximum read next is December's.
                    cal.set(Calendar.MONTH, cal.getActualMaximum(Calendar.MONTH));
                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                    cal.set(Calendar.HOUR_OF_DAY, 23);
                    cal.set(Calendar.MINUTE, 59);
                    cal.set(Calendar.SECOND, 59);
                } else if (dateType.equalsIgnoreCase("yyyyMM")){
                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                    cal.set(Calendar.HOUR_OF_DAY, 23);
                    cal.set(Calendar.MINUTE, 59);
                    cal.set(Calendar.SECOND, 59);
                } else if (dateType.equalsIgnoreCase("yyyyMMdd")){
                    cal.set(Calendar.HOUR_OF_DAY, 23);
                    cal.set(Calendar.MINUTE, 59);
                    cal.set(Calendar.SECOND, 59);
                } else if (dateType.equalsIgnoreCase("yyyyMMddHHmm")){
                    cal.set(Calendar.SECOND, 59);
                }
                return cal.getTime();
            }catch (ParseException e){
            }
        }
        
        // With no pattern matching, a string longer than 10 characters is read as epoch
        // milliseconds truncated to whole seconds: "1700000000123" gives 1700000000000. A
        // non-numeric string here throws NumberFormatException, not ParseException.
        if (dateStr.length()>10){
        	long t = Long.parseLong(dateStr);
        	return new Date(t/1000*1000);
        }
        
        throw new ParseException("Parsing DateString["+dateStr+"] Error!", 0);
    }

	public static Date stringToDate(String date) throws ParseException {
		return stringToFillDate(date, false);
	}
	
	public static long stringToTime(String dateString) throws ParseException{
		return stringToDate(dateString).getTime();
	}
	
	public static String timeToString(long time){
		SimpleDateFormat[] formats = TIME_FORMATS.get();
		return formats[0].format(new Date(time));
	}
	
	public static String timeToString(long time, boolean localtime){
		SimpleDateFormat[] formats = TIME_FORMATS.get();
		return formats[localtime ? 1:0].format(new Date(time));
	}
	  
	public static String timeToString4Short(long time, boolean localtime){
		SimpleDateFormat[] formats = TIME_FORMATS_SHORT.get();
		return formats[localtime?1:0].format(new Date(time));
	}
	
	public static String timeToString4Long(long time, boolean localtime){
        SimpleDateFormat[] formats = TIME_FORMATS_LONG.get();
        return formats[localtime?1:0].format(new Date(time));
    }
	
	public static String dateToString(Date date){
		return timeToString(date.getTime());
	}
	public static String dateToString(Date date, boolean localtime){
		return timeToString(date.getTime(), localtime);
	}

    /**
     * Normalizes any accepted input to the first converter's pattern "yyyy/MM/dd HH:mm:ss" in
     * GMT+0.
     */
    public static String formatDateString(String date) throws ParseException{
    	Date d = stringToDate(date);
        List<HybaseDateConverter> converts = DATE_CONVERTS.get();
        return converts.get(0).format.format(d);
    }   

    public static String formatDateString(String date, String fmt) throws ParseException{
    	Date d = stringToDate(date);
        return formatDateString(d, fmt);
    }
    
    /**
     * Uses the JVM default zone, unlike timeToString(long), which formats in GMT+0.
     */
    public static String formatTimeMillis(long time){
        Date d = new Date(time);
        return dateToString(d, true);
    }

    public static String formatDateString(long time, String fmt) {
        Date d = new Date(time);
        return formatDateString(d, fmt);
    }

    /**
     * A pattern equal to a converter's pattern reuses that converter and so formats in GMT+0. Any
     * other pattern gets a new SimpleDateFormat in the JVM default zone.
     */
    public static String formatDateString(Date d, String fmt){
        List<HybaseDateConverter> converts = DATE_CONVERTS.get();
        for (HybaseDateConverter conv : converts){
            if (conv.format.toPattern().equals(fmt)){
                return conv.format.format(d);
            }
        }
        return new SimpleDateFormat(fmt).format(d);
    }

    /**
     * A null argument stands for the current time. The difference is rounded up to whole days: 36
     * hours gives 2, and -36 hours gives -1.
     */
    public static int getBetweenDays(String t1, String t2, DateFormat format) throws ParseException{
        Date d1 = t1 == null ? new Date(System.currentTimeMillis()) : format.parse(t1);
        Date d2 = t2 == null ? new Date(System.currentTimeMillis()) : format.parse(t2);
        return (int)Math.ceil((d2.getTime()-d1.getTime())/(24*3600*1000.0));
    }
}
