package com.norrario.framework.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A count shown on a tab (e.g. new voicemails). Whoever sets it decides when it shows.
 */
public class BadgeView extends TextView {

	private int mBadgeCount;

	public BadgeView(Context context) {
		super(context);
	}

	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BadgeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public int getBadgeCount() {
		return mBadgeCount;
	}

	public void setNewValue(int count) {
		mBadgeCount = count;
		setText(String.valueOf(count));
	}
}
