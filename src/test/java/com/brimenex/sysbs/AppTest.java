package com.brimenex.sysbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Base of the app's tests: each test is a fresh process start (the app's static state back to its
 * first values) against a fresh stand-in server on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected StubServer server;
	protected final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	@Before
	public void startServer() throws Exception {
		resetStatic("com.brimenex.sysbs.MainActivity", "firstCreate", true);
		resetStatic("com.brimenex.common.Version", "inited", false);
		resetStatic("com.brimenex.common.IntroductionSetting", "allImage", null);
		resetStatic("com.brimenex.common.IntroductionSetting", "curType", -1);
		resetStatic("com.brimenex.common.utility", "pushMessageListener", null);
		resetStatic("com.brimenex.sysbs.PushMsgManager", "mainTabActivity", null);
		resetStatic("com.brimenex.sysbs.PushMsgManager", "noticeActivity", null);
		resetStatic("com.brimenex.sysbs.PushMsgManager", "onNotificationClicked", false);
		resetStatic("com.brimenex.sysbs.PushMsgManager", "msgType", "0");
		resetStatic("com.brimenex.sysbs.group.Group", "groupArray", null);
		resetStatic("com.brimenex.common.ActivityDataMap", "hashmap", new HashMap<String, Object>());
		server = new StubServer(0);
		server.start();
		SysbsSetting.setSysbsServerAddr("127.0.0.1:" + server.getPort() + "/");
	}

	@After
	public void stopServer() throws InterruptedException {
		joinAppThreads();
		server.stop();
	}

	/**
	 * Waits, 10 s at most in all, for the app's own work threads and its timers (an unnamed
	 * java.util.Timer's thread is "Timer-n"; the stand-in server's are named) to end, so that what
	 * they post to the main looper is there before Robolectric clears it at the test's end, and
	 * none of it reaches the next test. PushMsgManager's SendThread posts nothing there and polls
	 * every 30 s: it is left running.
	 */
	private static void joinAppThreads() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			String name = thread.getClass().getName();
			if ((name.startsWith("com.brimenex.") || name.startsWith("net.tsz.afinal.")
					|| thread.getName().startsWith("Timer-")) && !name.endsWith("$SendThread")) {
				thread.join(Math.max(1, end - System.currentTimeMillis()));
			}
		}
	}

	static void resetStatic(String className, String name, Object value) throws Exception {
		Field field = Class.forName(className).getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Signs a seed user in as the login screen leaves it: prefs user/id, name, LoginName. */
	protected void signIn(String userId, String name, String loginName) {
		SysbsSetting.setUserId(RuntimeEnvironment.getApplication(), userId);
		SysbsSetting.setUserName(RuntimeEnvironment.getApplication(), name);
		SysbsSetting.setUserLoginName(RuntimeEnvironment.getApplication(), loginName);
	}

	protected <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
		controllers.add(controller);
		return controller.get();
	}

	protected <T extends Activity> T start(Class<T> activityClass) {
		return start(activityClass, new Intent(RuntimeEnvironment.getApplication(), activityClass));
	}

	/** Recreates the newest activity as a rotation does. */
	protected Activity recreateNewest() {
		return controllers.get(controllers.size() - 1).recreate().get();
	}

	/** Waits for the member picker's rows, taps the first two members (ids 500, 501) and saves. */
	protected void pickFirstTwoMembers(final Activity picker) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return picker.findViewById(501) != null;
			}
		});
		picker.findViewById(500).performClick();
		picker.findViewById(501).performClick();
		picker.findViewById(R.id.top_save).performClick();
	}

	/** The next activity the app started, created as the system would; null when none. */
	@SuppressWarnings("unchecked")
	protected Activity startNext() throws Exception {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		return start((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	protected Activity startNext(Class<? extends Activity> expected) throws Exception {
		Activity activity = startNext();
		assertNotNull("no activity started", activity);
		assertEquals(expected, activity.getClass());
		return activity;
	}

	/** Runs the main looper (clock included) until the condition holds, while other threads work. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("condition not met in time");
	}

	/** Waits for a toast with the text of resId. */
	protected void waitForToast(final int resId) throws Exception {
		final String text = RuntimeEnvironment.getApplication().getString(resId);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(text);
			}
		});
	}

	protected static String latestToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Every text a view tree shows, in order. */
	protected static List<String> texts(View view) {
		List<String> list = new ArrayList<String>();
		collectTexts(view, list);
		return list;
	}

	private static void collectTexts(View view, List<String> list) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			list.add(text.length() > 0 ? text.toString() : "[" + ((TextView) view).getHint() + "]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), list);
			}
		}
	}

	/** A finger going down on the first view-local point, moving through the others, lifting at the last. */
	protected static void drag(View view, float... xy) {
		long t0 = SystemClock.uptimeMillis();
		for (int i = 0; i <= xy.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == xy.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			int p = Math.min(i, xy.length - 2);
			MotionEvent event = MotionEvent.obtain(t0, t0 + i * 5, action, xy[p], xy[p + 1], 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
	}
}
