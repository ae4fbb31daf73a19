package com.zalvilor.mystock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvilor.action.ImageAction;
import com.zalvilor.component.KLineView;
import com.zalvilor.component.PullToRefreshListView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Runs the app's screens under Robolectric against the stand-in server (stubs/server): one server for
 * the whole run, its seed state restored before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {

	protected StubServer server;
	protected StockApplication app;
	protected ActivityController<MainActivity> mainController;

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

	/**
	 * Starts the app as the launcher does, logged in as a seeded user (uid 0: nobody): the splash, then
	 * the main screen, whose controller stays in mainController. The welcome guide of a first start is
	 * passed by.
	 */
	protected MainActivity startApp(long uid) {
		if (uid > 0) {
			loginAs(uid);
		}
		app.saveData2Pref("PREF_FIRSTENTER_SPLASH", false);
		open(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		settle(1100);
		Intent main = nextStarted();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		mainController = Robolectric.buildActivity(MainActivity.class, main).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return mainController.get();
	}

	/** Opens the activity that the app started last, which must be of this class. */
	protected <T extends Activity> T follow(Class<T> cls) {
		Intent next = nextStarted();
		assertNotNull("nothing started", next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return open(cls, next);
	}

	/** Drags the list by the finger: down at its top (refresh) or up at its end (load more). */
	protected static void pull(PullToRefreshListView pv, boolean down) {
		ListView lv = pv.getRefreshableView();
		lv.setSelection(down ? 0 : lv.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		lv.scrollListBy(down ? -10000 : 10000);
		shadowOf(Looper.getMainLooper()).idle();
		long t = SystemClock.uptimeMillis();
		float x = pv.getWidth() / 2f, y = pv.getHeight() / 2f, dy = down ? 400 : -400;
		pv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int k = 1; k <= 4; k++) {
			pv.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 10, MotionEvent.ACTION_MOVE, x, y + dy * k / 4, 0));
		}
		pv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y + dy, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The row shown for an adapter position, scrolled into view and laid out. */
	protected static View row(ListView lv, int position) {
		int p = position + lv.getHeaderViewsCount();
		settle(60);
		if (p < lv.getFirstVisiblePosition() || p > lv.getLastVisiblePosition()) {
			lv.setSelection(p);
			settle(60);
		}
		View v = lv.getChildAt(p - lv.getFirstVisiblePosition());
		assertNotNull("row " + position, v);
		return v;
	}

	/** Puts the device on this kind of network (ConnectivityManager.TYPE_WIFI, TYPE_MOBILE). */
	protected static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
				true, NetworkInfo.State.CONNECTED));
	}

	/** What another user does in his own app: a form posted with his token; returns the JSON reply. */
	protected String postAs(long uid, String url, String... keysAndValues) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("token", server.login(uid));
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < keysAndValues.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
						.append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
			}
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			assertEquals(200, c.getResponseCode());
			try (InputStream in = new GZIPInputStream(c.getInputStream())) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new AssertionError(e);
		}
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

	/** Clicks any view (click takes a view id of an activity). */
	protected static void tap(View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger down and up on the view. */
	protected static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Draws the chart's screen once, as the system does (which Robolectric's default graphics leave
	 * out); then whether the chart shows data.
	 */
	protected static boolean charted(KLineView kv) {
		View root = kv.getRootView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		return kv.isShown() && kv.state == KLineView.STATE.DRAWING && !kv.data.isEmpty();
	}

	/** The text of a TextView inside parent. */
	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The list view of a screen's list, pulled or plain. */
	protected static ListView lv(Activity a, int id) {
		View v = a.findViewById(id);
		return v instanceof PullToRefreshListView ? ((PullToRefreshListView) v).getRefreshableView() : (ListView) v;
	}

	/** Hands the finished callee's result to the caller that started it for a result. */
	protected static void returnTo(Activity caller, Activity callee) {
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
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
