/*
 * Runs the sign-in paths end to end. A right password stores the user's id, name and login name;
 * on a first run the user then draws a gesture twice, after which each launch asks for it. A wrong
 * password stores nothing and starts nothing. Other tests relaunch the app as a fresh process
 * would by resetting static flags, and check that a repeat launch without a gesture leads to login
 * and then the tabs. They also check that the server's introduction images are downloaded and
 * shown on the next launch, that an unreadable introduction.xml yields an empty introduction, and
 * that the push binding reaches the server.
 */
package com.brimenex.sysbs;

import static com.brimenex.common.GesturePadTest.points;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.TextView;

import com.brimenex.common.GesturePasswordActivity;
import com.brimenex.common.LocusPassWordView;
import com.brimenex.common.MyScrollLayout;
import com.brimenex.sysbs.tabs.MainTabActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SignInTest extends AppTest {
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Types both fields, taps login and polls until the button is enabled again, which marks the
	 * end of the request; callers then check what was stored or started.
	 */
	private LoginActivity login(String user, String password) throws Exception {
		final LoginActivity activity = start(LoginActivity.class);
		((EditText) activity.findViewById(R.id.edt_user)).setText(user);
		((EditText) activity.findViewById(R.id.edt_password)).setText(password);
		activity.findViewById(R.id.login_btn).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.findViewById(R.id.login_btn).isEnabled();
			}
		});
		return activity;
	}

	/** Launches the app as a new process would and lets the introduction play to its end. */
	private Activity launch() throws Exception {
		// Static fields outlive an activity within one test JVM, so these three are set back to
		// the values the test treats as a cold start before the launcher is created again.
		resetStatic("com.brimenex.sysbs.MainActivity", "firstCreate", true);
		resetStatic("com.brimenex.common.Version", "inited", false);
		resetStatic("com.brimenex.common.IntroductionSetting", "allImage", null);
		final MainActivity main = start(MainActivity.class);
		MyScrollLayout scroll = (MyScrollLayout) main.findViewById(R.id.ScrollLayout);
		// The skip button on the last introduction page ends the introduction so the launcher
		// starts its next screen.
		scroll.getChildAt(scroll.getChildCount() - 1).findViewById(R.id.skipBtn).performClick();
		return main;
	}

	private static void drawPattern(Activity gesture, int... pattern) {
		LocusPassWordView pad = (LocusPassWordView) gesture.findViewById(R.id.mLocusPassWordView);
		// The cell numbers become points on the pad, and one drag runs through them in the given
		// order.
		drag(pad, points(pad, pattern));
	}

	private static String topText(Activity gesture) {
		return ((TextView) gesture.findViewById(R.id.topText)).getText().toString();
	}

	private String nextStartedClass() {
		// Robolectric removes each started intent from the application's queue as it is read, so
		// successive calls see successive screens; null means nothing more was started.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void rightPasswordStoresTheUserAndSetsAGestureOnFirstRun() throws Exception {
		login("wangfang", "wf888888");
		assertEquals("3", SysbsSetting.getUserId(app));
		assertEquals("王芳", SysbsSetting.getUserName(app));
		assertEquals("wangfang", SysbsSetting.getUserLoginName(app));

		Activity first = startNext(GesturePasswordActivity.class);
		assertEquals(GesturePasswordActivity.FIRST_SETTING_PASSWORD, first.getIntent().getIntExtra("ActivityType", -1));
		// The first screen takes cells 0 3 6 7 8, and the second screen asks for the same pattern
		// again.
		drawPattern(first, 0, 3, 6, 7, 8);
		Activity second = startNext(GesturePasswordActivity.class);
		// A pattern one cell short does not match, so an error is shown and the verify type stays
		// on password.
		drawPattern(second, 0, 3, 6, 7);
		assertEquals(app.getString(R.string.two_gesture_pwd_error), topText(second));
		assertEquals(SysbsSetting.LOGIN_VERIFY_PASSWORD, SysbsSetting.getLoginVerifyType(app));

		drawPattern(second, 0, 3, 6, 7, 8);
		// The stored value is the cell numbers joined: 0, 3, 6, 7, 8 gives "03678", and the verify
		// type switches to gesture.
		assertEquals("03678", GesturePasswordActivity.getSharedPasswordValue(app));
		assertEquals(SysbsSetting.LOGIN_VERIFY_GESTURE, SysbsSetting.getLoginVerifyType(app));
		assertEquals(MainTabActivity.class.getName(), nextStartedClass());

		// the next launch asks for the gesture: a wrong one is refused, the right one opens the tabs
		launch();
		Activity check = startNext(GesturePasswordActivity.class);
		assertEquals(GesturePasswordActivity.VERIFY_PASSWOD, check.getIntent().getIntExtra("ActivityType", -1));
		// Cells 0 1 2 5 differ from the saved 03678, so the check screen shows the error and stays
		// open.
		drawPattern(check, 0, 1, 2, 5);
		assertEquals(app.getString(R.string.gesture_pwd_error), topText(check));
		assertFalse(check.isFinishing());
		drawPattern(check, 0, 3, 6, 7, 8);
		assertTrue(check.isFinishing());
		assertEquals(MainTabActivity.class.getName(), nextStartedClass());
	}

	@Test
	public void knownVersionWithoutGestureGoesStraightToTheTabs() throws Exception {
		launch();
		// A first and a repeat launch both lead to login; signing in then finishes login and goes
		// straight to MainTabActivity with no gesture screen between.
		assertEquals(LoginActivity.class.getName(), nextStartedClass());
		launch();
		assertEquals(LoginActivity.class.getName(), nextStartedClass());
		LoginActivity activity = login("zhangwei", "123456");
		assertTrue(activity.isFinishing());
		assertEquals(MainTabActivity.class.getName(), nextStartedClass());
	}

	@Test
	public void wrongPasswordStoresNothing() throws Exception {
		LoginActivity activity = login("zhangwei", "654321");
		waitForToast(R.string.login_user_pwd_error);
		assertEquals("", SysbsSetting.getUserId(app));
		assertFalse(activity.isFinishing());
		assertNull(nextStartedClass());
	}

	@Test
	public void introductionTakesTheServersImagesOnTheNextLaunch() throws Exception {
		launch();
		// The downloaded third image is written under the files directory and named in
		// introduction.xml, and the test waits for both before the relaunch.
		final File image = new File(app.getFilesDir(), "server_intro3.png");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return image.exists() && readXml().contains("server_intro3.png");
			}
		});
		Activity main = launch();
		MyScrollLayout scroll = (MyScrollLayout) main.findViewById(R.id.ScrollLayout);
		assertEquals(3, scroll.getChildCount());
		// Comparing one pixel of the page background with the same pixel decoded from the file
		// shows that the third page displays the downloaded image.
		int shown = ((BitmapDrawable) scroll.getChildAt(2).getBackground()).getBitmap().getPixel(5, 5);
		assertEquals(BitmapFactory.decodeFile(image.getPath()).getPixel(5, 5), shown);
	}

	@Test
	public void anUnreadableIntroductionFileIsSkippedAndReplacedByTheServers() throws Exception {
		// inited true and firstRun false make the launcher treat this as a returning launch, so it
		// reads the broken file rather than starting fresh.
		resetStatic("com.brimenex.common.Version", "inited", true);
		resetStatic("com.brimenex.common.Version", "firstRun", false);
		// An unclosed XML document: the launcher must show no pages and still go on to login.
		Files.write(new File(app.getFilesDir(), "introduction.xml").toPath(), "<introduction><item>".getBytes("UTF-8"));
		MainActivity main = start(MainActivity.class);
		assertEquals(0, ((MyScrollLayout) main.findViewById(R.id.ScrollLayout)).getChildCount());
		assertEquals(LoginActivity.class.getName(), nextStartedClass());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return readXml().contains("server_intro3.png");
			}
		});
	}

	private String readXml() {
		// Any read failure, a missing file included, yields an empty string, so the polling
		// callers simply keep waiting.
		try {
			return new String(Files.readAllBytes(new File(app.getFilesDir(), "introduction.xml").toPath()), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	public void pushBindReachesTheServerForTheSignedInUser() throws Exception {
		signIn("4", "刘洋", "liuyang");
		start(MainActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.getPushBinding("4") != null;
			}
		});
		String[] pair = server.getPushBinding("4");
		// The binding the server received must carry the user id and channel id the push manager
		// holds, and the channel id must not be null.
		assertEquals(PushMsgManager.baiduUserId, pair[0]);
		assertEquals(PushMsgManager.baiduChannelId, pair[1]);
		assertNotNull(pair[1]);
	}
}
