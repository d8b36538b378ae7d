/*
 * Checks static helpers the screens rely on: Conver's week, month and year ranges, its date
 * parsing and hex formatting, M's hex-string parser, and Net's reply when no server answers.
 * Conver's range calls write the shared fields STIME and ETIME, which range() reads back. Each
 * assertion therefore depends on the call made just before it.
 */
package com.zalnolio.mine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.quadano.zk.Conver;
import com.quadano.zk.Net;
import com.zalnolio.AppTestBase;
import com.zalnolio.base.M;

import org.junit.Test;

/** The rules the screens rest on: date ranges, hex conversion, Net's failure path. */
public class HelperRulesTest extends AppTestBase {

	static String range() {
		return Conver.STIME + "/" + Conver.ETIME;
	}

	@Test
	public void dateRangesAndConversions() {
		// A Monday, a Wednesday and a Sunday of one week all give the same Monday-to-Sunday range,
		// so weeks start on Monday.
		for (String day : new String[]{"2024-05-13", "2024-05-15", "2024-05-19"}) { // Monday, Wednesday, Sunday
			Conver.convertWeekByDate(Conver.ConverToDate(day));
			assertEquals(day, "2024-05-13/2024-05-19", range());
		}
		Conver.convertWeekByDate(Conver.ConverToDate("2024-12-31")); // a week across the new year
		assertEquals("2024-12-30/2025-01-05", range());
		Conver.convertMonthByDate(Conver.ConverToDate("2024-02-10"));
		// A leap-year February ends on the 29th.
		assertEquals("2024-02-01/2024-02-29", range());
		Conver.getYearFirst(Conver.ConverToDate("2024-07-04"));
		assertEquals("2024-01-01/2024-12-31", range());
		// The time and trailing space are dropped; only the day is kept.
		assertEquals("2024-05-15", Conver.ConverToString(Conver.ConverToDate("2024-05-15 16:00:00 ")));
		// The patterned parse equals midnight plus 8 h 30 min, that is 510 min × 60000 ms.
		assertEquals(Conver.ConverToDate("2024-05-15 08:30:00", "yyyy-MM-dd HH:mm:ss").getTime(),
				Conver.ConverToDate("2024-05-15").getTime() + (8 * 60 + 30) * 60000L);
		// Unparsable text gives null rather than an exception.
		assertNull(Conver.ConverToDate("not a date"));
	}

	@Test
	public void hexConversions() {
		assertEquals("4c", Conver.intToHex(0x4c));
		// Output is lowercase and padded to two digits.
		assertEquals("05", Conver.intToHex(5));
		assertEquals("ff", Conver.intToHex(255));
		// Parsing ignores case and takes two characters per byte; "FF" becomes the byte -1.
		assertArrayEquals(new byte[]{0x4c, 0x0a, (byte) 0xff, 0}, new M().getHexBytes("4C0aFF00"));
	}

	@Test
	public void netHandsEmptyTextWhenServerIsUnreachable() throws Exception {
		// Points Net at a port where nothing listens, so the request fails.
		System.setProperty("sfd.server", "http://127.0.0.1:1");
		final String[] got = new String[2];
		new Net(launch(Activity.class), (url, text, sign) -> { got[0] = text; got[1] = url + "#" + sign; })
				.Post("action=dogetview&data={}", 7);
		waitFor(() -> got[0] != null);
		// On failure the listener still gets the path and the sign passed to Post, with empty
		// text.
		assertEquals("", got[0]);
		assertEquals("/ser/api/$data.html#7", got[1]);
	}
}
