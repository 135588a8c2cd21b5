package com.brimenex.sysbs.tabs;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brimenex.sysbs.LoadingUI;
import com.brimenex.sysbs.R;
import com.brimenex.sysbs.TabsBase;
import com.wt.calendarcard.CardGridItem;
import com.wt.calendarcard.CheckableLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** Helpers shared by the work log and school calendar tests: both screens show a CalendarCard. */
public abstract class CalendarScreenTest extends TabsBase {
	/** Waits until the screen's request has come back (its loading overlay in root_rlayout gone). */
	protected void waitLoaded(final Activity activity) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ViewGroup root = (ViewGroup) activity.findViewById(R.id.root_rlayout);
				for (int i = 0; i < root.getChildCount(); i++) {
					if (root.getChildAt(i) instanceof LoadingUI) {
						return false;
					}
				}
				return true;
			}
		});
	}

	/** The cell of each day of the shown month, by day. */
	protected static Map<Integer, CheckableLayout> cells(Activity activity) {
		Map<Integer, CheckableLayout> cells = new HashMap<Integer, CheckableLayout>();
		ViewGroup grid = (ViewGroup) activity.findViewById(com.wt.calendar_card.R.id.cardGrid);
		for (int r = 0; r < grid.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) grid.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++) {
				CardGridItem item = (CardGridItem) row.getChildAt(c).getTag();
				if (item.getDate() != null) {
					cells.put(item.getDayOfMonth(), (CheckableLayout) row.getChildAt(c));
				}
			}
		}
		return cells;
	}

	/** The colour of each shown day's marker (child 1 of its cell), 0 where it has none. */
	protected static Map<Integer, Integer> markers(Activity activity) {
		Map<Integer, Integer> markers = new HashMap<Integer, Integer>();
		for (Map.Entry<Integer, CheckableLayout> e : cells(activity).entrySet()) {
			CheckableLayout cell = e.getValue();
			markers.put(e.getKey(), cell.getChildCount() > 1 ? colour(cell.getChildAt(1)) : 0);
		}
		return markers;
	}

	/** The colour of a marker layout as the app inflates it. */
	protected static int colour(Activity activity, int layout) {
		return colour(LayoutInflater.from(activity).inflate(layout, null));
	}

	private static int colour(View marker) {
		return ((ColorDrawable) marker.getBackground()).getColor();
	}
}
