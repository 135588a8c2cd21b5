/*
 * Checks how shortcut choices are stored in shortcut.xml through ShortCutDocument and
 * ShortCutActivity. The screen builds one row per saved node with view id 500 plus its index.
 * Tapping a row toggles its image between selected and unselect, save writes the choices, and back
 * leaves the file unchanged. flags() reads the file back as one 0 or 1 per node. Starting
 * MainActivity merges a file saved by another version with the bundled asset, and a file that
 * cannot be parsed yields no rows.
 */
package com.brimenex.sysbs.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.brimenex.sysbs.AppTest;
import com.brimenex.sysbs.MainActivity;
import com.brimenex.sysbs.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ShortCutTest extends AppTest {
	/**
	 * The application context, used both to read and write shortcuts and to find the files
	 * directory.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void toggleAndSaveWritesTheChoicesAndBackDropsThem() throws Exception {
		ShortCutActivity screen = start(ShortCutActivity.class);
		// The header texts come first, then one title for each of the six asset shortcuts.
		assertEquals(Arrays.asList("返回", "快捷方式", "保存", "工作日记", "我的课表", "调代课信息", "教研活动", "群组", "通讯录"),
				texts(screen.getWindow().getDecorView()));
		assertEquals(R.drawable.selected, image(screen, 500));
		screen.findViewById(500).performClick();
		screen.findViewById(503).performClick();
		assertEquals(R.drawable.unselect, image(screen, 500));
		assertEquals(R.drawable.selected, image(screen, 503));
		screen.findViewById(R.id.top_save).performClick();
		assertTrue(screen.isFinishing());
		// The defaults are 111000. Turning row 0 off and row 3 on gives 011100.
		assertEquals("011100", flags());

		screen = start(ShortCutActivity.class);
		screen.findViewById(504).performClick();
		screen.findViewById(R.id.top_back).performClick();
		assertEquals("011100", flags());
	}

	@Test
	public void newVersionMergesTheAssetWithSavedChoices() throws Exception {
		// a file saved by an older version: 工作日记 off, 群组 on, and a shortcut since removed
		ShortCutNode[] old = ShortCutDocument.getShortcutNodes(app);
		old[0].selected = false;
		old[4].selected = true;
		old[5].id = "9999";
		old[5].selected = true;
		ShortCutDocument.saveShortcutNodes(old, app);

		start(MainActivity.class);
		// During the merge, ids found in the asset keep their saved choices: 0 off, 4 on. The
		// unknown 9999 is dropped, and the asset's node 8100012 returns at index 5 with its
		// default of off. That gives 011010.
		assertEquals("011010", flags());
		assertEquals("8100012", ShortCutDocument.getShortcutNodes(app)[5].id);
	}

	@Test
	public void aTitleWithAnAmpersandSurvivesSavingAndAnUnreadableFileOpensEmpty() throws Exception {
		// The title escapes its ampersand as &amp;. The file only reads back if save escapes it
		// again.
		write("<shortcut><item><ID>1</ID><title>课表&amp;作息</title><content>c</content>"
				+ "<segue>s</segue><select>0</select></item></shortcut>");
		ShortCutActivity screen = start(ShortCutActivity.class);
		screen.findViewById(500).performClick();
		screen.findViewById(R.id.top_save).performClick();
		screen = start(ShortCutActivity.class);
		assertEquals(Arrays.asList("返回", "快捷方式", "保存", "课表&作息"), texts(screen.getWindow().getDecorView()));
		// One node, now selected, so the saved flags are 1.
		assertEquals("1", flags());

		write("garbage");
		screen = start(ShortCutActivity.class);
		// With text that is not XML, the screen shows only its header and no shortcut rows.
		assertEquals(Arrays.asList("返回", "快捷方式", "保存"), texts(screen.getWindow().getDecorView()));
	}

	private void write(String xml) throws Exception {
		// Writes directly to the file the screen reads, in the files directory.
		Files.write(new File(app.getFilesDir(), "shortcut.xml").toPath(), xml.getBytes("UTF-8"));
	}

	private static int image(Activity screen, int row) {
		// Returns the drawable resource the row's background was created from, either selected or
		// unselect.
		return shadowOf(screen.findViewById(row).findViewById(R.id.image_select).getBackground()).getCreatedFromResId();
	}

	private String flags() {
		String s = "";
		// Reads the file again on every call, so the result reflects what was last saved, one
		// character per node in saved order.
		for (ShortCutNode node : ShortCutDocument.getShortcutNodes(app)) {
			s += node.selected ? "1" : "0";
		}
		return s;
	}
}
