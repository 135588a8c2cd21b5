/*
 * Checks the school calendar against events seeded at fixed day offsets from today. It covers
 * which days carry a marker in the current and next month, that only marked days open the detail
 * screen, and that a month change made during a refresh still shows the month moved to.
 */
package com.brimenex.sysbs.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import com.brimenex.sysbs.R;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SchoolCalendarTest extends CalendarScreenTest {
	/** The seeded events' days, from the day the server started. */
	static final int[] EVENTS = { 0, 3, -5, 12, -20, 25, -35, 40 };

	/**
	 * Builds a map from day to marker colour for one month: 0 everywhere, then the has_trans2
	 * colour for each offset that falls in that month. For example, on the 30th of a 30-day month,
	 * offset 3 lands on the 3rd of the next month and counts only there.
	 */
	private static Map<Integer, Integer> expected(SchoolCalendarAvtivity a, YearMonth month) {
		Map<Integer, Integer> map = new HashMap<Integer, Integer>();
		for (int d = 1; d <= month.lengthOfMonth(); d++) {
			map.put(d, 0);
		}
		for (int offset : EVENTS) {
			LocalDate day = LocalDate.now().plusDays(offset);
			if (YearMonth.from(day).equals(month)) {
				map.put(day.getDayOfMonth(), colour(a, R.layout.has_trans2));
			}
		}
		return map;
	}

	@Test
	public void markersMonthMoveAndDetail() throws Exception {
		SchoolCalendarAvtivity calendar = openFromMore("校历", SchoolCalendarAvtivity.class);
		waitLoaded(calendar);
		Map<Integer, Integer> shown = markers(calendar);
		assertEquals(expected(calendar, YearMonth.now()), shown);

		// Finds the first day with no marker; tapping it must start nothing.
		int empty = 1;
		while (shown.get(empty) != 0) {
			empty++;
		}
		cells(calendar).get(empty).performClick();
		assertNull(startNext());

		// Offset 0 makes today always marked, so its cell opens the detail with today's event.
		cells(calendar).get(LocalDate.now().getDayOfMonth()).performClick();
		SchoolCalendarDetailAvtivity detail = (SchoolCalendarDetailAvtivity) startNext(SchoolCalendarDetailAvtivity.class);
		assertEquals(LocalDate.now().toString(), ((TextView) detail.findViewById(R.id.date)).getText().toString());
		assertEquals("升旗仪式", ((TextView) detail.findViewById(R.id.info)).getText().toString());

		calendar.findViewById(com.wt.calendar_card.R.id.top_next).performClick();
		waitLoaded(calendar);
		assertEquals(expected(calendar, YearMonth.now().plusMonths(1)), markers(calendar));
	}

	@Test
	public void nextMonthDuringARefreshShowsTheNextMonth() throws Exception {
		SchoolCalendarAvtivity calendar = start(SchoolCalendarAvtivity.class);
		waitLoaded(calendar);
		calendar.findViewById(R.id.top_refresh).performClick();
		// The pause lets the refresh request get under way before the month changes, so the
		// markers must come from the later request.
		Thread.sleep(300);
		calendar.findViewById(com.wt.calendar_card.R.id.top_next).performClick();
		waitLoaded(calendar);
		assertEquals(expected(calendar, YearMonth.now().plusMonths(1)), markers(calendar));
	}
}
