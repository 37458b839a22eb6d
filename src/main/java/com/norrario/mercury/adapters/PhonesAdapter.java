/*
 * Feeds a list view with phone entries: each row is inflated from the phone cell layout once, with
 * its child views cached in a ViewHolder stored as the row's tag, and reused rows are only
 * rebound. Data can be appended one item at a time or in bulk, and the bulk path refreshes the
 * view once at the end.
 */
package com.norrario.mercury.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrario.framework.model.PhoneData;
import com.norrario.mercury.R;

import java.util.ArrayList;
import java.util.List;

public class PhonesAdapter extends BaseAdapter {
	private List<PhoneData> mDataList;
	private LayoutInflater mInflater;

    class ViewHolder {
        TextView type;
        TextView phone;
        ImageView icon;

        public ViewHolder(View v) {
        	icon =  (ImageView) v.findViewById(R.id.icon1);
        	type =  (TextView) v.findViewById(R.id.textViewMobile);
        	phone =  (TextView) v.findViewById(R.id.textViewPhone);
		}
	}
	
	public PhonesAdapter(Context ctx) {
		mInflater = LayoutInflater.from(ctx);
		mDataList = new ArrayList<PhoneData>();
	}
	
	/**
	 * Keeps the given list itself as backing storage, so later adds go into the caller's list; a
	 * null list makes the count zero.
	 */
	public PhonesAdapter(Context ctx, List<PhoneData> list) {
		mInflater = LayoutInflater.from(ctx);
		mDataList = list;
	}
	
	public void addAll(List<PhoneData> list) {
		for (PhoneData it : list) {
			addUnnotificate(it);
		}
		notifyDataSetChanged();
	}
	
	public void add(PhoneData it) {
		mDataList.add(it);
		notifyDataSetChanged();
	}
	
	/**
	 * Appends without refreshing, so callers must follow with notifyDataSetChanged, as addAll does
	 * once after its loop.
	 */
	public void addUnnotificate(PhoneData it) {
		mDataList.add(it);
	}

	@Override
	public int getCount() {
		return mDataList == null?0:mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList == null?null:mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mDataList == null?0:position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (convertView == null) {
			// El view es nuevo
			v = newView(null);
		}
		bindView(position, v);
		return v;
	}

	private View newView(ViewGroup group) {
		View rowView = mInflater.inflate(R.layout.phone_cell, group);
		ViewHolder holder = new ViewHolder(rowView);
		rowView.setTag(holder);
		return rowView;
	}

	/**
	 * Only the number text is written here; the cached type and icon views keep what the layout
	 * gives them.
	 */
	public void bindView(int position, View convertView) {
		PhoneData it = (PhoneData)getItem(position);
		ViewHolder holder = (ViewHolder) convertView.getTag();
		holder.phone.setText(it.getNumber());

	}
}
