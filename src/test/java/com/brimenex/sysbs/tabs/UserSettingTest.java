/*
 * Exercises the user settings screen: switching the login check between password and gesture and
 * storing it in SysbsSetting, opening the gesture pad in modify mode, syncing query.xml from the
 * server, editing the server address, and exiting. A freshly started screen reads the stored
 * choice, which is how the tests show that a switch persists.
 */
package com.brimenex.sysbs.tabs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.brimenex.common.ActivityDataMap;
import com.brimenex.common.GesturePasswordActivity;
import com.brimenex.sysbs.AppTest;
import com.brimenex.sysbs.R;
import com.brimenex.sysbs.SysbsSetting;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class UserSettingTest extends AppTest {
	/**
	 * Application context used to read settings, assets and the files directory.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void verifyTypeSwitchesAndModifyGestureOpensThePad() throws Exception {
		UserSettingActivity screen = start(UserSettingActivity.class);
		// Each option's state is read from the drawable resource its background was made from;
		// password starts selected here.
		assertEquals(R.drawable.selected, image(screen, R.id.pwd_select));
		screen.findViewById(R.id.use_gesture_layout).performClick();
		assertEquals(SysbsSetting.LOGIN_VERIFY_GESTURE, SysbsSetting.getLoginVerifyType(app));
		assertEquals(R.drawable.unselect, image(screen, R.id.pwd_select));

		// The new screen shows gesture as selected, so the choice was read back from the setting
		// and not kept in the old screen.
		screen = start(UserSettingActivity.class);
		assertEquals(R.drawable.selected, image(screen, R.id.gesture_select));
		screen.findViewById(R.id.use_password_layout).performClick();
		assertEquals(SysbsSetting.LOGIN_VERIFY_PASSWORD, SysbsSetting.getLoginVerifyType(app));
		assertEquals(R.drawable.unselect, image(screen, R.id.gesture_select));

		screen.findViewById(R.id.modify_gesture_layout).performClick();
		// The ActivityType extra tells the gesture pad which mode to run in; here it must be the
		// modify mode.
		assertEquals(GesturePasswordActivity.MODIFY_PASSWOD, startNext(GesturePasswordActivity.class).getIntent().getIntExtra("ActivityType", 0));
	}

	@Test
	public void syncDataWritesTheServersQueryXml() throws Exception {
		UserSettingActivity screen = start(UserSettingActivity.class);
		screen.findViewById(R.id.data_layout).performClick();
		waitForToast(R.string.sync_data_successed);
		InputStream asset = app.getAssets().open("query.xml");
		byte[] expected = new byte[asset.available()];
		asset.read(expected);
		File file = new File(app.getFilesDir(), "query.xml");
		// The written file must match the bundled query.xml byte for byte.
		assertArrayEquals(expected, Files.readAllBytes(file.toPath()));

		// With the server stopped, the sync fails with its own toast and leaves the earlier file
		// unchanged.
		server.stop();
		screen.findViewById(R.id.data_layout).performClick();
		waitForToast(R.string.sync_data_failed);
		assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void serverAddressEditReachesTheSetting() throws Exception {
		String addr = SysbsSetting.sysbsServerAddr();
		EditText edit = (EditText) start(UserSettingActivity.class).findViewById(R.id.edt_server_addr);
		assertEquals(addr, edit.getText().toString());
		edit.setText("192.168.1.10:8080/");
		// The setting changes as soon as the text does; no save tap is involved.
		assertEquals("192.168.1.10:8080/", SysbsSetting.sysbsServerAddr());
	}

	@Test
	public void exitClosesTheSettingsAndTheMainTabs() throws Exception {
		// the more grid (ModuleListFregment) leaves its activity under "<module id>Parent"
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).get();
		ActivityDataMap.addActivityData("1002Parent", tabs);
		Intent intent = new Intent(app, UserSettingActivity.class).putExtra("ModuleId", "1002");
		UserSettingActivity screen = start(UserSettingActivity.class, intent);
		screen.findViewById(R.id.exit).performClick();
		// Exit finishes both this screen and the activity stored under the ModuleId plus "Parent".
		assertTrue(screen.isFinishing());
		assertTrue(tabs.isFinishing());
	}

	private static int image(UserSettingActivity screen, int id) {
		// Robolectric's shadow records the resource id a drawable was created from, which tells
		// selected apart from unselect.
		return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
	}
}
