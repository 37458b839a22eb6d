package com.norrario.mercury.harness;

import static org.robolectric.Shadows.shadowOf;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

/**
 * Lets a tab screen host its tab activities under Robolectric as on a device. Robolectric's own ShadowTabHost
 * keeps the tabs in a list and starts no tab activity, and Android's LocalActivityManager launches through parts of
 * ActivityThread that Robolectric lacks. Here Android's own TabHost and TabSpec run, and LocalActivityManager
 * creates each tab's activity (with the tab screen as its parent and the tab's tag as its id) through Robolectric,
 * bringing it to the state that the manager is in: created, as the host dispatches no resume. The host's
 * dispatchDestroy destroys them.
 * Registered in src/test/resources/com/norrario/mercury/robolectric.properties.
 */
public class TabShadows {

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(LocalActivityManager.class)
	public static class LocalActivities {

		@RealObject
		private LocalActivityManager real;
		private final Map<String, ActivityController<? extends Activity>> children =
				new HashMap<String, ActivityController<? extends Activity>>();
		private String current;
		private boolean created;

		@Implementation
		protected void dispatchCreate(Bundle state) {
			created = true;
		}

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			if (!created) {
				throw new IllegalStateException("Activities can't be added until the containing group has been created.");
			}
			ActivityController<? extends Activity> c = children.get(id);
			if (c == null) {
				try {
					@SuppressWarnings("unchecked")
					Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
					c = Robolectric.buildActivity(cls, intent);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				Activity parent = ReflectionHelpers.getField(real, "mParent");
				ReflectionHelpers.setField(Activity.class, c.get(), "mParent", parent);
				shadowOf(c.get()).setParent(parent);
				ReflectionHelpers.setField(Activity.class, c.get(), "mEmbeddedID", id);
				children.put(id, c);
				c.create();
			}
			current = id;
			return c.get().getWindow();
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> c : children.values()) {
				c.destroy();
			}
			children.clear();
			current = null;
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> c = children.get(id);
			return c == null ? null : c.get();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : getActivity(current);
		}

		@Implementation
		protected String getCurrentId() {
			return current;
		}
	}
}
