package com.brimenex.sysbs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.brimenex.common.MyScrollLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The README's start command: Robolectric starts the launcher activity against the stand-in
 * server, the introduction plays to its end, and the screen reached is printed and pictured in
 * target/. Not part of the test suite (surefire excludes it unless named with -Dtest).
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
		show(startNext());
	}

	/** Prints the texts that a screen shows and writes its picture to target/NAME.png. */
	static void show(Activity activity) throws Exception {
		idle();
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName());
		for (String text : texts(root)) {
			System.out.println("   " + text);
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target", activity.getClass().getSimpleName() + ".png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("   picture: " + file.getPath());
	}
}
