package com.brimenex.sysbs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.brimenex.sysbs.tabs.MainTabActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** Helpers of the main tab tests: 张伟 signed in on MainTabActivity, views found by id, lists read. */
public abstract class TabsBase extends AppTest {
	protected MainTabActivity openTabs() {
		signIn("1", "张伟", "zhangwei");
		return start(MainTabActivity.class);
	}

	/** Taps the module titled so in the main tabs' more grid and starts the activity it asks for. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T openFromMore(String title, Class<T> expected) throws Exception {
		MainTabActivity tabs = openTabs();
		tap(TabsBase.<GridView>all(tabs.getWindow().getDecorView(), R.id.module_gridview).get(1), title);
		return (T) startNext(expected);
	}

	protected static void tap(GridView grid, String title) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((Map<?, ?>) grid.getAdapter().getItem(i)).get("ItemText").equals(title)) {
				grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
				return;
			}
		}
		throw new AssertionError("no module " + title);
	}

	/** Every view with this id under root, in tree order (pager pages in page order). */
	@SuppressWarnings("unchecked")
	protected static <T extends View> List<T> all(View root, int id) {
		List<T> list = new ArrayList<T>();
		if (root.getId() == id) {
			list.add((T) root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				list.addAll(TabsBase.<T>all(((ViewGroup) root).getChildAt(i), id));
			}
		}
		return list;
	}

	/** The texts of every row the list's adapter holds (header and footer included). */
	protected static List<String> rows(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			texts.addAll(texts(list.getAdapter().getView(i, null, list)));
		}
		return texts;
	}

	protected void waitForRow(final ListView list, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list).toString().contains(text);
			}
		});
	}

	/** The position of the first row of the list that shows this text. */
	protected static int rowOf(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (texts(list.getAdapter().getView(i, null, list)).contains(text)) {
				return i;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** Taps the first row of the list that shows this text, as ListView does on a tap. */
	protected static void clickRow(ListView list, String text) {
		int i = rowOf(list, text);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
	}

	/** Whether the notice row showing this title carries the important marker. */
	protected static boolean markedTop(ListView list, String title) {
		View row = list.getAdapter().getView(rowOf(list, title), null, list);
		return row.findViewById(R.id.image_is_top).getVisibility() == View.VISIBLE;
	}

	/** Waits until the layout no longer shows the loading overlay. */
	protected void waitLoaded(final ViewGroup layout) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < layout.getChildCount(); i++) {
					if (layout.getChildAt(i) instanceof LoadingUI) {
						return false;
					}
				}
				return true;
			}
		});
	}

	/** The intent of the next activity the app started, not created. */
	protected static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Taps the list's load-more footer, its last row. */
	protected static void loadMore(ListView list) {
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
	}
}
