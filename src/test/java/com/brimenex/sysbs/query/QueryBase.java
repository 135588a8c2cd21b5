package com.brimenex.sysbs.query;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brimenex.sysbs.R;
import com.brimenex.sysbs.TabsBase;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** Helpers of the query tests: a module's QueryActivity for 张伟, the titles of its rows. */
public abstract class QueryBase extends TabsBase {
	protected static Intent intent(String code) {
		return new Intent(RuntimeEnvironment.getApplication(), QueryActivity.class).putExtra("ModuleId", code);
	}

	protected QueryActivity open(String code) {
		signIn("1", "张伟", "zhangwei");
		return start(QueryActivity.class, intent(code));
	}

	protected static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.query_list_view);
	}

	/** The title of every result row the list's adapter holds, in order. */
	protected static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View title = list.getAdapter().getView(i, null, list).findViewById(R.id.title_text);
			if (title != null) {
				titles.add(((TextView) title).getText().toString());
			}
		}
		return titles;
	}

	/** Waits until the list shows exactly these rows. */
	protected void waitTitles(final ListView list, String... expected) throws Exception {
		final List<String> want = Arrays.asList(expected);
		try {
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return titles(list).equals(want);
				}
			});
		} catch (AssertionError e) {
			assertEquals(want, titles(list));
		}
	}

	/** The seed date days from today, as the server writes it. */
	protected static String day(int days) {
		return LocalDate.now().plusDays(days).toString();
	}
}
