/*
 * Array adapter for greetings that holds two references: mAllList, the full list passed in, and
 * mList, which the rows read and which is the same object until a filter publishes a filtered
 * copy. GreetingFilter keeps the greetings whose catalog starts with a prefix, ignoring case.
 * publishResults swaps mList and remembers the prefix, so addAll can run the filter again after
 * new items arrive. getView reuses rows through ViewHolder, binding the name and showing the
 * system icon.
 */
package com.norrario.mercury.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrario.framework.model.Greeting;
import com.norrario.framework.utils.StringUtils;
import com.norrario.mercury.MyApplication;
import com.norrario.mercury.R;

import java.util.ArrayList;
import java.util.List;

public class GreetingAdapter extends ArrayAdapter<Greeting> {
	private int mResource;
	private int mTextResourceID;
	private LayoutInflater mInflater;
	/**
	 * Rows, counts and positions all read this list; it is mAllList itself unless a non-empty
	 * filter has published a copy.
	 */
	protected List<Greeting> mList;

	// Original list items
	protected List<Greeting> mAllList;
	/**
	 * Created on first getFilter call and reused afterwards.
	 */
	private Filter mFilter;
	// The prefix of the filter result shown now
	private CharSequence mPrefix;

	public GreetingAdapter(Context context, int resource,
			int textViewResourceId, List<Greeting> objects) {
		super(context, resource, textViewResourceId, objects);
		mResource = resource;
		mTextResourceID = textViewResourceId;
		mInflater = LayoutInflater.from(context);
		// Both fields point to the list handed to ArrayAdapter, so add() on the adapter also grows
		// mAllList.
		mAllList = objects;
		mList = objects;
	}

	@Override
	public Greeting getItem(int position) {
		return mList.get(position);
	}

	/**
	 * Works on the shown list, so a greeting hidden by the filter gives -1.
	 */
	public int getPosition(Greeting item) {
		return mList.indexOf(item);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids move when the filter changes the shown list.
		return position;
	}

	/**
	 * Searches the full list, so hidden greetings are found too; returns null when no id matches.
	 */
	public Greeting getItemByKey(String key) {
		Greeting ret = null;
		for (Greeting it : mAllList) {
			if (key.equals(it.getmId())) {
				ret = it;
				break;
			}
		}
		return ret;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflates without a parent, so the layout's root view is returned and is not attached
			// to the list.
			convertView = newView(null);
		}
		bindView(convertView, position);
		return convertView;
	}

	private View newView(ViewGroup parent) {
		View convertView = mInflater.inflate(mResource, parent);
		ViewHolder holder = new ViewHolder(convertView);
		// The typeface is set only once, when the row is made, because the holder stays with the
		// row when it is reused.
		holder.name.setTypeface(MyApplication.getRegular());

		convertView.setTag(holder);
		return convertView;
	}

	/**
	 * Turning notification off stops each add from refreshing the list; a single
	 * notifyDataSetChanged follows. The lock is the same one the filter takes while copying, so a
	 * filter running in the background never copies a half-filled list.
	 */
	public void addAll(List<Greeting> objects) {
		setNotifyOnChange(false);
		synchronized (mAllList) {
			for (Greeting it : objects) {
				add(it);
			}
		}
		setNotifyOnChange(true);
		notifyDataSetChanged();
		// A filtered copy is shown: it is filtered again so that it takes the new greetings too.
		if (mList != mAllList) {
			getFilter().filter(mPrefix);
		}
	}

	private void bindView(View convertView, int position) {
		Greeting it = getItem(position);
		ViewHolder holder = (ViewHolder) convertView.getTag();
		holder.name.setText("");
		holder.name.setText(it.getmName());
		// Stores the row's position on the name view.
		holder.name.setTag(position);

		// The icon shows when StringUtils.isOne accepts the catalog or the greeting is flagged as
		// system.
		holder.setIsSystemCatalog(StringUtils.isOne(it.getCatalog())
				|| it.IsSystem());

	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new GreetingFilter();
		}
		return mFilter;
	}

	/**
	 * <p>
	 * Constrains the content of the adapter with a prefix. Each greeting whose
	 * catalog does not start with the supplied prefix is removed from the list.
	 * </p>
	 */
	class GreetingFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			final FilterResults results = new FilterResults();
			// Lowercasing both sides makes the match ignore case: prefix "AB" keeps catalog "abc"
			// and drops "xab".
			final String prefixString = prefix == null ? null : prefix
					.toString().toLowerCase();

			if (prefixString != null && prefixString.length() > 0) {
				final ArrayList<Greeting> list;
				synchronized (mAllList) {
					// Copies under the lock so the filter works on a snapshot; mAllList must be an
					// ArrayList or this cast throws.
					list = (ArrayList<Greeting>) ((ArrayList<Greeting>) mAllList).clone();
				}
				final ArrayList<Greeting> values = list;
				final int count = values.size();
				// Walking from the end means remove(i) only shifts items already checked; in a
				// list of five, removing index 3 leaves indices 0 to 2 unchanged.
				for (int i = count - 1; i >= 0; i--) {
					final Greeting greeting = values.get(i);
					final String catalog = greeting.getCatalog().toLowerCase();
					if (!catalog.startsWith(prefixString)) {
						values.remove(i);
					}
				}
				results.values = values;
				results.count = values.size();
			} else {
				// A null or empty prefix returns mAllList itself, not a copy, so after publishing,
				// mList == mAllList again and addAll skips refiltering.
				synchronized (mAllList) {
					results.values = mAllList;
					results.count = mAllList.size();
				}
			}

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// Runs on the UI thread after filtering; mPrefix is kept so addAll can filter again
			// with the same text.
			mList = (ArrayList<Greeting>) results.values;
			mPrefix = constraint;
			notifyDataSetChanged();
		}
	}

	/**
	 * img may be absent from the row layout, so both branches check it for null.
	 */
	class ViewHolder {
		TextView name;
		ImageView img;

		public void setIsSystemCatalog(boolean isSystem) {
			if (isSystem) {
				if (img != null) {
					img.setVisibility(View.VISIBLE);
				}
			} else {
				if (img != null) {
					img.setVisibility(View.GONE);
				}
			}
		}

		public ViewHolder(View v) {
			// The name view is found by the text view id given to the adapter constructor.
			name = (TextView) v.findViewById(mTextResourceID);
			img = (ImageView) v.findViewById(R.id.greeting_cell_img);
		}
	}
}
