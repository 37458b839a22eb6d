/*
 * Adapts a contact list into a filterable list of full names. It holds two lists: the full set,
 * used by the filter and by key lookup, and the currently shown result, which backs the count,
 * item and position lookups. The filter builds a new result from the full set, and publishResults
 * swaps it in and refreshes. Until the first filter runs, both fields refer to the same list.
 */
package com.norrario.mercury.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.norrario.framework.model.ContactNorrario;

import java.util.ArrayList;
import java.util.List;

public class SearchContactListAdapter extends ArrayAdapter<ContactNorrario> {
	
	private List<ContactNorrario> mList;
	/**
	 * Never replaced after construction: filtering copies from it and lookup by id scans it, so it
	 * must be an ArrayList for the clone below.
	 */
	private List<ContactNorrario> mAllList;
	private int mResource;
	private int mTextResourceID;
	private LayoutInflater mInflater;
    private Filter mFilter;
    
	public SearchContactListAdapter(Context context, int resource, int textViewResourceId, List<ContactNorrario> col) {
		super(context, resource, col);
		mResource = resource;
		mTextResourceID = textViewResourceId;
		mInflater = LayoutInflater.from(context);
		mAllList = col;
		mList = col;
	}
	
    @Override
	public ContactNorrario getItem(int position) {
		return mList.get(position);
	}
    
    @Override
	public int getPosition(ContactNorrario item) {
		return mList.indexOf(item);
	}
    
    @Override
	public long getItemId(int position) {
		return position;
	}
    
	/**
	 * Scans the full list rather than the filtered one and returns the first contact whose id
	 * equals the key, or null when none does; the key itself must not be null.
	 */
	public ContactNorrario getItemByKey(String key) {
		ContactNorrario ret = null;
		
		for (ContactNorrario it : mAllList) {
			if (key.equals(it.getId())) {
				ret = it;
				break;
			}
		}
		
		return ret;
	}

	@Override
	public int getCount() {
		return mList == null?0:mList.size();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (convertView == null) {
			// El view es nuevo
			v = newView(null);
		}
		bindView(v, position);
		return v;
	}

	private View newView(ViewGroup group) {
		View convertView = mInflater.inflate(mResource, group);
		ViewHolder holder = new ViewHolder(convertView);
		// The colour is set once at inflation, so reused rows keep it without being set again on
		// rebinding.
		holder.fullName.setTextColor(Color.BLACK);
		convertView.setTag(holder);
		return convertView;
	}

	private void bindView(View convertView, int position) {

		ContactNorrario it = getItem(position);
		ViewHolder holder = (ViewHolder) convertView.getTag();
		holder.fullName.setText(it.getFullName());
	}
	
	class ViewHolder {
		TextView fullName;

        public ViewHolder(View v) {
        	fullName = (TextView)v.findViewById(mTextResourceID);
		}
    }

	@Override
	public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new ArrayContactsFilter();
        }
        return mFilter;
    }
	
	private class ArrayContactsFilter extends Filter {
		
        @SuppressWarnings("unchecked")
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
            
            String prefixString = prefix == null?null:prefix.toString().toLowerCase();

            // A null or empty constraint publishes the full list itself rather than a copy.
            if (prefixString == null || prefixString.length() <= 0) {
                synchronized (mAllList) {
                    results.values = mAllList;
                    results.count = mAllList.size();
                }
            } else {
            	ArrayList<ContactNorrario> list;

                synchronized (mAllList) {
                    list = (ArrayList<ContactNorrario>) ((ArrayList<ContactNorrario>) mAllList).clone();
                }

                // Walks backwards so that removing index i never shifts an unchecked entry; the
                // match is a substring anywhere in the lowercased name, so "an" over Ana, Bob and
                // Joan keeps Ana and Joan.
                for (int i = list.size()-1; i >= 0; i--) {
                	ContactNorrario it = list.get(i);
                	String fullname = it.getFullName().toLowerCase();

                    if (!fullname.contains(prefixString)) {
                        list.remove(i);
                    }
                }

                results.values = list;
                results.count = list.size();
            }
            
            return results;
        }

        @SuppressWarnings("unchecked")
		@Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the shown list with the filter result, which getItem and getCount then
            // read.
            mList = (ArrayList<ContactNorrario>) results.values;
            notifyDataSetChanged();
        }
    }
}
