/*
 * Drives the launcher's three-page introduction and its row of three page dots, where the dot of
 * the page on screen is the disabled one. One test swipes left twice and expects the dots to
 * follow, the launcher to finish on reaching the last page, and LoginActivity to start next. The
 * other taps skip on the third page and expects the same hand-off to login at once.
 */
package com.brimenex.sysbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import com.brimenex.common.MyScrollLayout;

import java.util.concurrent.Callable;

import org.junit.Test;

public class LaunchTest extends AppTest {
	@Test
	public void introductionFollowsSwipesAndItsLastPageOpensLogin() throws Exception {
		final MainActivity activity = start(MainActivity.class);
		MyScrollLayout scroll = (MyScrollLayout) activity.findViewById(R.id.ScrollLayout);
		LinearLayout dots = (LinearLayout) activity.findViewById(R.id.pointlayout);
		assertEquals(3, scroll.getChildCount());
		assertEquals(3, dots.getChildCount());
		assertFalse(dots.getChildAt(0).isEnabled());

		float w = scroll.getWidth();
		// A drag from 90% to 10% of the width, at a steady height of 100, is one leftward swipe,
		// one page forward.
		drag(scroll, w * 0.9f, 100, w * 0.6f, 100, w * 0.3f, 100, w * 0.1f, 100);
		assertTrue(dots.getChildAt(0).isEnabled());
		assertFalse(dots.getChildAt(1).isEnabled());
		assertFalse(activity.isFinishing());

		drag(scroll, w * 0.9f, 100, w * 0.6f, 100, w * 0.3f, 100, w * 0.1f, 100);
		assertFalse(dots.getChildAt(2).isEnabled());
		// Reaching the last page finishes the launcher without a tap; the finish is polled for,
		// not asserted at once.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
		startNext(LoginActivity.class);
	}

	@Test
	public void skipOpensLogin() throws Exception {
		MainActivity activity = start(MainActivity.class);
		MyScrollLayout scroll = (MyScrollLayout) activity.findViewById(R.id.ScrollLayout);
		scroll.getChildAt(2).findViewById(R.id.skipBtn).performClick();
		assertTrue(activity.isFinishing());
		startNext(LoginActivity.class);
	}
}
