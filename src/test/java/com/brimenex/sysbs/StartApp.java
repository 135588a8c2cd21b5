package com.brimenex.sysbs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brimenex.common.GesturePadTest;
import com.brimenex.common.GesturePasswordActivity;
import com.brimenex.common.LocusPassWordView;
import com.brimenex.common.MyScrollLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The README's start command: Robolectric starts the launcher activity against the stand-in
 * server, the introduction plays to its end, and, given -Dlogin and -Dpassword, the user signs in
 * (setting a gesture on a first run); the screen reached is printed and pictured in target/.
 * Not part of the test suite (surefire excludes it unless named with -Dtest).
 */
public class StartApp extends AppTest {
	@Test
	public void start() throws Exception {
		final MainActivity main = start(MainActivity.class);
		MyScrollLayout scroll = (MyScrollLayout) main.findViewById(R.id.ScrollLayout);
		for (int i = 1; i < scroll.getChildCount(); i++) {
			drag(scroll, scroll.getWidth() * 0.9f, 100, scroll.getWidth() * 0.5f, 100, scroll.getWidth() * 0.1f, 100);
		}
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.isFinishing();
			}
		});
		Activity screen = startNext();
		String login = System.getProperty("login");
		if (login != null && screen instanceof LoginActivity) {
			screen = signIn((LoginActivity) screen, login, System.getProperty("password", ""));
		}
		show(screen);
	}

	/** Types the login name and password and taps login, as a user would; sets a gesture if asked. */
	private Activity signIn(final LoginActivity activity, String login, String password) throws Exception {
		((EditText) activity.findViewById(R.id.edt_user)).setText(login);
		((EditText) activity.findViewById(R.id.edt_password)).setText(password);
		activity.findViewById(R.id.login_btn).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.findViewById(R.id.login_btn).isEnabled();
			}
		});
		Activity next = startNext();
		if (next == null) {
			System.out.println("== toast: " + latestToast());
			return activity;
		}
		for (int i = 0; i < 2 && next instanceof GesturePasswordActivity; i++) {
			LocusPassWordView pad = (LocusPassWordView) next.findViewById(R.id.mLocusPassWordView);
			drag(pad, GesturePadTest.points(pad, 0, 3, 6, 7, 8));
			System.out.println("== gesture drawn: 0 3 6 7 8");
			next = startNext();
		}
		// let the screen's first loads (the notices come two seconds after opening) arrive
		final long until = System.currentTimeMillis() + 4000;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return System.currentTimeMillis() > until;
			}
		});
		return next;
	}

	/** Prints the texts of the views that are on the screen (pages scrolled off it left out). */
	private static void printShown(View view) {
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView) {
			System.out.println("   " + texts(view).get(0));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			printShown(((ViewGroup) view).getChildAt(i));
		}
	}

	/** Prints the texts that a screen shows and writes its picture to target/NAME.png. */
	static void show(Activity activity) throws Exception {
		idle();
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName());
		printShown(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target", activity.getClass().getSimpleName() + ".png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("   picture: " + file.getPath());
	}
}
