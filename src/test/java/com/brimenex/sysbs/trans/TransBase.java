package com.brimenex.sysbs.trans;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.brimenex.sysbs.R;
import com.brimenex.sysbs.SelectMemberActivity;
import com.brimenex.sysbs.TabsBase;
import com.brimenex.sysbs.tabs.MainTabActivity;

import java.util.Map;
import java.util.concurrent.Callable;

/** Helpers of the to-do tests: 张伟 on the home page's to-do tab, lists read and tapped. */
abstract class TransBase extends TabsBase {
	/** The home page's to-do tab with today's list loaded. */
	protected MainTabActivity openTrans() throws Exception {
		MainTabActivity a = openTabs();
		TabsBase.<ViewPager>all(a.getWindow().getDecorView(), R.id.main_view_pager).get(1).setCurrentItem(1);
		idle();
		waitForRow(list(a), "期中考试监考安排");
		return a;
	}

	/** In the member picker just opened: waits for the members, picks one of the second department, saves. */
	protected void pickSecondDepartmentMember(int rowId) throws Exception {
		final Activity picker = startNext(SelectMemberActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return picker.findViewById(R.id.top_save).isEnabled();
			}
		});
		((ExpandableListView) picker.findViewById(R.id.member_list)).expandGroup(1);
		idle();
		picker.findViewById(rowId).performClick();
		picker.findViewById(R.id.top_save).performClick();
	}

	/** The to-do list (TransListFragment's, the first in the tree). */
	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.trans_list_view);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** The row view of a list showing this text, made by its adapter as the list would. */
	static View row(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row).contains(text))
				return row;
		}
		throw new AssertionError("no row " + text);
	}

	void waitForAdapter(final ListView list) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null;
			}
		});
	}

	/** Waits for a list of SimpleAdapter rows and taps the one titled so. */
	void pick(ListView list, String title) throws Exception {
		waitForAdapter(list);
		for (int i = 0; i < list.getCount(); i++)
			if (title.equals(((Map<?, ?>) list.getItemAtPosition(i)).get("titleKey"))) {
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
				return;
			}
		throw new AssertionError("no row " + title);
	}
}
