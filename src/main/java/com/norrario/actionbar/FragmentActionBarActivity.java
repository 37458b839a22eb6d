package com.norrario.actionbar;

import android.support.v4.app.FragmentActivity;

/**
 * Base activity of the fragment-based screens (MainTabFragment): a FragmentActivity whose title
 * bar is the platform's own.
 */
public class FragmentActionBarActivity extends FragmentActivity {
}
