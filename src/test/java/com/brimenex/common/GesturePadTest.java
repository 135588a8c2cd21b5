/*
 * Starting from the set-gesture prompt, three points give the too-short message. Five points then
 * start a second GesturePasswordActivity that carries the entered pattern and a second-entry flag.
 */
package com.brimenex.common;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.brimenex.sysbs.AppTest;
import com.brimenex.sysbs.R;

import org.junit.Test;

public class GesturePadTest extends AppTest {
	@Test
	public void tooFewPointsThenAPatternGoesToTheSecondEntry() throws Exception {
		GesturePasswordActivity activity = start(GesturePasswordActivity.class);
		LocusPassWordView pad = (LocusPassWordView) activity.findViewById(R.id.mLocusPassWordView);
		TextView top = (TextView) activity.findViewById(R.id.topText);
		assertEquals(activity.getString(R.string.please_set_gesture_pwd), top.getText().toString());

		// Three points are one below the pad's minimum of four.
		drag(pad, points(pad, 0, 1, 2));
		assertEquals(activity.getString(R.string.gesture_pwd_too_short), top.getText().toString());

		drag(pad, points(pad, 0, 1, 2, 4, 6));
		Intent next = startNext(GesturePasswordActivity.class).getIntent();
		assertEquals("01246", next.getStringExtra("PrevPassword"));
		assertEquals(true, next.getBooleanExtra("SecondActivity", false));
	}

	/** Centres of the pad's points 0..8 (row by row) in a square fitted into the view. */
	public static float[] points(LocusPassWordView pad, int... indexes) {
		// These formulas copy the pad's centerX and centerY so that drags land on circle centres,
		// and the two must change together. E.g. a 300x600 pad puts point 4 at (150, 300).
		float side = Math.min(pad.getWidth(), pad.getHeight());
		float cell = side / 3;
		float[] xy = new float[indexes.length * 2];
		for (int i = 0; i < indexes.length; i++) {
			xy[2 * i] = (pad.getWidth() - side) / 2 + cell * (indexes[i] % 3 + 0.5f);
			xy[2 * i + 1] = (pad.getHeight() - side) / 2 + cell * (indexes[i] / 3 + 0.5f);
		}
		return xy;
	}
}
