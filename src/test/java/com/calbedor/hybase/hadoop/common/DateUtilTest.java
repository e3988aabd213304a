/*
 * Tests DateUtil parsing of many layouts, local and GMT formatting, and day counting; parsed
 * results are compared in dateToString's slash layout.
 */
package com.calbedor.hybase.hadoop.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class DateUtilTest {

	private static String parsed(String text, boolean fill) throws ParseException {
		// With fill set, a partial date moves to the last second of the period it names; without
		// it, the missing time parts are zero.
		return DateUtil.dateToString(DateUtil.stringToFillDate(text, fill));
	}

	@Test
	public void parsesManyStyles() throws Exception {
		assertEquals("2024/05/06 07:08:09", parsed("2024/05/06 07:08:09", false));
		assertEquals("2024/05/06 00:00:00", parsed("05-06-2024", false));
		assertEquals("2024/03/05 00:00:00", parsed("Mar-05-2024", false));
		assertEquals("2023/12/31 23:59:59", parsed("2023", true));
		// A year and month fill to the month's last day, here the leap day.
		assertEquals("2024/02/29 23:59:59", parsed("2024-02", true));
		assertEquals("2024/05/06 23:59:59", parsed("20240506", true));
		// stringToTime drops the milliseconds: 1600000000123 becomes 1600000000000.
		assertEquals(1600000000000L, DateUtil.stringToTime("1600000000123"));
		assertEquals("2024/05/06 00:00:00", DateUtil.formatDateString("2024.05.06"));
		for (String bad : new String[] { "2024/13/01", "12345" }) {
			try {
				DateUtil.stringToDate(bad);
				fail(bad);
			} catch (ParseException e) {
			}
		}
	}

	@Test
	public void formatsLocalAndGmt() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		final AtomicReference<String> result = new AtomicReference<String>();
		// The default zone changes only inside the try and is restored in finally, so later tests
		// keep the JVM's zone.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
		try {
			// the formats take the default zone when a thread first uses them
			Thread t = new Thread(() -> result.set(DateUtil.timeToString(0, true) + "|" + DateUtil.timeToString(0, false)
					+ "|" + DateUtil.timeToString4Long(0, true) + "|" + DateUtil.timeToLong(0, false) + "|" + DateUtil.timeToString4Short(0, false)));
			t.start();
			t.join();
		} finally {
			TimeZone.setDefault(zone);
		}
		// With epoch zero in GMT+8, true gives eight o'clock local time and false gives midnight
		// GMT; the Long variants drop the separators and the Short one drops the time.
		assertEquals("1970/01/01 08:00:00|1970/01/01 00:00:00|19700101080000|19700101000000|1970/01/01", result.get());
	}

	@Test
	public void countsDaysRoundingUp() throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		// The count is the ceiling of the difference in days: 1.5 gives 2 and -1.5 gives -1.
		assertEquals(2, DateUtil.getBetweenDays("2024/01/01 00:00", "2024/01/02 12:00", format));
		assertEquals(-1, DateUtil.getBetweenDays("2024/01/02 12:00", "2024/01/01 00:00", format));
	}
}
