/*
 * Base list adapter for voicemail rows. It works out the row count and each row's kind from the
 * loaded data, and keeps the playback state (mPaused, mCurrentPlaying, mCurrentId) shared by the
 * click handlers. Each handler updates that state, then passes the event to the optional
 * OnClickPlayBackListener.
 */
package com.norrario.framework.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrario.framework.model.VoiceMail;
import com.github.droidfu.adapters.ListAdapterWithProgress;

public abstract class VoiceMailAdapter extends ListAdapterWithProgress<VoiceMail>{
	protected LayoutInflater mInflater;
	protected View mExtraRowView;
	protected View mEmptyView;
	/**
	 * Row type codes from getItemViewType. An ordinary row is 0, which is why getViewTypeCount
	 * returns 3.
	 */
	protected final int EMPTY_VIEW = 1;
	protected final int MORE_RESULTS_VIEW = 2; 
	private int NUM_MAX_RESULTS = 20;
	protected OnClickPlayBackListener mPlayBackListener;

	public abstract class ViewHolder {
		public TextView inboxNameTextView;
		public TextView inboxSubtitleTextView;
		public TextView timeTextView;
		public TextView durationTextView;
		public ImageView inboxContactImg;
		public ImageView inboxPlayImageView;
		public ImageView platformImg;
		public ImageView urgentImg;

		protected ViewHolder() {}
	}
	
	public VoiceMailAdapter(Activity activity, AbsListView listView, int progressDrawableResourceId, OnClickPlayBackListener playBackListener) {
      super(activity, listView, progressDrawableResourceId);
      this.mInflater = LayoutInflater.from(activity);
      this.mPlayBackListener = playBackListener;
      mCtx = activity;
  }
	
	@Override
	public int getItemViewType(int position) {
		int ret = 0;

		// Example with NUM_MAX_RESULTS 20 and 20 voicemails: getCount is 21, so position 20 is the
		// last row. It is EMPTY_VIEW if an empty view is set; otherwise 20 % 20 == 0 makes it
		// MORE_RESULTS_VIEW.
		if ( position != 0 && position == getCount() - 1 && mEmptyView != null ) {
			ret = EMPTY_VIEW;
		} else if ( position == getCount() - 1 && getData().size() > 0 && getData().size() % NUM_MAX_RESULTS == 0 ) {
			ret = MORE_RESULTS_VIEW;
		}

		return ret;
	}
	
	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getCount() {
		// One trailing row is added when an empty view is set or the size is a positive multiple
		// of NUM_MAX_RESULTS. With no empty view, 7 items give 7 and 40 give 41; null data gives
		// 1.
		return getData() != null ? ( mEmptyView == null && ( getData().size() % NUM_MAX_RESULTS != 0 || getData().size() <= 0 ) ? getData().size() : getData().size() + 1 ): 1;
	}

	public void setEmptyView(int layoutResourceId) {
		this.mEmptyView = mInflater.inflate(layoutResourceId, null);
	}
	
	public void setEmptyView(View layout) {
		this.mEmptyView = layout;
	}

	public void setExtraRowView(int layoutResourceId) {
		this.mExtraRowView = mInflater.inflate(layoutResourceId, null);
	}
	
	protected boolean mPaused;
	/**
	 * -1 means no row is playing. allStoped sets it back to -1 and sets mCurrentId to null.
	 */
	protected int mCurrentPlaying = -1;
	protected String mCurrentId = "-1";
	
	protected Context mCtx;
	
	public int getCurrentPlay(){
		return mCurrentPlaying;
	}
	
	/**
	 * The playing row is recorded before the refresh so rows redraw with the new state; only then
	 * is the listener told.
	 */
	protected void onClickPlay(View v, String id, int position) {
		mPaused = false;
		mCurrentId = id;
		mCurrentPlaying = position;
		notifyDataSetChanged();
		if(mPlayBackListener!=null)mPlayBackListener.onClickPlay(id, position);
	}
	
	protected void onClickPause(View v, String id, int position) {
		mPaused = true;
		// A negative position skips the listener, but the adapter still marks itself paused.
		if(position>=0 && mPlayBackListener!=null)mPlayBackListener.onClickPause(id, position);
	}
		
	protected void onClickStop(View v, String id, int position) {
		allStoped();
		if(position>=0 && mPlayBackListener!=null)mPlayBackListener.onClickStop(id, position);
	}
	
	public void resumed() {
		mPaused = false;
		notifyDataSetChanged();
	}
	
	public void paused() {
		mPaused = true;
		notifyDataSetChanged();
	}
	
	public void allStoped() {
		mPaused = false;
		mCurrentPlaying = -1;
		mCurrentId = null;
		notifyDataSetChanged();
	}

	public interface OnClickPlayBackListener {
		public void onClickPlay(String id, int position);
		public void onClickPause(String id, int position);
		public void onClickStop(String id, int position);
	}
}
