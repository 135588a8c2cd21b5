/*
 * Exercises the filter screen of several query modules through the QueryActivity that opens it.
 * Each test opens a module, waits for its unfiltered rows, edits rows of the filter screen, and
 * saves. It then waits for the query list to show the narrowed titles. The query field is set by
 * open or start before filter() is called, because the filter button is tapped on that activity.
 * Filter rows are addressed by index in the filter's item layout, and each row kind is read from
 * its own text view: edit, selected or time.
 */
package com.brimenex.sysbs.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brimenex.sysbs.R;
import com.brimenex.sysbs.group.Group;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class FilterTest extends QueryBase {
	/**
	 * Holds the activity under test, shared by the helpers; each test assigns it first.
	 */
	private QueryActivity query;

	/** Taps the query's filter button and starts the FilterActivity it asks for. */
	private FilterActivity filter() throws Exception {
		query.findViewById(R.id.top_filter).performClick();
		return (FilterActivity) startNext(FilterActivity.class);
	}

	private static View row(FilterActivity filter, int index) {
		// Row indexes follow the order of the module's filter fields, for example row 0 is the
		// name field of module 8100005.
		return ((ViewGroup) filter.findViewById(R.id.filter_items_Layout)).getChildAt(index);
	}

	private static String text(FilterActivity filter, int index, int id) {
		return ((TextView) row(filter, index).findViewById(id)).getText().toString();
	}

	/** Taps the row, then the option of the single-choice dialog it opens. */
	private static void choose(FilterActivity filter, int index, String option) {
		row(filter, index).performClick();
		ShadowAlertDialog shadow = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The option is located by its visible label among the dialog's items, so tests do not
		// depend on item order.
		shadow.clickOnItem(Arrays.asList(shadow.getItems()).indexOf(option));
	}

	private void save(FilterActivity filter) {
		filter.findViewById(R.id.top_save).performClick();
		// Saving must close the filter screen. The query list then reloads with the new values.
		assertTrue(filter.isFinishing());
	}

	@Test
	public void editFilterNarrowsByTheTypedText() throws Exception {
		query = open("8100005");
		waitTitles(list(query), "张伟 个人档案", "李娜 个人档案", "王芳 个人档案", "刘洋 个人档案", "陈静 个人档案");
		FilterActivity filter = filter();
		// Recreated as on rotation, the screen still has its rows and saves into the query.
		filter = (FilterActivity) recreateNewest();
		assertEquals("档案名称", text(filter, 0, R.id.name_text));
		((TextView) row(filter, 0).findViewById(R.id.edit_text)).setText("李娜");
		save(filter);
		waitTitles(list(query), "李娜 个人档案");
	}

	@Test
	public void selectFilterSavesTheChosenOptionAndBackKeepsTheOldOne() throws Exception {
		query = open("200019");
		ListView list = list(query);
		waitTitles(list, "校级优秀教师", "区级骨干教师", "市级学科带头人");
		FilterActivity filter = filter();
		assertEquals("级别:", text(filter, 0, R.id.name_text));
		// The choice appears in the row's selected text right away, before saving.
		choose(filter, 0, "区级");
		assertEquals("区级", text(filter, 0, R.id.selected_text));
		save(filter);
		waitTitles(list, "区级骨干教师");

		filter = filter();
		assertEquals("区级", text(filter, 0, R.id.selected_text));
		choose(filter, 0, "市级");
		// Back closes the screen without saving, so 市级 is dropped and the next opening still shows
		// the saved 区级.
		filter.findViewById(R.id.top_back).performClick();
		assertTrue(filter.isFinishing());
		filter = filter();
		assertEquals("区级", text(filter, 0, R.id.selected_text));
		save(filter);
		waitTitles(list, "区级骨干教师");
	}

	@Test
	public void resetRestoresTheDefaultValues() throws Exception {
		query = open("200012");
		ListView list = list(query);
		waitTitles(list, "星期一 第1节 语文 高一(1)班", "星期二 第3节 语文 高一(2)班", "星期四 第2节 语文 高一(1)班");
		FilterActivity filter = filter();
		// The edit row starts with a default of 第一学期, and the one that reset later restores.
		assertEquals("第一学期", text(filter, 0, R.id.edit_text));
		((TextView) row(filter, 0).findViewById(R.id.edit_text)).setText("第二学期");
		choose(filter, 1, "星期二");
		save(filter);
		waitTitles(list, "星期二 第1节 语文 高一(1)班");

		filter = filter();
		filter.findViewById(R.id.top_reset).performClick();
		assertEquals("第一学期", text(filter, 0, R.id.edit_text));
		// The single-choice row has no default, so reset clears it to an empty string.
		assertEquals("", text(filter, 1, R.id.selected_text));
		save(filter);
		waitTitles(list, "星期一 第1节 语文 高一(1)班", "星期二 第3节 语文 高一(2)班", "星期四 第2节 语文 高一(1)班");
	}

	@Test
	public void dateFilterPicksTheDayInTheDatePicker() throws Exception {
		query = open("200021");
		waitTitles(list(query), "校园东侧植树 樟树10株", "操场西侧植树 银杏5株");
		FilterActivity filter = filter();
		// The date row defaults to today's date, in the same ISO form as the server's seed dates.
		assertEquals(day(0), text(filter, 0, R.id.time_text));
		row(filter, 0).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		LocalDate d = LocalDate.now().minusDays(7);
		// DatePickerDialog counts months from zero, while LocalDate counts from one, hence the
		// minus one.
		dialog.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the posted date callback so the row text is updated before it is read.
		idle();
		assertEquals(day(-7), text(filter, 0, R.id.time_text));
		save(filter);
		waitTitles(list(query), "植树节义务植树");
	}

	@Test
	public void groupFilterLoadsTheUsersGroupsAndNarrowsToTheirMembers() throws Exception {
		query = open("8100007");
		waitTitles(list(query), "高一(1)班 语文", "高一(3)班 数学", "高二(1)班 英语", "高二(2)班 物理", "高一(2)班 语文");
		FilterActivity filter = filter();
		// No groups loaded yet: the first tap asks for them.
		row(filter, 1).performClick();
		waitForToast(R.string.no_group_data);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Group.groupArray is static and stays null until the groups have loaded. Polling
				// it shows when the load from the first tap has finished.
				return Group.groupArray != null;
			}
		});
		choose(filter, 1, "班主任");
		// The dialog lists this user's two groups in the order the server returns them.
		assertEquals(Arrays.asList("语文组", "班主任"), Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
		assertEquals("班主任", text(filter, 1, R.id.selected_text));
		save(filter);
		// Only rows whose teacher belongs to 班主任 remain.
		waitTitles(list(query), "高一(3)班 数学", "高二(1)班 英语");
	}

	@Test
	public void groupFilterOfAUserWithoutGroupsToastsNoGroup() throws Exception {
		signIn("2", "李娜", "lina");
		// User 2 owns no groups. The activity is started without open, which would sign in as 张伟.
		query = start(QueryActivity.class, intent("8100007"));
		FilterActivity filter = filter();
		row(filter, 1).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Group.groupArray != null;
			}
		});
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// With groups loaded but empty, a second tap only toasts no_group. The check that the
		// latest dialog is unchanged proves that no chooser opened.
		row(filter, 1).performClick();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_group), latestToast());
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
	}
}
