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
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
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
		int requestCode;
		/** the intent that the screen asking for the result started (this screen's own, unless forwarded) */
		Intent asked;
		/** results for this screen from ones that finished while it wasn't on top: given when it comes back */
		final List<Runnable> results = new ArrayList<Runnable>();
		Screen(ActivityController<? extends Activity> controller, int requestCode) {
			this.controller = controller;
			this.requestCode = requestCode;
			this.asked = controller.getIntent();
		}
	}

	private final List<Screen> stack = new ArrayList<Screen>();
	/** Android's service and sync managers for the app's own services. */
	private final Services services = new Services();
	private boolean print;

	/** Prints each screen that is shown, with its visible text. */
	public Phone printing() {
		print = true;
		return this;
	}

	/** The phone's IMEI, as the device reports it from the start of the app's process (PhoneTelephony). */
	public static String imei() {
		return PhoneTelephony.imei();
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
			focus(c.get());
			shown(c.get());
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Robolectric leaves an activity's current focus unset; on a device it is the view that has the focus in
	 * its window, first the one that a new window gives it (targetSdkVersion below 28).
	 */
	private static void focus(Activity a) {
		View root = a.getWindow().getDecorView();
		if (root.findFocus() == null) {
			root.restoreDefaultFocus();
		}
		shadowOf(a).setCurrentFocus(root.findFocus());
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
			if (exited) {
				return until == null;
			}
			act(() -> {
				ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
				step();
			});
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

	/** True once the app ended its process (System.exit); the screens are gone then. */
	public boolean exited;

	static {
		// System.exit from the app ends its process on a phone; here it would end the test run, so it throws
		// AppExit at the app's call instead, and the harness takes the process as ended
		if (System.getSecurityManager() == null) {
			System.setSecurityManager(new SecurityManager() {
				@Override
				public void checkPermission(java.security.Permission perm) {
				}

				@Override
				public void checkPermission(java.security.Permission perm, Object context) {
				}

				@Override
				public void checkExit(int status) {
					StackTraceElement[] st = new Throwable().getStackTrace();
					for (int i = 0; i + 1 < st.length; i++) {
						if (st[i].getClassName().equals("java.lang.System") && st[i].getMethodName().equals("exit")) {
							if (st[i + 1].getClassName().startsWith("com.norrario.")) {
								throw new AppExit();
							}
							return;
						}
					}
				}
			});
		}
	}

	/** What the app's System.exit throws under the harness. */
	public static class AppExit extends Error {
		AppExit() {
			super("the app ended its process");
		}
	}

	/** Does what the user or the phone does; an exit of the app on the way ends its process. */
	private void act(Runnable r) {
		try {
			r.run();
		} catch (Error e) {
			if (!e.getClass().getSimpleName().equals("AppExit")) { // (the class of whichever sandbox set the trap)
				throw e;
			}
			exited = true;
			stack.clear();
		}
	}

	private static Screen top(List<Screen> stack) {
		return stack.get(stack.size() - 1);
	}

	/** Opens started screens and closes finished ones, delivering results. */
	private void step() {
		services.step();
		boolean changed = true;
		while (changed) {
			changed = false;
			// a screen started as its starter finishes goes on top of it, so the one below isn't resumed between
			Intent next = shadowOf(app()).getNextStartedActivity();
			if (next != null) {
				ComponentName cn = next.getComponent();
				if (cn != null && cn.getPackageName().equals(app().getPackageName())) {
					int request = requestCodeFor(next);
					Intent asked = next;
					if ((next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0 && !stack.isEmpty()) {
						// the starter hands the request it was started with on to the new screen
						request = top(stack).requestCode;
						asked = top(stack).asked;
						top(stack).requestCode = -1;
					}
					Activity below = top();
					if (below != null) {
						pauseTop();
					}
					start(next, request);
					top(stack).asked = asked;
				} else {
					external.add(next);
				}
				changed = true;
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				Activity a = stack.get(i).controller.get();
				if (a.isFinishing() || a.isDestroyed()) {
					close(i);
					changed = true;
					break;
				}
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
		if (index > 0 && s.requestCode >= 0) {
			// the result goes to the screen that asked, as it comes back to the top (at once, or later when the
			// finished one wasn't on top)
			final Activity asker = stack.get(index - 1).controller.get();
			final int code = sa.getResultCode();
			final Intent data = sa.getResultIntent();
			stack.get(index - 1).results.add(() -> shadowOf(asker).receiveResult(s.asked, code, data));
		}
		// a screen below that has finished too (an exit broadcast) is closed next, not resumed
		if (index == stack.size() && !stack.isEmpty() && !top(stack).controller.get().isFinishing()) {
			Screen below = stack.get(stack.size() - 1);
			List<Runnable> results = new ArrayList<Runnable>(below.results);
			below.results.clear();
			for (Runnable r : results) {
				r.run();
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

	/** Presses Back: the key goes down and up through the top screen's window, as on a device. */
	public void back() {
		final Activity a = top();
		act(() -> {
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		});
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

	/** The dialog on screen, if any: the last shown that still shows (one shown later may be gone already). */
	public static Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) {
				return shown.get(i);
			}
		}
		return null;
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
		act(() -> d.getButton(which).performClick());
		run(300, null);
	}

	/** Picks the item with this text from the list dialog on screen (a context menu, a list of choices). */
	public void choose(String item) {
		ListView list = ((AlertDialog) dialog()).getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (item.equals(String.valueOf(list.getItemAtPosition(i)))) {
				Object entry = list.getItemAtPosition(i);
				if (entry instanceof android.view.MenuItem && ((android.view.MenuItem) entry).getIntent() != null) {
					// a menu item that starts another app does so on its menu's context: the screen on the
					// Androids that the app targets, a context that can't start screens without a new task now
					ReflectionHelpers.setField(ReflectionHelpers.getField(entry, "mMenu"), "mContext", top());
				}
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
				run(300, null);
				return;
			}
		}
		throw new AssertionError("no item " + item + " in " + dialogText());
	}

	/** Presses and holds a view, as for its context menu; the menu shows as a list dialog (see choose). */
	public void longPress(View v) {
		act(() -> v.performLongClick());
		run(300, null);
	}

	/** Presses Menu on a screen (a tab's own screen for a tab) and picks the item with this title. */
	public void menu(Activity screen, String item) {
		org.robolectric.fakes.RoboMenu m = new org.robolectric.fakes.RoboMenu(screen);
		if (screen.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, m)
				&& screen.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, m)) {
			for (int i = 0; i < m.size(); i++) {
				final android.view.MenuItem mi = m.getItem(i);
				if (mi.isVisible() && item.equals(String.valueOf(mi.getTitle()))) {
					act(() -> screen.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, mi));
					run(300, null);
					return;
				}
			}
		}
		throw new AssertionError("no menu item " + item + " on " + screen.getClass().getSimpleName());
	}

	/** Taps a view of the top screen by id. */
	public void tap(int id) {
		View found = top().findViewById(id);
		TabHost host = (TabHost) top().findViewById(android.R.id.tabhost);
		if (found == null && host != null) {
			// the current tab's views: its own window, shown inside the tab screen's
			LocalActivityManager tabs = ReflectionHelpers.getField(host, "mLocalActivityManager");
			found = tabs.getCurrentActivity().findViewById(id);
		}
		final View v = found;
		if (v == null) {
			throw new AssertionError("no view " + id + " on " + describeTop());
		}
		act(() -> v.performClick());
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
