/*
 * Simulates drags on a RefreshableListView with two rows and counts onRefresh calls. A long pull
 * refreshes, a short pull does not, and no second refresh starts until completeRefreshing is
 * called.
 */
package com.norrario.framework.widgets;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.norrario.mercury.harness.AppRunner;
import org.robolectric.annotation.Config;

/** Pulling the voicemail list down from its top asks for a refresh; a short pull does not. */
@RunWith(AppRunner.class)
public class RefreshableListViewTest {

	private int refreshes;

	@Test
	public void pullFromTopRefreshes() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		RefreshableListView list = new RefreshableListView(activity);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] { "a", "b" }));
		activity.setContentView(list);
		list.setOnRefreshListener(new RefreshableListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshes++;
			}
		});
		// The list adds one header view of its own in front of the adapter's rows.
		assertEquals(1, list.getHeaderViewsCount());

		// A 20-pixel drag is below the distance that triggers a refresh.
		pull(list, 20);
		assertEquals(0, refreshes);
		pull(list, 300);
		assertEquals(1, refreshes);
		pull(list, 300);
		// While a refresh is still in progress, another full pull is ignored.
		assertEquals("no second refresh while refreshing", 1, refreshes);
		list.completeRefreshing();
		pull(list, 300);
		assertEquals(2, refreshes);
	}

	private static void pull(RefreshableListView list, float distance) {
		long t = SystemClock.uptimeMillis();
		// Each pull presses at y = 5, then moves and lifts at 5 + distance, with events 10 ms
		// apart.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 5 + distance, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 5 + distance, 0));
	}
}
