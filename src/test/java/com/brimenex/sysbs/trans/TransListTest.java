/*
 * Tests the home page's to-do lists for the signed-in user against a seed with to-dos on fixed day
 * offsets. It covers today's list with times and contents, the calendar card that marks seeded
 * days and lists a tapped day, and completing and answering a to-do. It also covers the published
 * and info tabs, and the week and other-member lists opened from the more menu. Rows are read as
 * flat text lists, so a row's parts are found by their index from its title. Actions that reach
 * the server are followed by a wait for the list or the loading overlay before any assertion.
 */
package com.brimenex.sysbs.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.brimenex.sysbs.R;
import com.brimenex.sysbs.tabs.MainTabActivity;
import com.wt.calendarcard.CalendarCard;
import com.wt.calendarcard.CardGridItem;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class TransListTest extends TransBase {
	/** Days (from today) on which 张伟 has a to-do in the seed. */
	private static final int[] SEED_DAYS = { -15, -10, -3, -2, -1, 0, 1, 2, 3, 5, 6, 7 };

	/**
	 * Formats today plus the offset in days as two-digit year, month and day joined by dashes, the
	 * form the list shows before the time.
	 */
	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return String.format("%1$ty-%1$tm-%1$td", c);
	}

	/**
	 * Resource id of the action icon's background, in a row built fresh by the adapter.
	 */
	private static int icon(ListView list, String title) {
		return shadowOf(row(list, title).findViewById(R.id.image_do).getBackground()).getCreatedFromResId();
	}

	/**
	 * Waits on the screen's root_rlayout loading overlay through the ViewGroup overload.
	 */
	private void waitLoaded(Activity a) throws Exception {
		waitLoaded((ViewGroup) a.findViewById(R.id.root_rlayout));
	}

	@Test
	public void todaysListShowsTheOpenToDosWithTheirTimes() throws Exception {
		List<String> rows = rows(list(openTrans()));
		// In the flat row text, a to-do's date and time sit two entries before its title and its
		// content one entry after.
		assertEquals(day(0) + " 08:00", rows.get(rows.indexOf("期中考试监考安排") - 2));
		assertEquals("请按时到考场监考", rows.get(rows.indexOf("期中考试监考安排") + 1));
		// Open to-dos from earlier days stay listed, ordered by their date before this one.
		assertTrue(rows.indexOf(day(-2) + " 08:00") < rows.indexOf("提交教学计划"));
		assertTrue(rows.contains("教研组会议"));
		assertFalse(rows.contains("上交课件"));
		assertFalse(rows.contains("教务会议纪要"));
	}

	/** Each day of the shown month carries the marker exactly when the seed has a to-do then. */
	private static void assertMarks(CalendarCard card) {
		// Offsets are measured from now and rounded to whole days, so a difference of 0.96 days
		// counts as offset 1.
		long today = Calendar.getInstance().getTimeInMillis();
		ViewGroup grid = (ViewGroup) card.findViewById(com.wt.calendar_card.R.id.cardGrid);
		// Each grid row holds seven cells, so i / 7 picks the row and i % 7 the column.
		for (int i = 0; i < grid.getChildCount() * 7; i++) {
			ViewGroup cell = (ViewGroup) ((ViewGroup) grid.getChildAt(i / 7)).getChildAt(i % 7);
			Calendar date = ((CardGridItem) cell.getTag()).getDate();
			if (date != null) {
				int offset = (int) Math.round((date.getTimeInMillis() - today) / 86400000.0);
				// SEED_DAYS is sorted ascending, as binarySearch needs; a cell with more than one
				// child carries the marker.
				assertEquals("day " + offset, Arrays.binarySearch(SEED_DAYS, offset) >= 0, cell.getChildCount() > 1);
			}
		}
	}

	@Test
	public void calendarMarksDaysAndADayTapListsThatDay() throws Exception {
		MainTabActivity home = openTrans();
		home.findViewById(R.id.top_calendar).performClick();
		CalendarCard card = (CalendarCard) home.findViewById(R.id.calendar_card);
		assertEquals(View.VISIBLE, card.getVisibility());
		assertMarks(card);
		card.findViewById(com.wt.calendar_card.R.id.top_next).performClick();
		waitLoaded(home);
		assertMarks(card);

		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// After the move to the next month, the card shows tomorrow's month only if today is the
		// month's last day; otherwise the test steps back.
		if (tomorrow.get(Calendar.MONTH) != card.getDateDisplay().get(Calendar.MONTH)) {
			card.findViewById(com.wt.calendar_card.R.id.top_prev).performClick();
			waitLoaded(home);
		}
		ViewGroup grid = (ViewGroup) card.findViewById(com.wt.calendar_card.R.id.cardGrid);
		// The index counts the displayed date's weekday, with Sunday as 0, as leading cells before
		// day 1. For example, with that weekday a Wednesday (4) and tomorrow the 10th, 3 + 9 = 12
		// gives row 1, column 5.
		int first = card.getDateDisplay().get(Calendar.DAY_OF_WEEK) - 1 + tomorrow.get(Calendar.DAY_OF_MONTH) - 1;
		((ViewGroup) grid.getChildAt(first / 7)).getChildAt(first % 7).performClick();
		waitLoaded(home);
		List<String> rows = rows(list(home));
		// Tomorrow's list holds that day's to-dos and leaves out today's exam entry.
		assertTrue(rows.toString(), rows.contains("语文组教学计划") && rows.contains("提交教学计划"));
		assertFalse(rows.contains("期中考试监考安排"));
	}

	@Test
	public void completingRemovesTheRowAndAFailureToasts() throws Exception {
		final MainTabActivity home = openTrans();
		assertEquals(R.drawable.trans_unselect, icon(list(home), "期中考试监考安排"));
		row(list(home), "期中考试监考安排").findViewById(R.id.image_do).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !rows(list(home)).contains("期中考试监考安排");
			}
		});
		// Waiting for the overlay as well makes sure the reload has finished before checking that
		// the row is still gone.
		waitLoaded(home);
		assertFalse(rows(list(home)).contains("期中考试监考安排"));

		// With the server stopped, completing fails, a toast appears and the row stays.
		server.stop();
		row(list(home), "提交教学计划").findViewById(R.id.image_do).performClick();
		waitForToast(R.string.do_trans_failed);
		assertTrue(rows(list(home)).contains("提交教学计划"));
	}

	@Test
	public void answeringAQuestionSendsTheChosenOption() throws Exception {
		final MainTabActivity home = openTrans();
		assertEquals(R.drawable.trans_question, icon(list(home), "教研组会议"));
		row(list(home), "教研组会议").findViewById(R.id.image_do).performClick();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The answer options are dialog items; item 1 is picked and sent.
		assertEquals("请假", dialog.getItems()[1].toString());
		dialog.clickOnItem(1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// After answering, the row stays but its icon changes from the question icon to
				// the plain unselected one.
				return rows(list(home)).contains("教研组会议") && icon(list(home), "教研组会议") == R.drawable.trans_unselect;
			}
		});
	}

	@Test
	public void myPublishedGroupsEachMemberWithTheReply() throws Exception {
		MainTabActivity home = openTrans();
		((RadioGroup) home.findViewById(R.id.trans_tab)).getChildAt(1).performClick();
		idle();
		// The published tab's list is the second trans_list_view inside the to-do pager.
		ListView pub = TransBase.<ListView>all(home.findViewById(R.id.trans_view_pager), R.id.trans_list_view).get(1);
		waitForRow(pub, "校运会筹备");
		List<String> rows = rows(pub);
		int plan = rows.indexOf("提交教学计划");
		// The four rows after the title alternate between member and reply text, with "[null]"
		// shown as the reply for both listed members.
		assertEquals(Arrays.asList("张伟", "[null]", "刘洋", "[null]"), rows.subList(plan + 1, plan + 5));
		// A member's reply follows that member's name.
		assertEquals("同意", rows.get(rows.indexOf("李娜") + 1));
		assertTrue(rows.contains("数学组教学计划"));
		assertFalse(rows.contains("期中考试监考安排"));
	}

	@Test
	public void myInfoListsTheGroupsAndLines() throws Exception {
		MainTabActivity home = openTrans();
		((RadioGroup) home.findViewById(R.id.trans_tab)).getChildAt(2).performClick();
		idle();
		ListView info = (ListView) home.findViewById(R.id.info_list_view);
		waitForRow(info, "今日待办（3项）");
		List<String> rows = rows(info);
		// The line under the header joins the time range and the title.
		assertEquals("08:00-10:00 期中考试监考安排", rows.get(rows.indexOf("今日待办（3项）") + 1));
		assertTrue(rows.contains("我发起的待办（5项）"));
	}

	@Test
	public void weekListAndAnotherMembersListWithPrivateRowsMasked() throws Exception {
		MainTabActivity home = openTrans();
		home.findViewById(R.id.top_more).performClick();
		// Menu item 0 opens the week list in its own TransListActivity.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Activity week = startNext(TransListActivity.class);
		assertEquals(week.getString(R.string.week_trans), text(week, R.id.top_title));
		waitForRow(list(week), "期中考试监考安排");
		// Rows outside the week are left out.
		assertFalse(rows(list(week)).contains("家长会"));

		home.findViewById(R.id.top_more).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		// Menu item 3 opens the member picker, and the chosen member's list follows.
		pickSecondDepartmentMember(502);
		Activity other = startNext(TransListActivity.class);
		assertEquals(week.getString(R.string.other_trans), text(other, R.id.top_title));
		waitForRow(list(other), "校运会筹备");
		assertFalse(rows(list(other)).contains("教务会议纪要"));
		// The masked row starts nothing when tapped, while an ordinary row starts the detail with
		// the other member's id in otherMemberID.
		clickRow(list(other), "XXXXXXXXXX");
		assertNull(next());
		clickRow(list(other), "期中考试监考安排");
		assertEquals("3", next().getStringExtra("otherMemberID"));
	}
}
