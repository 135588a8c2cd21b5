/*
 * Tests the signed-in user's work log. The month view shows markers: on for a logged day, off for
 * a weekday without a log, and rest at weekends. The tests cover month changes, including one
 * during a refresh, writing a new day's log, editing an existing one, and the error paths with the
 * server stopped. openMonth signs in and waits for the month's request, openDay taps a cell and
 * waits for its detail, and save returns the answer dialog's text. The month screen stays open
 * throughout, so after a save the test waits for it to reload.
 */
package com.brimenex.sysbs.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.brimenex.sysbs.R;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class WorkLogTest extends CalendarScreenTest {
	/** 张伟's seeded logs, in days from the day the server started. */
	static final int[] LOGS = { 0, -1, -2, -4, -7, -9, -14, -21, -28, -35, -40 };
	/**
	 * Detail text fields in the order address, morning, afternoon, remark; fields() and the typed
	 * lists follow this order.
	 */
	static final int[] FIELDS = { R.id.addr_text, R.id.am_text, R.id.pm_text, R.id.remark_text };

	private WorkLogActivity openMonth() throws Exception {
		signIn("1", "张伟", "zhangwei");
		WorkLogActivity month = start(WorkLogActivity.class);
		waitLoaded(month);
		return month;
	}

	/** on where a log exists, off on a work day without one, rest otherwise. */
	private Map<Integer, Integer> expected(WorkLogActivity a, YearMonth month) {
		Map<Integer, Integer> map = new HashMap<Integer, Integer>();
		for (int d = 1; d <= month.lengthOfMonth(); d++) {
			// A Saturday or Sunday gets the rest colour and Monday to Friday get off. The log
			// offsets then overwrite their days with on, so a logged Saturday shows on.
			DayOfWeek w = month.atDay(d).getDayOfWeek();
			boolean work = w != DayOfWeek.SATURDAY && w != DayOfWeek.SUNDAY;
			map.put(d, colour(a, work ? R.layout.work_log_off : R.layout.work_log_rest));
		}
		for (int offset : LOGS) {
			LocalDate day = LocalDate.now().plusDays(offset);
			if (YearMonth.from(day).equals(month)) {
				map.put(day.getDayOfMonth(), colour(a, R.layout.work_log_on));
			}
		}
		return map;
	}

	private WorkLogDetailActivity openDay(WorkLogActivity month, int day) throws Exception {
		cells(month).get(day).performClick();
		WorkLogDetailActivity detail = (WorkLogDetailActivity) startNext(WorkLogDetailActivity.class);
		waitLoaded(detail);
		// The detail's date must be the tapped day of the current month, so openDay only fits
		// while the current month is shown.
		assertEquals(YearMonth.now().atDay(day).toString(), text(detail, R.id.date_text));
		return detail;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static List<String> fields(WorkLogDetailActivity detail) {
		String[] texts = new String[FIELDS.length];
		for (int i = 0; i < FIELDS.length; i++) {
			texts[i] = text(detail, FIELDS[i]);
		}
		return Arrays.asList(texts);
	}

	/** Taps save, waits for the answer's dialog, taps its OK; returns the dialog's message. */
	private String save(WorkLogDetailActivity detail) throws Exception {
		// The latest dialog is kept so that the wait below ends only when a new dialog appears,
		// not on one left by an earlier save.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		detail.findViewById(R.id.top_save).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != before;
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		// Tapping OK dismisses the dialog; idle lets whatever the button triggers run before the
		// method returns.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return message;
	}

	@Test
	public void monthMarkersAndNextMonth() throws Exception {
		WorkLogActivity month = openMonth();
		assertEquals(expected(month, YearMonth.now()), markers(month));

		month.findViewById(com.wt.calendar_card.R.id.top_next).performClick();
		waitLoaded(month);
		assertEquals(expected(month, YearMonth.now().plusMonths(1)), markers(month));
	}

	@Test
	public void nextMonthDuringARefreshShowsTheNextMonth() throws Exception {
		WorkLogActivity month = openMonth();
		month.findViewById(R.id.top_refresh).performClick();
		Thread.sleep(300);
		month.findViewById(com.wt.calendar_card.R.id.top_next).performClick();
		waitLoaded(month);
		assertEquals(expected(month, YearMonth.now().plusMonths(1)), markers(month));
	}

	@Test
	public void newDayLogWrittenAndReadBack() throws Exception {
		WorkLogActivity month = openMonth();
		// Walks up from day 1 to the first day that the expected map does not mark as on, so the
		// detail starts without a log.
		int on = colour(month, R.layout.work_log_on), day = 1;
		while (expected(month, YearMonth.now()).get(day) == on) {
			day++;
		}
		WorkLogDetailActivity detail = openDay(month, day);
		// A day without a log opens with all four fields empty.
		assertEquals(Arrays.asList("", "", "", ""), fields(detail));
		List<String> typed = Arrays.asList("实验室", "准备实验器材", "指导学生实验", "器材已归还");
		for (int i = 0; i < FIELDS.length; i++) {
			((TextView) detail.findViewById(FIELDS[i])).setText(typed.get(i));
		}
		assertEquals(detail.getString(R.string.work_log_commit_successed), save(detail));
		assertTrue(detail.isFinishing());
		// After a successful save the month reloads, and the new day then carries the on marker.
		waitLoaded(month);
		assertEquals(on, (int) markers(month).get(day));

		WorkLogDetailActivity again = openDay(month, day);
		// The reopened detail is started with the saved log's id instead of "0".
		assertFalse("0".equals(again.getIntent().getStringExtra("id")));
		assertEquals(typed, fields(again));
	}

	@Test
	public void existingLogEdited() throws Exception {
		WorkLogActivity month = openMonth();
		int today = LocalDate.now().getDayOfMonth();
		WorkLogDetailActivity detail = openDay(month, today);
		assertEquals(Arrays.asList("办公室", "批改作业", "教研组会议", ""), fields(detail));
		((TextView) detail.findViewById(R.id.am_text)).setText("批改作业，出测验卷");
		assertEquals(detail.getString(R.string.work_log_commit_successed), save(detail));
		assertTrue(detail.isFinishing());
		waitLoaded(month);

		WorkLogDetailActivity again = openDay(month, today);
		// Today's seeded log has id 1, and the edit keeps it while changing only the morning
		// field.
		assertEquals("1", again.getIntent().getStringExtra("id"));
		assertEquals(Arrays.asList("办公室", "批改作业，出测验卷", "教研组会议", ""), fields(again));
	}

	@Test
	public void failuresWithServerDown() throws Exception {
		WorkLogActivity month = openMonth();
		server.stop();
		WorkLogDetailActivity detail = openDay(month, LocalDate.now().getDayOfMonth());
		// Loading the detail fails with a toast, and saving then fails with its own dialog text.
		waitForToast(R.string.work_log_failed);
		assertEquals(detail.getString(R.string.work_log_commit_failed), save(detail));
		assertFalse(detail.isFinishing());
		// The screen stays open with save enabled again, so the user can retry.
		assertTrue(detail.findViewById(R.id.top_save).isEnabled());

		// Clearing the recorded toasts keeps the next wait from matching the toast above.
		ShadowToast.reset();
		month.findViewById(R.id.top_refresh).performClick();
		waitForToast(R.string.work_log_failed);

		// The school calendar screen shows its own failure toast when its request fails too.
		start(SchoolCalendarAvtivity.class);
		waitForToast(R.string.school_calendar_failed);
	}
}
