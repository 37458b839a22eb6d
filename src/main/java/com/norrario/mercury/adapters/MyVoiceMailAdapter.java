/*
 * Draws voicemail rows on top of VoiceMailAdapter, reading its view types, placeholder views,
 * playback position, pause flag and listener. doGetView returns a shared empty view, the "more
 * results" row, or a reused voicemail_cell filled by bindView with name, subtitle, time, duration,
 * play icon, contact icon and urgent mark. Play taps pause the row that is playing, or else stop
 * and start playback when the network is reachable. bindView uses mCurrentPlaying and mPaused to
 * pick icons and colors. Contact taps stop playback, then open a new-contact screen or the contact
 * details, using cached contacts when offline.
 */
package com.norrario.mercury.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrario.framework.adapters.VoiceMailAdapter;
import com.norrario.framework.daos.ContactsFactory;
import com.norrario.framework.daos.Provider;
import com.norrario.framework.daos.provider.cache.CachedContactsProvider;
import com.norrario.framework.model.VoiceMail;
import com.norrario.framework.utils.DateUtils;
import com.norrario.framework.utils.StringUtils;
import com.norrario.framework.utils.Utils;
import com.norrario.mercury.MyApplication;
import com.norrario.mercury.R;
import com.norrario.mercury.controllers.ContactDetailsActivity;
import com.norrario.mercury.controllers.NewContactActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MyVoiceMailAdapter extends VoiceMailAdapter implements
		View.OnClickListener {
	private Activity mActivity;
	public SimpleDateFormat mDateFormat;
	public SimpleDateFormat mHourFormat;
	public SimpleDateFormat mWeekDateFormat;
	public SimpleDateFormat mDurationFormat;
	/**
	 * These drawables are static, so every instance shares them, and each constructor loads them
	 * again and overwrites them.
	 */
	public static Drawable mContactAdd;
	public static Drawable mContactInfo;
	public static Drawable mPlayBtn;
	public static Drawable mStopBtn;
	public static Drawable mNewPlayBtn;
	public static Drawable mNewStopBtn;
	
	public MyVoiceMailAdapter(Activity activity, AbsListView listView,
			int progressDrawableResourceId, OnClickPlayBackListener listener) {
		super(activity, listView, progressDrawableResourceId, listener);

		setExtraRowView(R.layout.more_results_cell);

		// Load drawables
		mContactAdd = activity.getResources().getDrawable(
				R.drawable.contact_button_add_selector);
		mContactInfo = activity.getResources().getDrawable(
				R.drawable.contact_button_info_selector);
		mPlayBtn = activity.getResources().getDrawable(R.drawable.ic_played_selector);
		mStopBtn = activity.getResources().getDrawable(R.drawable.ic_pause_selector);
		mNewPlayBtn = activity.getResources().getDrawable(R.drawable.ic_play_selector);
		// New and read voicemails use the same drawable while playing.
		mNewStopBtn = mStopBtn;

		mDateFormat = new SimpleDateFormat("dd-MM-yyyy");
		mWeekDateFormat = new SimpleDateFormat("EEEE HH:mm");
		mHourFormat = new SimpleDateFormat(" HH:mm");
		// Formatting a number treats it as milliseconds, and UTC keeps the local offset out: 75000
		// prints "1:15". Only minutes within the hour are printed.
		mDurationFormat = new SimpleDateFormat("m:ss");
		mDurationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		mActivity = activity;

	}

	@Override
	protected View doGetView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		View result;
		// View types 1 and 2 come from the parent and map to single shared views that are never
		// rebuilt here.
		if (viewType == 1) {
			result = mEmptyView;
		} else if (viewType == 2) {
			result = mExtraRowView;
		} else {
			if (convertView == null) {
				convertView = newView(null);
			}
			bindView(position, convertView);
			result = convertView;
		}
		return result;
	}

	private View newView(ViewGroup parent) {
		View v = mInflater.inflate(R.layout.voicemail_cell, parent);
		ViewHolder holder = new ViewHolder(v);
		// Only the contact image gets this adapter as listener when the row is created.
		holder.inboxContactImg.setOnClickListener(this);
		v.setTag(holder);
		return v;
	}

	public void bindView(int position, View convertView) {
		VoiceMail item = getItem(position);
		MyVoiceMailAdapter.ViewHolder holder = (MyVoiceMailAdapter.ViewHolder) convertView
				.getTag();

		String contactnumberlabel = "";
		// When the number equals this fixed text, contactnumberlabel stays empty and is never
		// translated.
		boolean oculto = (item.getContactnumber()
				.equalsIgnoreCase("número oculto"));

		if (oculto == false) {
			contactnumberlabel = Utils.translateNumberLabel(
					item.getContactNumberLabel(), mInflater.getContext(),
					R.string.mobile, R.string.home, R.string.office);
		}

		if (!StringUtils.isNullOrEmpty(item.getFullName())) {
			holder.inboxNameTextView.setText(item.getFullName());
		} else {
			holder.inboxNameTextView.setText(Utils
					.getTelephoneNumberFormat(item.getContactnumber()));
		}

		// The check is on the raw label, so a hidden number that has a label still shows the
		// "from" text with an empty label after it.
		if (!StringUtils.isNullOrEmpty(item.getContactNumberLabel())) {
			holder.inboxSubtitleTextView.setText(" " + mCtx.getString(R.string.from) + " "
					+ contactnumberlabel.toLowerCase());
		} else {
			holder.inboxSubtitleTextView.setText("");
		}

		String timeText;
		Date date = DateUtils.dateFromString(item.getDatetime());
		// Today's rows show the today text plus the hour with commas removed, rows from this week
		// show the weekday and time, and older rows show day-month-year.
		if (DateUtils.isToday(date)) {
			timeText = (Utils.getDateStringForCallsFormatWithDate(
					mInflater.getContext(), date, R.string.today,
					R.string.yesterday).trim()
					+ mHourFormat.format(date)).replaceAll(",", "");
		} else if (DateUtils.isDayOfThisWeek(date)) {
			timeText = mWeekDateFormat.format(date);
		} else {
			timeText = mDateFormat.format(date);
		}
		holder.timeTextView.setText(timeText);
		holder.durationTextView.setText(mDurationFormat.format(Long.valueOf(item
				.getDuration())));

		// Set play image
		if (mCurrentPlaying == position) {
			if ("1".equalsIgnoreCase(item.getmNew())) {
				holder.inboxPlayImageView.setImageDrawable(mNewStopBtn);
			} else {
				holder.inboxPlayImageView.setImageDrawable(mStopBtn);
			}
			holder.inboxNameTextView.setTextColor(Color.parseColor("#37b4ee"));
			if (mPaused) {
				if( StringUtils.isOne(item.getmNew())){
					holder.inboxPlayImageView.setImageDrawable(mNewPlayBtn);
					holder.inboxNameTextView.setTextColor(Color.parseColor("#342171"));
				}else{
					holder.inboxPlayImageView.setImageDrawable(mPlayBtn);
					holder.inboxNameTextView.setTextColor(Color.parseColor("#cccccc"));
				}
			}
		} else {
			if (StringUtils.isOne(item.getmNew())) {
				holder.inboxPlayImageView.setImageDrawable(mNewPlayBtn);
				holder.inboxNameTextView.setTextColor(Color
						.parseColor("#342171"));
			} else {
				holder.inboxPlayImageView.setImageDrawable(mPlayBtn);
				holder.inboxNameTextView.setTextColor(Color
						.parseColor("#cccccc"));
			}

		}
		// Click handlers read these tags to find the voicemail.
		holder.inboxPlayImageView.setTag(position);
		holder.inboxContactImg.setTag(position);

		// Contact image
		if (StringUtils.isNullOrEmpty(item.getIdContact())) {
			holder.inboxContactImg.setImageDrawable(mContactAdd);
		} else {
			holder.inboxContactImg.setImageDrawable(mContactInfo);
		}

		// The urgent mark shows only while the voicemail is urgent and still new.
		if (item.IsUrgent() && StringUtils.isOne(item.getmNew())) {
			holder.urgentImg.setVisibility(View.VISIBLE);
		} else {
			holder.urgentImg.setVisibility(View.GONE);
		}
	}

	protected void onClickStop(String id, int position) {
		allStoped();
		// A negative position skips the listener, but allStoped has already run.
		if (position >= 0 && null != mPlayBackListener) {
			mPlayBackListener.onClickStop(id, position);
		}
	}

	protected void onClickPlay(String id, int position) {
		// The state is set before notifyDataSetChanged so the redraw already shows the stop icon
		// on this row.
		mPaused = false;
		mCurrentId = id;
		mCurrentPlaying = position;
		notifyDataSetChanged();
		if (null != mPlayBackListener) {
			mPlayBackListener.onClickPlay(id, position);
		}
	}

	protected void onClickPause(String id, int position) {
		mPaused = true;
		if (position >= 0 && null != mPlayBackListener) {
			mPlayBackListener.onClickPause(id, position);
		}
	}

	/**
	 * The position must be no more than getCount() - 1. Example: row 3 is playing, and tapping row
	 * 3 pauses it. Tapping it again finds mPaused true, so it stops and starts again from the
	 * listener's side. Without network, only a toast appears.
	 */
	public void onClickPlayButton(int position) {
		if (position <= (getCount() - 1)) {
			final VoiceMail it = getItem(position);
			if (mCurrentPlaying == position && !mPaused) {
				onClickPause(it.getId(), position);
			} else {
				if (Utils.isNetworkReachable(mCtx)) {
					getListView().invalidate();
					onClickStop(it.getId(), position);
					onClickPlay(it.getId(), position);
				} else {
					Toast.makeText(mCtx, R.string.no_internet_conn_error_msg,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Same decision as the position-based version, but the position comes from the tapped view's
	 * tag, and the parent's view-taking variants are called.
	 */
	private void onClickPlayButton(View v) {
		final int currentClick = (Integer) v.getTag();
		final VoiceMail it = getItem(currentClick);
		if (mCurrentPlaying == currentClick && !mPaused) {
			onClickPause(v, it.getId(), currentClick);
		} else {
			if (Utils.isNetworkReachable(mCtx)) {
				getListView().invalidate();
				onClickStop(v, it.getId(), currentClick);
				onClickPlay(v, it.getId(), currentClick);
			} else {
				Toast.makeText(mCtx, R.string.no_internet_conn_error_msg,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void onClickContact(View v) {
		final int currentClick = (Integer) v.getTag();
		final VoiceMail it = getItem(currentClick);
		// Stops whatever is currently playing, using the stored id and position, before leaving
		// for the contact screen.
		onClickStop(v, mCurrentId, mCurrentPlaying);
		if (StringUtils.isNullOrEmpty(it.getIdContact())) {
			doCreateContact(it);
		} else {
			doOpenContact(it);
		}
	}

	private void doCreateContact(VoiceMail it) {
		if (Utils.isNetworkReachable(mCtx)) {
			Intent addIntent = new Intent(mActivity, NewContactActivity.class);
			// Both contact screens are started with request code 8, and mCtx must be an Activity
			// for this cast.
			addIntent.putExtra("mobile_phone_number", it.getContactnumber());
			((Activity) mCtx).startActivityForResult(addIntent, 8);
		} else {
			Toast.makeText(mCtx, R.string.no_internet_conn_error_msg,
					Toast.LENGTH_SHORT).show();
		}

	}

	private void doOpenContact(VoiceMail it) {
		Intent addIntent = new Intent(mCtx, ContactDetailsActivity.class);
		if (Utils.isNetworkReachable(mCtx)) {
			addIntent.putExtra("idContact", it.getIdContact());
			((Activity) mCtx).startActivityForResult(addIntent, 8);
		} else {
			// When offline, the contact is taken from the cached provider's map; without a cached
			// entry, only a toast appears.
			CachedContactsProvider prov = (CachedContactsProvider) ContactsFactory
					.getFactory(Provider.HTTP_CACHED);
			if (prov.getHashContact().containsKey(it.getIdContact())) {
				addIntent.putExtra("contact", (Parcelable) prov.getHashContact()
						.get(it.getIdContact()));
				((Activity) mCtx).startActivityForResult(addIntent, 8);
			} else {
				Toast.makeText(mCtx, R.string.no_internet_conn_error_msg,
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	@Override
	public void onClick(View v) {
		// Routes by view id; any other id is ignored.
		switch (v.getId()) {
		case R.id.inboxPlayImageView:
			onClickPlayButton(v);
			break;
		case R.id.inboxContactImg:
			onClickContact(v);
			break;
		default:
			break;
		}

	}

	/**
	 * Looks up the row views once and sets their typefaces; the fields are declared in the parent
	 * holder.
	 */
	class ViewHolder extends VoiceMailAdapter.ViewHolder {
		public ViewHolder(View v) {
			inboxNameTextView = (TextView) v
					.findViewById(R.id.inboxNameTextView);
			inboxNameTextView.setTypeface(MyApplication.getBold());

			inboxSubtitleTextView = (TextView) v
					.findViewById(R.id.inboxSubtitleTextView);
			inboxSubtitleTextView.setTypeface(MyApplication.getRegular());

			timeTextView = (TextView) v.findViewById(R.id.timeTextView);
			timeTextView.setTypeface(MyApplication.getRegular());

			durationTextView = (TextView) v
					.findViewById(R.id.voicemail_cell_duration);
			durationTextView.setTypeface(MyApplication.getRegular());

			inboxPlayImageView = (ImageView) v
					.findViewById(R.id.inboxPlayImageView);

			inboxContactImg = (ImageView) v.findViewById(R.id.inboxContactImg);

			urgentImg = (ImageView) v.findViewById(R.id.voicemail_cell_urgent);

			platformImg = (ImageView) v
					.findViewById(R.id.voicemail_cell_platform);
		}
	}
}
