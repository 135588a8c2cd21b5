/*
 * Robolectric tests of the to-do screens, where TransNewActivity serves both as the new to-do form
 * and as the detail view. One test fills the form and sets type, alert, parent, members and begin
 * time through picker screens and a time dialog. It then saves and reads the to-do back from the
 * home list, its detail and its parent's sub-item list. Other tests check the save refusals, a
 * back press during saving, a parent's sub-item list, and pickers and screens recreated by a
 * rotation. The helpers inherited from TransBase drive the screens and do the waiting.
 */
package com.brimenex.sysbs.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;

import com.brimenex.sysbs.R;
import com.brimenex.sysbs.tabs.MainTabActivity;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class TransNewTest extends TransBase {
	@Test
	public void createsAToDoWithTypeReminderParentAndMembersAndShowsItBack() throws Exception {
		MainTabActivity home = openTrans();
		home.findViewById(R.id.top_add).performClick();
		Activity a = startNext(TransNewActivity.class);
		type(a, R.id.title_edt, "年级组长会");
		type(a, R.id.trans_describe_edt, "讨论期末安排");
		type(a, R.id.trans_tag_edt, "会议");
		// The question is typed with a full-width comma, but the detail shows "同意,不同意" with an
		// ASCII comma, so what is saved and shown back uses the ASCII separator.
		type(a, R.id.question_edt, "同意，不同意");
		// A single click turns the public switch on, and the detail later asserts that it is
		// checked.
		a.findViewById(R.id.is_public_switch).performClick();

		a.findViewById(R.id.trans_type).performClick();
		Activity types = startNext(TransTypeActivity.class);
		pick((ListView) types.findViewById(R.id.type_list_view), "会议");
		// After a pick the type picker is finishing, and the chosen name is already on the form.
		assertTrue(types.isFinishing());
		assertEquals("会议", text(a, R.id.trans_type_text));
		a.findViewById(R.id.trans_alert).performClick();
		pick((ListView) startNext(TransAlertActivity.class).findViewById(R.id.alert_list_view), "提前5分钟");
		assertEquals("提前5分钟", text(a, R.id.trans_alert_text));
		a.findViewById(R.id.trans_parent).performClick();
		pick((ListView) startNext(TransSelectParentActivity.class).findViewById(R.id.parent_list_view), "提交教学计划");
		assertEquals("提交教学计划", text(a, R.id.trans_parent_text));

		// 张伟 comes preselected; 刘洋 (second department, row id 503) is added
		a.findViewById(R.id.trans_member).performClick();
		pickSecondDepartmentMember(503);
		// The form's member text ends with a comma after every name. The detail shows the same
		// names as "张伟,刘洋", with no trailing comma.
		assertEquals("张伟,刘洋,", text(a, R.id.trans_member_text));

		a.findViewById(R.id.trans_begin_time).performClick();
		// The begin-time row opens a TimePickerDialog, and it is the newest dialog at this point.
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(9, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Hour 9 and minute 30 come out zero-padded as "09:30".
		assertEquals("09:30", text(a, R.id.trans_begin_time_text));

		a.findViewById(R.id.top_save).performClick();
		// TimePickerDialog is itself an AlertDialog subclass, so without the exclusion the earlier
		// time dialog would satisfy the wait before the save result is shown.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d instanceof AlertDialog && !(d instanceof TimePickerDialog);
			}
		});
		AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.add_trans_successed), shadowOf(done).getMessage().toString());
		// The negative button of the success dialog closes the form, as the finishing check below
		// shows.
		done.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(a.isFinishing());

		// read back: the reloaded list's row opens the detail
		loadMore(list(home));
		waitForRow(list(home), "年级组长会");
		clickRow(list(home), "年级组长会");
		// Opening a row reuses TransNewActivity, here titled as a detail screen and with the title
		// field disabled.
		Activity detail = startNext(TransNewActivity.class);
		assertEquals(a.getString(R.string.trans_detail), text(detail, R.id.top_title));
		assertEquals("讨论期末安排", text(detail, R.id.trans_describe_edt));
		assertEquals("会议", text(detail, R.id.trans_tag_edt));
		assertEquals("同意,不同意", text(detail, R.id.question_edt));
		assertEquals("会议", text(detail, R.id.trans_type_text));
		assertEquals("提前5分钟", text(detail, R.id.trans_alert_text));
		assertEquals("张伟,刘洋", text(detail, R.id.trans_member_text));
		assertEquals("09:30", text(detail, R.id.trans_begin_time_text));
		assertTrue(((Switch) detail.findViewById(R.id.is_public_switch)).isChecked());
		assertFalse(detail.findViewById(R.id.title_edt).isEnabled());

		// and it is listed under the chosen parent
		clickRow(list(home), "提交教学计划");
		startNext(TransNewActivity.class).findViewById(R.id.trans_parent).performClick();
		ListView subs = (ListView) startNext(SubTransActivity.class).findViewById(R.id.trans_list_view);
		waitForRow(subs, "年级组长会");
	}

	@Test
	public void refusesAMissingTitleAndAQuestionWithoutAComma() throws Exception {
		signIn("1", "张伟", "zhangwei");
		Activity a = start(TransNewActivity.class);
		a.findViewById(R.id.top_save).performClick();
		waitForToast(R.string.trans_title_null);
		type(a, R.id.title_edt, "年级组长会");
		type(a, R.id.trans_describe_edt, "讨论期末安排");
		type(a, R.id.question_edt, "参加");
		a.findViewById(R.id.top_save).performClick();
		// The comma refusal's toast is read at once with no wait. idle() then lets pending work
		// run before the no-dialog check.
		assertEquals(a.getString(R.string.trans_question_no_span), latestToast());
		idle();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void backWhileSavingClosesWithoutADialog() throws Exception {
		signIn("1", "张伟", "zhangwei");
		Activity a = start(TransNewActivity.class);
		type(a, R.id.title_edt, "年级组长会");
		type(a, R.id.trans_describe_edt, "讨论期末安排");
		a.findViewById(R.id.top_save).performClick();
		a.onBackPressed();
		waitLoaded((ViewGroup) a.findViewById(R.id.root_rlayout));
		assertTrue(a.isFinishing());
		assertNull(ShadowDialog.getLatestDialog());
		waitForRow(list(openTrans()), "年级组长会");
	}

	@Test
	public void detailOfAParentListsItsSubItems() throws Exception {
		MainTabActivity home = openTrans();
		clickRow(list(home), "提交教学计划");
		Activity detail = startNext(TransNewActivity.class);
		// A parent's detail shows the query_sub_trans label in its parent row instead of a parent
		// name.
		assertEquals(detail.getString(R.string.query_sub_trans), text(detail, R.id.trans_parent_name_text));
		detail.findViewById(R.id.trans_parent).performClick();
		ListView subs = (ListView) startNext(SubTransActivity.class).findViewById(R.id.trans_list_view);
		waitForRow(subs, "数学组教学计划");
		List<String> shown = rows(subs);
		// The sub list must read begin-time marker, 语文组, 数学组, end-time marker, in that order.
		// Passing shown.toString() as the message prints the whole list on failure.
		assertTrue(shown.toString(), shown.indexOf(detail.getString(R.string.begin_time)) < shown.indexOf("语文组教学计划"));
		assertTrue(shown.toString(), shown.indexOf("语文组教学计划") < shown.indexOf("数学组教学计划"));
		assertTrue(shown.toString(), shown.indexOf("数学组教学计划") < shown.indexOf(detail.getString(R.string.end_time)));
		clickRow(subs, "数学组教学计划");
		assertEquals("数学组教学计划", text(startNext(TransNewActivity.class), R.id.title_edt));

		// A to-do with no sub-items still opens the sub list screen, but only the no_sub_trans
		// toast appears.
		clickRow(list(home), "期中考试监考安排");
		startNext(TransNewActivity.class).findViewById(R.id.trans_parent).performClick();
		startNext(SubTransActivity.class);
		waitForToast(R.string.no_sub_trans);
	}

	@Test
	public void pickersRecreatedByARotationStillHandTheChoiceBack() throws Exception {
		signIn("1", "张伟", "zhangwei");
		Activity a = start(TransNewActivity.class);
		a.findViewById(R.id.trans_type).performClick();
		startNext(TransTypeActivity.class);
		pick((ListView) recreateNewest().findViewById(R.id.type_list_view), "会议");
		assertEquals("会议", text(a, R.id.trans_type_text));
		a.findViewById(R.id.trans_alert).performClick();
		startNext(TransAlertActivity.class);
		pick((ListView) recreateNewest().findViewById(R.id.alert_list_view), "提前5分钟");
		assertEquals("提前5分钟", text(a, R.id.trans_alert_text));
		a.findViewById(R.id.trans_parent).performClick();
		startNext(TransSelectParentActivity.class);
		pick((ListView) recreateNewest().findViewById(R.id.parent_list_view), "提交教学计划");
		assertEquals("提交教学计划", text(a, R.id.trans_parent_text));
	}

	@Test
	public void rotatedDetailAndSubItemsScreensShowTheirItemsAgain() throws Exception {
		MainTabActivity home = openTrans();
		clickRow(list(home), "提交教学计划");
		startNext(TransNewActivity.class);
		Activity detail = recreateNewest();
		assertEquals(detail.getString(R.string.trans_detail), text(detail, R.id.top_title));
		detail.findViewById(R.id.trans_parent).performClick();
		startNext(SubTransActivity.class);
		waitForRow((ListView) recreateNewest().findViewById(R.id.trans_list_view), "数学组教学计划");
	}
}
