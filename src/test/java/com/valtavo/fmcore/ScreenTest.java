/*
 * Gives the screen tests a per-test game server, started on the port parsed from the game_url
 * string and reset before and after each test. Before each test it also clears the static state
 * that would otherwise leak between tests in one JVM: Login's flags and the shared image cache.
 * The helpers drive Robolectric's paused main looper while server requests run on background
 * threads. Tests therefore follow the order start, click, waitFor or started, then read the views.
 * A security manager installed once per class load allows every permission and refuses only the
 * exits that come from Login.
 */
package com.valtavo.fmcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.facebook.android.Facebook;
import com.valtavo.fmcore.plantillas.CommonActivity;
import com.valtavo.utils.Database;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Base of the tests that run the screens against the stand-in game server, on the port that the launcher's
 * setting names; each test has a new app, so a new store. Login.onDestroy ends the process: the app's exit is refused
 * here so that the JVM goes on.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class ScreenTest {

	/**
	 * Reassigned in every startServer. Subclasses set replies on it and read the requests it
	 * recorded.
	 */
	protected static GameServer server;

	static {
		// The empty checkPermission lets every other check pass; only checkExit can refuse.
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission perm) { }
			@Override public void checkExit(int status) {
				// Any frame whose class name starts with that prefix refuses the exit, so Login's
				// inner classes count too.
				for (StackTraceElement e : new Throwable().getStackTrace()) {
					if (e.getClassName().startsWith("com.valtavo.fmcore.Login")) throw new SecurityException("exit refused in tests");
				}
			}
		});
	}

	@Before
	public void startServer() throws Exception {
		String url = RuntimeEnvironment.getApplication().getString(R.string.game_url);
		server = GameServer.start(Integer.parseInt(url.replaceAll(".*:(\\d+)/?$", "$1")));
		// Clears the requests and replies that a previous test left behind on the shared server.
		server.reset();
		// Static fields outlive the activity, so each test puts them back to the state of a fresh
		// launch.
		Login.firstTime = true;
		Login.fromLogout = false;
		// A new app is a new process: no image cache thread of an earlier test's app (and its deleted or filled folder).
		if (CommonActivity.dcache != null) CommonActivity.dcache.stopThread();
		CommonActivity.dcache = null;
	}

	@After
	public void forgetReplies() {
		// Requests still in flight end first: their replies would write the next test's store.
		waitForAnswers();
		server.reset();
	}

	/** Waits until the requests that the screens have sent so far are answered (their tasks run one after another). */
	protected static void waitForAnswers() {
		// The serial executor runs tasks one after another, so when this empty task completes,
		// every task queued before it has finished. After 15 seconds the wait fails the test.
		FutureTask<Void> done = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(done);
		try {
			done.get(15, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new AssertionError("the requests are still running", e);
		}
	}

	/** Opens this test's store with these session values (key, value, key, value ...), as a player's earlier visits left them. */
	protected static void storeSession(String... keysAndValues) {
		Database.initialize(RuntimeEnvironment.getApplication());
		// Arguments are taken in pairs; an odd count throws on the last key's missing value.
		for (int i = 0; i < keysAndValues.length; i += 2) Database.db.setVarSession(keysAndValues[i], keysAndValues[i + 1]);
	}

	/** Runs the main looper until the condition holds (the screens' requests run on real threads). */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// Each round idles the main looper, then sleeps 10 ms so that background threads can post
		// their results. The test fails once 15 seconds pass without the condition holding.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		// One last idle runs whatever was posted together with the result that satisfied the
		// condition.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts a screen as the host does: created, started, resumed and visible. */
	protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
		// setup() runs create, start, post-create, resume and makes the window visible.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Waits for the screen to start another one, and starts that one. */
	protected static <T extends Activity> T next(Activity from, Class<T> screen) {
		return start(screen, started(from, screen));
	}

	/** Waits for the screen to start another one and gives its intent, without starting it. */
	protected static Intent started(Activity from, Class<? extends Activity> screen) {
		Intent[] started = new Intent[1];
		// getNextStartedActivity removes the intent from the queue, so it is kept in the array for
		// the assert and the return.
		waitFor(screen.getSimpleName() + " to be started", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(screen.getName(), started[0].getComponent().getClassName());
		return started[0];
	}

	/** Has the sign-in stand-in keep what goes to its feed dialog: the slot holds it once the dialog is opened. */
	protected static Bundle[] feedDialog() {
		Bundle[] sent = new Bundle[1];
		// Replaces the shared static instance. Parameters are recorded before calling through, so
		// the slot is filled even if the real dialog fails.
		CommonActivity.facebook = new Facebook("stand-in") {
			@Override
			public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
				sent[0] = parameters;
				super.dialog(context, action, parameters, listener);
			}
		};
		return sent;
	}

	/** The texts that the visible text views of the screen show. */
	protected static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		// A view that isn't visible drops its whole subtree. Otherwise texts come out in
		// depth-first order and empty texts are left out.
		if (view.getVisibility() != View.VISIBLE) return out;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return out;
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The text of the app's dialog that shows, or "" when none shows. */
	protected static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only the latest dialog is checked, and it must still be showing and hold a dialog_text
		// view; otherwise the result is "".
		TextView t = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.dialog_text);
		return t == null ? "" : t.getText().toString();
	}

	/** Where the view is in the window once the screen is laid out again. */
	protected static int[] at(Activity a, int id) {
		// Idles first so that a pending layout pass runs before the position is read.
		shadowOf(Looper.getMainLooper()).idle();
		int[] xy = new int[2];
		a.findViewById(id).getLocationInWindow(xy);
		return xy;
	}

	protected static boolean shown(Activity a, int id) {
		View v = a.findViewById(id);
		// isShown also needs every ancestor to be visible and attached, so a view inside a hidden
		// panel reads false.
		return v != null && v.isShown();
	}
}
