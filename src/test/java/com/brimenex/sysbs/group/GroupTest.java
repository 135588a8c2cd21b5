/*
 * Drives the group screens end to end against the stub server while signed in as user 1. Each test
 * starts from openList, which waits until the seeded groups are on screen, then taps rows found by
 * their visible text. The tests cover adding a group, renaming it and deleting it. Stopping the
 * server partway through checks that a failed refresh or a failed delete leaves the rows already
 * shown in place.
 */
package com.brimenex.sysbs.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brimenex.sysbs.AppTest;
import com.brimenex.sysbs.R;
import com.brimenex.sysbs.SelectMemberActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class GroupTest extends AppTest {
	@Test
	public void listShowsTheUsersGroupsAndAFailedPullKeepsThem() throws Exception {
		ListView list = openList();
		// The seeded data gives this user 班主任 and 语文组, plus the 新建群组 row used to create a group.
		assertTrue(texts(list).contains("班主任"));
		assertTrue(texts(list).contains("新建群组"));
		// 教务组 must not appear, so the list holds only groups returned for this user.
		assertFalse(texts(list).contains("教务组"));

		server.stop();
		// Dragging from y=5 down to y=400 pulls the list down from its top. With the server
		// stopped, this refresh must toast and keep the old rows.
		drag(list, 100, 5, 100, 100, 100, 200, 100, 300, 100, 400);
		waitForToast(R.string.refresh_group_failed);
		assertTrue(texts(list).contains("语文组"));
	}

	@Test
	public void addGroupWithTwoMembers() throws Exception {
		ListView list = openList();
		click(list, "新建群组");
		GroupDetailActivity detail = (GroupDetailActivity) startNext(GroupDetailActivity.class);
		// Saving is checked in order: an empty name is reported first, and the member check only
		// runs once a name is set.
		detail.findViewById(R.id.top_save).performClick();
		assertEquals(detail.getString(R.string.group_name_null), latestToast());
		((EditText) detail.findViewById(R.id.group_name_edt)).setText("教研一组");
		detail.findViewById(R.id.top_save).performClick();
		assertEquals(detail.getString(R.string.group_member_null), latestToast());

		detail.findViewById(R.id.member_select).performClick();
		final Activity picker = startNext(SelectMemberActivity.class);
		// Choosing members must close the picker. The detail screen then lists the chosen names
		// joined by commas.
		pickFirstTwoMembers(picker);
		assertTrue(picker.isFinishing());
		assertEquals("张伟,李娜", memberText(detail));

		detail.findViewById(R.id.top_save).performClick();
		waitForToast(R.string.save_group_ok);
		// A successful save toasts and closes the detail screen, and the group list then reloads
		// to show the new group.
		assertTrue(detail.isFinishing());
		waitFor(shows(list, "教研一组"));
		click(list, "教研一组");
		// Reopening the saved group loads its members again from the server, which shows the
		// members were stored.
		assertEquals("张伟,李娜", waitForMembers(startNext(GroupDetailActivity.class)));
	}

	@Test
	public void editRenamesAndDeleteRemoves() throws Exception {
		final ListView list = openList();
		click(list, "语文组");
		GroupDetailActivity detail = (GroupDetailActivity) startNext(GroupDetailActivity.class);
		// The members arrive asynchronously, so the test waits for them before editing.
		assertEquals("张伟,王芳,陈静", waitForMembers(detail));
		((EditText) detail.findViewById(R.id.group_name_edt)).setText("语文教研组");
		detail.findViewById(R.id.top_save).performClick();
		waitForToast(R.string.save_group_ok);
		waitFor(shows(list, "语文教研组"));
		// Renaming replaces the row rather than adding a second one.
		assertFalse(texts(list).contains("语文组"));

		// delete images carry 500 + row: 班主任 is row 1
		list.getRootView().findViewById(501).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(list.getContext().getString(R.string.delete_group_alert), shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !texts(list).contains("班主任");
			}
		});

		// With the server stopped, deleting row 0 (now 语文教研组) must fail with a toast and leave the
		// row in the list.
		server.stop();
		list.getRootView().findViewById(500).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast(R.string.delete_group_failed);
		assertTrue(texts(list).contains("语文教研组"));
	}

	private ListView openList() throws Exception {
		// Signs in as 张伟 and waits for 语文组, so callers start only once the first load has filled
		// the list.
		signIn("1", "张伟", "zhangwei");
		ListView list = (ListView) start(GroupActivity.class).findViewById(R.id.group_list_view);
		waitFor(shows(list, "语文组"));
		return list;
	}

	/**
	 * Builds a condition that waitFor polls until some row of the list contains the text.
	 */
	private static Callable<Boolean> shows(final ListView list, final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return texts(list).contains(text);
			}
		};
	}

	private static void click(ListView list, String text) {
		// Only rows currently laid out as children are searched, so a row scrolled off screen is
		// not found and the method fails.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (texts(row).contains(text)) {
				// The child index is not the adapter position once the list has scrolled, so the
				// position is asked of the list.
				int position = list.getPositionForView(row);
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	private static String memberText(Activity detail) {
		return ((TextView) detail.findViewById(R.id.member_text)).getText().toString();
	}

	/**
	 * Members fill in after an asynchronous load, so the method polls until the text is non-empty
	 * and then returns it.
	 */
	private String waitForMembers(final Activity detail) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return memberText(detail).length() > 0;
			}
		});
		return memberText(detail);
	}
}
