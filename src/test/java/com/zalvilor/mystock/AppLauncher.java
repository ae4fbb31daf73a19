package com.zalvilor.mystock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The start: runs the app as Android would, under Robolectric, against the stand-in server and broker.
 * It starts the manifest's MAIN/LAUNCHER activity, follows every activity that it starts, and prints
 * each screen's class and visible texts; where native graphics load (x86_64) it also writes
 * target/screens/NN-Screen.png. Not part of the test suite (see README for the command).
 */
@RunWith(AppLauncher.Runner.class)
public class AppLauncher {

	public static class Runner extends RobolectricTestRunner {
		static {
			if ("amd64".equals(System.getProperty("os.arch"))) {
				System.setProperty("robolectric.graphicsMode", "NATIVE");
			}
		}

		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}
	}

	@Test
	public void start() throws Exception {
		StubServer.start();
		try {
			Intent next = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			for (int n = 1; next != null && n <= 10; n++) {
				Activity a = show(next);
				System.out.println("== screen " + n + ": " + a.getClass().getName());
				System.out.print(JobTestBase.texts(a.getWindow().getDecorView()));
				screenshot(a, n);
				next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
		} finally {
			StubServer.stop();
		}
	}

	private static Activity show(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(cls, intent).setup().get();
		// the splash keeps its screen for a second, and tasks answer from the stand-in server
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(30);
		}
		return a;
	}

	private static void screenshot(Activity a, int n) {
		if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
			return;
		}
		View v = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new android.graphics.Canvas(b));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir,
				String.format("%02d-%s.png", n, a.getClass().getSimpleName())))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			System.out.println("(no screenshot: " + e + ")");
		}
	}
}
