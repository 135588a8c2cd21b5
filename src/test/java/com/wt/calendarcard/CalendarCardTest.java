/*
 * A Robolectric test of CalendarCard in a bare activity. It checks that the next and previous
 * buttons move the displayed month and fire onMonthChanged, that tapping a day cell reports that
 * day through onCellClick, and that a leading cell outside the month has a null date and is not
 * reported. It also checks that once the card is disabled, neither button presses nor cell taps
 * are reported.
 */
package com.wt.calendarcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.brimenex.sysbs.AppTest;
import com.wt.calendar_card.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CalendarCardTest extends AppTest {
	@Test
	public void monthMovesAndDayTaps() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CalendarCard card = new CalendarCard(activity, null);
		activity.setContentView(card);
		final List<String> heard = new ArrayList<String>();
		card.setOnCellItemClick(new OnCellItemClick() {
			public void onCellClick(View v, CardGridItem item) {
				heard.add("day " + item.getDayOfMonth());
			}

			public void onMonthChanged() {
				heard.add("month");
			}
		});
		// The clone is moved in step with the card as the expected month, so the expectation does
		// not depend on the object the card returns.
		Calendar shown = (Calendar) card.getDateDisplay().clone();

		card.findViewById(R.id.top_next).performClick();
		shown.add(Calendar.MONTH, 1);
		assertEquals(shown.get(Calendar.YEAR), card.getDateDisplay().get(Calendar.YEAR));
		assertEquals(shown.get(Calendar.MONTH), card.getDateDisplay().get(Calendar.MONTH));
		card.findViewById(R.id.top_prev).performClick();
		card.findViewById(R.id.top_prev).performClick();
		shown.add(Calendar.MONTH, -2);
		assertEquals(shown.get(Calendar.MONTH), card.getDateDisplay().get(Calendar.MONTH));
		// One next and two previous presses give exactly three "month" entries.
		assertEquals(3, heard.size());

		// the first row starts on the Sunday on or before the 1st, so the 1st is cell (dow - 1)
		ViewGroup grid = (ViewGroup) card.findViewById(R.id.cardGrid);
		// If the 1st falls on a Wednesday, DAY_OF_WEEK is 4 and first is 3. The 10th is then cell
		// 3 + 9 = 12, which is row 12 / 7 = 1, column 12 % 7 = 5.
		int first = card.getDateDisplay().get(Calendar.DAY_OF_WEEK) - 1;
		View cell = ((ViewGroup) grid.getChildAt((first + 9) / 7)).getChildAt((first + 9) % 7);
		cell.performClick();
		assertEquals("day 10", heard.get(3));
		// When the 1st is a Sunday, first is 0 and cell (0,0) is the 1st itself, so there is no
		// leading outside cell to check.
		if (first > 0) {
			View outside = ((ViewGroup) grid.getChildAt(0)).getChildAt(0);
			assertNull(((CardGridItem) outside.getTag()).getDate());
			outside.performClick();
			// The size stays at 4, so a tap on an outside cell is not reported.
			assertEquals(4, heard.size());
		}

		// Once the card is disabled, neither the next button nor a day tap adds an entry.
		card.setEnabled(false);
		card.findViewById(R.id.top_next).performClick();
		cell.performClick();
		assertEquals(4, heard.size());
		assertFalse(card.isEnabled());
	}
}
