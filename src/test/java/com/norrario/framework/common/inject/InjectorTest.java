/*
 * Starts MtvActivity under the app's runner, then checks two things: the web view found by id has
 * already loaded its page, and the back button's click handler finishes the screen.
 */
package com.norrario.framework.common.inject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.norrario.mercury.R;
import com.norrario.mercury.controllers.MtvActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.norrario.mercury.harness.AppRunner;
import org.robolectric.annotation.Config;

/** A screen whose views come only from its private @InjectView fields works after setContentView. */
@RunWith(AppRunner.class)
public class InjectorTest {

	@Test
	public void injectedViewsAreTheLayoutsViews() {
		MtvActivity activity = Robolectric.setupActivity(MtvActivity.class);
		WebView web = (WebView) activity.findViewById(R.id.mtv_text1);
		// Robolectric's shadow records the URL instead of loading it. A non-null match therefore
		// shows that the injected field held the layout's own WebView when the activity set it up.
		assertEquals("http://vvm-test.example/app/user.html", shadowOf(web).getLastLoadedUrl());
		activity.findViewById(R.id.backButton).performClick();
		assertTrue(activity.isFinishing());
	}
}
