/*
 * Stand-in for Android-ViewPagerIndicator's PageIndicator (the library is served by no registry),
 * written from its callers (WellcomeActivity, TutoActivity, SyncActivity, ActivateSuccess).
 */
package com.viewpagerindicator;

import android.support.v4.view.ViewPager;

public interface PageIndicator {

	/** Shows the pages of this pager, and follows it from now on. */
	public void setViewPager(ViewPager view);
}
