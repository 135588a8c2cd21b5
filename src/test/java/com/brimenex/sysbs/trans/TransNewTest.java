package com.brimenex.sysbs.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brimenex.common.ActivityDataMap;
import com.brimenex.sysbs.AppTest;
import com.brimenex.sysbs.R;
import com.brimenex.sysbs.SelectMemberActivity;
import com.brimenex.sysbs.SysbsWebService;
import com.brimenex.sysbs.Teacher;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class TransNewTest extends AppTest {

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** Waits for a list to fill and taps the row showing title (rows are SimpleAdapter maps). */
	void pick(final ListView list, String title) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null;
			}
		});
		for (int i = 0; i < list.getCount(); i++)
			if (title.equals(((Map<?, ?>) list.getItemAtPosition(i)).get("titleKey"))) {
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
				return;
			}
		throw new AssertionError("no row " + title);
	}

	/** The user's row of a to-do, as the app's list reads it from the server. */
	static Transaction fetch(String user, String name) {
		String json = new SysbsWebService().queryAllTrans(-1, "", "", -1, "", user, "").webServiceResult;
		for (Transaction t : Transaction.getTransFromJson(json))
			if (t.name.equals(name))
				return t;
		throw new AssertionError("no to-do " + name);
	}

	static Teacher teacher(String id, String name) {
		Teacher t = new Teacher();
		t.id = id;
		t.name = name;
		return t;
	}

	private static void pressOk(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void createsAToDoWithTypeReminderParentAndMembersAndShowsItBack() throws Exception {
		signIn("1", "张伟", "zhangwei");
		TransNewActivity a = start(TransNewActivity.class);
		assertEquals("张伟,", text(a, R.id.trans_member_text));
		type(a, R.id.title_edt, "年级组长会");
		type(a, R.id.trans_describe_edt, "讨论期末安排");
		type(a, R.id.trans_tag_edt, "会议");
		type(a, R.id.question_edt, "同意，不同意");
		a.findViewById(R.id.is_public_switch).performClick();

		a.findViewById(R.id.trans_type).performClick();
		Activity types = startNext(TransTypeActivity.class);
		pick((ListView) types.findViewById(R.id.type_list_view), "会议");
		assertTrue(types.isFinishing());
		assertEquals("会议", text(a, R.id.trans_type_text));

		a.findViewById(R.id.trans_alert).performClick();
		Activity alerts = startNext(TransAlertActivity.class);
		pick((ListView) alerts.findViewById(R.id.alert_list_view), "提前5分钟");
		assertEquals("提前5分钟", text(a, R.id.trans_alert_text));

		a.findViewById(R.id.trans_parent).performClick();
		Activity parents = startNext(TransSelectParentActivity.class);
		pick((ListView) parents.findViewById(R.id.parent_list_view), "提交教学计划");
		assertEquals("提交教学计划", text(a, R.id.trans_parent_text));

		// The member picker hands its choice back through the callback the screen registers.
		a.findViewById(R.id.trans_member).performClick();
		assertEquals(SelectMemberActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity().getComponent().getClassName());
		List<Teacher> members = new ArrayList<Teacher>();
		members.add(teacher("2", "李娜"));
		members.add(teacher("4", "刘洋"));
		((SelectMemberActivity.SelectMemberCallBack) ActivityDataMap.getActivityData("SELECT_MEMBERS_CALLBACK"))
				.onSelectMemberFinished(members);
		assertEquals("李娜,刘洋,", text(a, R.id.trans_member_text));

		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 1);
		a.findViewById(R.id.trans_begin_date).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		pressOk(date);
		a.findViewById(R.id.trans_end_date).performClick();
		date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		pressOk(date);
		a.findViewById(R.id.trans_begin_time).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(9, 30);
		pressOk(time);
		a.findViewById(R.id.trans_end_time).performClick();
		time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(11, 0);
		pressOk(time);
		String dayText = String.format("%1$tY-%1$tm-%1$td", day);
		assertEquals(dayText, text(a, R.id.trans_begin_date_text));
		assertEquals("09:30", text(a, R.id.trans_begin_time_text));

		a.findViewById(R.id.top_save).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof AlertDialog
						&& !(ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
			}
		});
		AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.add_trans_successed), shadowOf(done).getMessage().toString());
		done.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(a.isFinishing());

		Transaction saved = fetch("4", "年级组长会");
		assertEquals("3", saved.parentProjectID);
		ActivityDataMap.addActivityData(TransNewActivity.TRANS_DETAIL_KEY, saved);
		TransNewActivity detail = start(TransNewActivity.class);
		assertEquals(a.getString(R.string.trans_detail), text(detail, R.id.top_title));
		assertEquals("讨论期末安排", text(detail, R.id.trans_describe_edt));
		assertEquals("会议", text(detail, R.id.trans_tag_edt));
		assertEquals("同意,不同意", text(detail, R.id.question_edt));
		assertEquals("会议", text(detail, R.id.trans_type_text));
		assertEquals("提前5分钟", text(detail, R.id.trans_alert_text));
		assertEquals("李娜,刘洋", text(detail, R.id.trans_member_text));
		assertEquals(dayText, text(detail, R.id.trans_begin_date_text));
		assertEquals("11:00", text(detail, R.id.trans_end_time_text));
		assertTrue(((android.widget.Switch) detail.findViewById(R.id.is_public_switch)).isChecked());
		assertTrue(!detail.findViewById(R.id.title_edt).isEnabled());
	}

	@Test
	public void refusesAMissingTitleAndAQuestionWithoutAComma() throws Exception {
		signIn("1", "张伟", "zhangwei");
		TransNewActivity a = start(TransNewActivity.class);
		a.findViewById(R.id.top_save).performClick();
		waitForToast(R.string.trans_title_null);
		type(a, R.id.title_edt, "年级组长会");
		type(a, R.id.trans_describe_edt, "讨论期末安排");
		type(a, R.id.question_edt, "参加");
		a.findViewById(R.id.top_save).performClick();
		assertEquals(a.getString(R.string.trans_question_no_span), latestToast());
		idle();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void detailOfAParentListsItsSubItems() throws Exception {
		signIn("1", "张伟", "zhangwei");
		ActivityDataMap.addActivityData(TransNewActivity.TRANS_DETAIL_KEY, fetch("1", "提交教学计划"));
		TransNewActivity detail = start(TransNewActivity.class);
		assertEquals(detail.getString(R.string.query_sub_trans), text(detail, R.id.trans_parent_name_text));
		detail.findViewById(R.id.trans_parent).performClick();
		final Activity subs = startNext(SubTransActivity.class);
		final ListView list = (ListView) subs.findViewById(R.id.trans_list_view);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null;
			}
		});
		idle();
		List<String> shown = texts(list);
		assertTrue(shown.toString(), shown.indexOf("语文组教学计划") > 0);
		assertTrue(shown.toString(), shown.indexOf("数学组教学计划") > shown.indexOf("语文组教学计划"));

		ActivityDataMap.addActivityData(TransNewActivity.TRANS_DETAIL_KEY, fetch("1", "期中考试监考安排"));
		start(TransNewActivity.class).findViewById(R.id.trans_parent).performClick();
		startNext(SubTransActivity.class);
		waitForToast(R.string.no_sub_trans);
	}
}
