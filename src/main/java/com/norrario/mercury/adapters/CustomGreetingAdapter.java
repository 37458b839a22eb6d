/*
 * Extends the greeting list so that one greeting, chosen by its id, is hidden from the list and
 * every other row gets working play and config buttons. getItemViewType marks the active greeting
 * as IGNORE_ITEM_VIEW_TYPE, and getView returns one shared invisible view for it. Other rows are
 * built by the parent, then tagged with their position, with this adapter set as their click
 * listener. onClick reads that tag back and passes the greeting's id to the play or config
 * listener given to the constructor.
 */
package com.norrario.mercury.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.norrario.framework.model.Greeting;
import com.norrario.mercury.R;

import java.util.List;

public class CustomGreetingAdapter extends GreetingAdapter implements
		View.OnClickListener {
	private OnClickItemPlayBackListener mPlayListener;
	private OnClickItemConfigListener mConfigListener;
	private View mEmptyView;
	/**
	 * Starts as "-1", so no row is hidden until setActiveGreeting is called, unless a greeting
	 * really has that id.
	 */
	private String mActiveGreetingId = "-1";

	/**
	 * notifyDataSetChanged makes the list ask for view types again, so the old active row comes
	 * back and the new one collapses.
	 */
	public void setActiveGreeting(String key) {
		this.mActiveGreetingId = key;
		notifyDataSetChanged();
	}

	/**
	 * Searches mAllList rather than the shown list, so the active greeting is found even when a
	 * filter hides it; returns null when no id matches.
	 */
	public Greeting getActiveGreeting() {
		Greeting active = null;
		for (Greeting it : mAllList) {
			if (mActiveGreetingId.equals(it.getmId())) {
				active = it;
				break;
			}
		}
		return active;
	}

	public CustomGreetingAdapter(Context context, int resource,
			int textViewResourceId, List<Greeting> objects,
			OnClickItemPlayBackListener playListener,
			OnClickItemConfigListener configListener) {
		super(context, resource, textViewResourceId, objects);
		mPlayListener = playListener;
		mConfigListener = configListener;
		// One GONE view stands in for the active row; because that row reports
		// IGNORE_ITEM_VIEW_TYPE, the list does not recycle this view into other positions.
		mEmptyView = new View(context);
		mEmptyView.setVisibility(View.GONE);
	}

	@Override
	public int getItemViewType(int position) {
		Greeting it = getItem(position);
		return mActiveGreetingId.equals(it.getmId()) ? IGNORE_ITEM_VIEW_TYPE
				: super.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return super.getViewTypeCount() + 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		if (getItemViewType(position) == IGNORE_ITEM_VIEW_TYPE) {
			v = mEmptyView;
		} else {
			v = super.getView(position, convertView, parent);

			// Configure listeners
			View playBtn = v.findViewById(R.id.greeting_cell_play);
			View configBtn = v.findViewById(R.id.greeting_cell_config);
			playBtn.setOnClickListener(this);
			configBtn.setOnClickListener(this);
			// Each bind overwrites the tags, so a recycled row always points at its current
			// position for onClick.
			playBtn.setTag(position);
			configBtn.setTag(position);
		}
		return v;
	}

	public interface OnClickItemPlayBackListener {

		public void onClickItemPlay(String activeGreetingId, int position);

		public void onClickItemStop(String activeGreetingId, int position);

	}

	public interface OnClickItemConfigListener {

		public void onClickItemConfig(String activeGreetingId, int position);

	}

	@Override
	public void onClick(View v) {
		// The tag holds the position from the last getView, and getItem reads it from the shown
		// (possibly filtered) list.
		int position = (Integer) v.getTag();
		Greeting it = getItem(position);
		switch (v.getId()) {
		case R.id.greeting_cell_play:
			mPlayListener.onClickItemPlay(it.getmId(), position);
			break;
		case R.id.greeting_cell_config:
			mConfigListener.onClickItemConfig(it.getmId(), position);
			break;
		default:
			break;
		}
	}
}
