package com.norrario.mercury.harness;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * Plays Android and the user for the app under Robolectric: starts the launcher activity as Android does,
 * follows the activities that the app starts (delivering results to the screens that asked for them), lets
 * time pass for the app's timers and background work, and reads what a screen shows.
 */
public class Phone {

	private static class Screen {
		final ActivityController<? extends Activity> controller;
		final int requestCode;
		Screen(ActivityController<? extends Activity> controller, int requestCode) {
			this.controller = controller;
			this.requestCode = requestCode;
		}
	}

	private final List<Screen> stack = new ArrayList<Screen>();
	private boolean print;

	/** Prints each screen that is shown, with its visible text. */
	public Phone printing() {
		print = true;
		return this;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the app from its launcher entry, as Android does. */
	public Activity launch() {
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return start(launcher, -1);
	}

	/** Starts a screen with an explicit intent, as another app or the system would. */
	public Activity start(Intent intent, int requestCode) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
			stack.add(new Screen(c, requestCode));
			c.setup().windowFocusChanged(true); // the window gets focus as on a device
			shown(c.get());
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The screen on top. */
	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	/**
	 * Lets the app run: the main looper and background threads, timers included, until nothing is pending or
	 * the condition holds; each screen the app starts is opened and each finished one closed.
	 */
	public boolean run(long maxMillis, BooleanSupplier until) {
		long end = System.currentTimeMillis() + maxMillis;
		do {
			ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
			step();
			if (until != null && until.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		} while (System.currentTimeMillis() < end);
		return until == null;
	}

	/** Runs until the given screen is on top. */
	public <T extends Activity> T waitFor(final Class<T> cls, long maxMillis) {
		run(maxMillis, () -> cls.isInstance(top()));
		if (!cls.isInstance(top())) {
			throw new AssertionError("expected " + cls.getSimpleName() + " on top, but it is " + describeTop());
		}
		return cls.cast(top());
	}

	/** Runs for a while, then returns the top screen. */
	public Activity settle(long millis) {
		run(millis, null);
		return top();
	}

	private String describeTop() {
		Activity a = top();
		return a == null ? "nothing" : a.getClass().getSimpleName() + " " + text(a);
	}

	/** Opens started screens and closes finished ones, delivering results. */
	private void step() {
		boolean changed = true;
		while (changed) {
			changed = false;
			for (int i = stack.size() - 1; i >= 0; i--) {
				Activity a = stack.get(i).controller.get();
				if (a.isFinishing() || a.isDestroyed()) {
					close(i);
					changed = true;
					break;
				}
			}
			Intent next = shadowOf(app()).getNextStartedActivity();
			if (next != null) {
				ComponentName cn = next.getComponent();
				if (cn != null && cn.getPackageName().equals(app().getPackageName())) {
					int request = requestCodeFor(next);
					Activity below = top();
					if (below != null) {
						pauseTop();
					}
					start(next, request);
				} else {
					external.add(next);
				}
				changed = true;
			}
		}
	}

	/** Intents for other apps (dialer, SMS, browser, contacts editor) that the app started. */
	public final List<Intent> external = new ArrayList<Intent>();

	private int requestCodeFor(Intent intent) {
		Activity below = top();
		if (below == null) {
			return -1;
		}
		ShadowActivity.IntentForResult r = shadowOf(below).peekNextStartedActivityForResult();
		if (r != null && r.intent.filterEquals(intent)) {
			shadowOf(below).getNextStartedActivityForResult();
			return r.requestCode;
		}
		return -1;
	}

	private void pauseTop() {
		Screen s = stack.get(stack.size() - 1);
		try {
			s.controller.pause().stop();
		} catch (RuntimeException e) {
			// a screen that already left the foreground
		}
	}

	private void close(int index) {
		Screen s = stack.remove(index);
		Activity a = s.controller.get();
		ShadowActivity sa = shadowOf(a);
		if (!a.isDestroyed()) {
			try {
				s.controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already paused or stopped
			}
		}
		if (index == stack.size() && !stack.isEmpty()) {
			Screen below = stack.get(stack.size() - 1);
			if (s.requestCode >= 0) {
				shadowOf(below.controller.get()).receiveResult(s.controller.getIntent(), sa.getResultCode(), sa.getResultIntent());
			}
			below.controller.restart().start().resume().windowFocusChanged(true);
			shown(below.controller.get());
		}
	}

	private void shown(Activity a) {
		if (print) {
			System.out.println("[screen] " + a.getClass().getSimpleName() + ": " + text(a));
		}
	}

	/**
	 * Switches the tab screen on top to the tab at this index, as a tap on its indicator does, and returns that
	 * tab's activity (hosted by the screen's LocalActivityManager, see TabShadows).
	 */
	public Activity tab(int index) {
		TabHost host = (TabHost) top().findViewById(android.R.id.tabhost);
		host.setCurrentTab(index);
		run(300, null);
		LocalActivityManager tabs = ReflectionHelpers.getField(host, "mLocalActivityManager");
		return tabs.getCurrentActivity();
	}

	/** Presses Back on the top screen. */
	public void back() {
		top().onBackPressed();
		run(300, null);
	}

	/** The text that a screen shows: its visible views' texts and the hints of empty fields. */
	public static String text(Activity a) {
		StringBuilder sb = new StringBuilder();
		collect(a.getWindow().getDecorView(), sb);
		return sb.toString().trim();
	}

	public static String text(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString().trim();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			CharSequence s = t.getText();
			if ((s == null || s.length() == 0) && v instanceof EditText && t.getHint() != null) {
				s = "[" + t.getHint() + "]";
			}
			if (s != null && s.length() > 0) {
				sb.append(s.toString().replace('\n', ' ')).append(" | ");
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}

	/** The dialog on screen, if any. */
	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** The text of the dialog on screen, or "" when none shows. */
	public static String dialogText() {
		Dialog d = dialog();
		if (d == null) {
			return "";
		}
		return text(d.getWindow().getDecorView());
	}

	/** Presses a button of the alert dialog on screen (DialogInterface.BUTTON_POSITIVE, …). */
	public void press(int which) {
		AlertDialog d = (AlertDialog) dialog();
		d.getButton(which).performClick();
		run(300, null);
	}

	/** Taps a view of the top screen by id. */
	public void tap(int id) {
		View v = top().findViewById(id);
		if (v == null) {
			throw new AssertionError("no view " + id + " on " + describeTop());
		}
		v.performClick();
		run(300, null);
	}

	/** Types into a field of the top screen, focusing it first as a tap does. */
	public void type(int id, String s) {
		TextView field = (TextView) top().findViewById(id);
		field.requestFocus();
		shadowOf(top()).setCurrentFocus(field);
		field.setText(s);
	}
}
