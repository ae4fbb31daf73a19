package com.zalvilor.mystock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.zalvilor.action.ImageAction;

import stubserver.StubServer;

/**
 * Runs the app's screens under Robolectric against the stand-in server (stubs/server): one server for
 * the whole run, its seed state restored before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

	protected StubServer server;
	protected StockApplication app;

	@Before
	public void startServer() {
		server = StubServer.start();
		server.reset();
		// the application's static login mirror outlives one test's application
		StockApplication.uid = 0;
		StockApplication.token = null;
		app = (StockApplication) RuntimeEnvironment.getApplication();
		// the screen list is static: screens of earlier tests would count as the top one
		ActivityManager.getInstance().getActivityList().clear();
		// the faces and topic logos are cached, as after an earlier visit: Robolectric's decoder
		// throws on a cache file that a download is still writing, where Android's returns null
		ImageAction loader = new ImageAction(18, null);
		for (int i = 1; i <= 3; i++) {
			loader.getBitmapByUrl("http://img.stockapp.example/pic/topic" + i + ".png");
		}
		for (long uid = 1001; uid <= 1004; uid++) {
			loader.getBitmapByUrl("http://img.stockapp.example/imagecenter/face/" + uid + ".jpg");
		}
	}

	/** Lets the requests still on their way answer within this test, not in the next one. */
	@After
	public void settleLateReplies() {
		settle(500);
	}

	/** Logs a seeded user in as LoginActivity does after the server accepted him. */
	protected void loginAs(long uid) {
		StubServer.User u = server.user(uid);
		app.setLoginUser(uid, u.nick, "", server.login(uid));
	}

	/** Runs the main looper (and its clock) while background tasks answer, until done or 10 s pass. */
	protected static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets background tasks and the main looper settle for a while. */
	protected static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	protected static <T extends Activity> T open(Class<T> cls) {
		return open(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	/** The next activity the app started, or null. */
	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		if (v == null) {
			throw new AssertionError("no view " + a.getResources().getResourceEntryName(id));
		}
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Every text shown on the screen, joined by newlines. */
	protected static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}
}
