/*
 * Cursor-based greeting list. newView inflates greeting_cell_item and attaches a ViewHolder, and
 * bindView fills the name and the system icon from the cursor's "name", "catalog" and "is_system"
 * columns. getView then tags the play, config and name views with the position and sets this
 * adapter as their click listener. onClick moves the cursor to the tagged position and sends its
 * "id_string" value to the matching listener. The listener interfaces declared here are separate
 * types from the same-named ones in CustomGreetingAdapter.
 */
package com.norrario.mercury.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrario.mercury.R;

public class GreetingCursorAdapter extends CursorAdapter implements
		View.OnClickListener {
	private OnClickItemPlayBackListener mPlayListener;
	private OnClickItemConfigListener mConfigListener;
	protected LayoutInflater mInflater;

	public GreetingCursorAdapter(Context context, Cursor c,
			OnClickItemPlayBackListener listenerPlay,
			OnClickItemConfigListener configListener) {
		// Passing true asks CursorAdapter to requery when the cursor's content changes.
		super(context, c, true);
		mInflater = LayoutInflater.from(context);
		this.mPlayListener = listenerPlay;
		this.mConfigListener = configListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// super.getView creates the row through newView or refills it through bindView; the tags
		// and listeners are set afterwards because rows are reused at new positions.
		View v = super.getView(position, convertView, parent);
		ViewHolder holder = (ViewHolder) v.getTag();
		holder.playBtn.setTag(position);
		holder.configBtn.setTag(position);
		holder.name.setTag(position);
		holder.playBtn.setOnClickListener(this);
		holder.configBtn.setOnClickListener(this);
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		ViewHolder holder = (ViewHolder) view.getTag();

		holder.name.setText(cursor.getString(cursor
				.getColumnIndex("name")));

		// The icon shows when either catalog or is_system equals 1, and is hidden otherwise.
		if (cursor.getInt(cursor.getColumnIndex("catalog")) == 1) {
			holder.setIsSystemCatalog(true);
		} else {
			if (cursor.getInt(cursor
					.getColumnIndex("is_system")) == 1) {
				holder.setIsSystemCatalog(true);
			} else {
				holder.setIsSystemCatalog(false);
			}
		}

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated with no parent, so the layout root is returned unattached.
		View v = mInflater.inflate(R.layout.greeting_cell_item, null);
		v.setTag(new ViewHolder(v));
		return v;
	}

	class ViewHolder {
		TextView name;
		ImageView img;
		View playBtn;
		View configBtn;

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
			name = (TextView) v.findViewById(R.id.greeting_cell_name);
			img = (ImageView) v.findViewById(R.id.greeting_cell_img);
			playBtn = v.findViewById(R.id.greeting_cell_play);
			configBtn = v.findViewById(R.id.greeting_cell_config);
		}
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
		int position = (Integer) v.getTag();
		// CursorAdapter.getItem returns the adapter's own cursor moved to this position, so the id
		// is read from that row.
		Cursor c = (Cursor) getItem(position);
		String _id = c.getString(c.getColumnIndex("id_string"));
		switch (v.getId()) {
		case R.id.greeting_cell_play:
			mPlayListener.onClickItemPlay(_id, position);
			break;
		case R.id.greeting_cell_config:
			mConfigListener.onClickItemConfig(_id, position);
			break;
		default:
			break;
		}
	}

}
