/*
 * Binds rows of the native contacts cursor to contact_cell views, with section headers, an
 * optional greeting name from the app's HiContact provider and a scaled contact photo. newView
 * inflates a cell and stores a ViewHolder in its tag, which bindView reads back on every bind. The
 * editable flag, set by the activity, decides whether bindView looks up a greeting name for each
 * row.
 */
package com.norrario.mercury.beta;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrario.framework.adapters.ContactsAdapter;
import com.norrario.framework.wsl.model.UserInfoManager;
import com.norrario.mercury.R;
import com.norrario.mercury.providers.HiContactsProvider;

import java.io.InputStream;

/**
 * 
 * Adapter que mantiene el listado de contactos nativos (Android).
 */
public class NativeContactsAdapter extends ContactsAdapter {

	/**
	 * Holds the cell's child views, found once per inflated view, so bindView does not search the
	 * view tree on every bind.
	 */
	class ViewHolder {
		TextView fullNameView;
		ImageView photoView;
		TextView headerView;
		TextView voiceMailView;
		ImageView platformImg;

		public ViewHolder(View v) {
			this.headerView = (TextView) v.findViewById(R.id.contact_cell_section);
			this.fullNameView = (TextView) v.findViewById(R.id.contact_cell_fullname);
			this.photoView = (ImageView) v.findViewById(R.id.contact_cell_photo);
			this.voiceMailView = (TextView) v.findViewById(R.id.contact_cell_voicemail);
			this.platformImg = (ImageView) v.findViewById(R.id.contact_cell_platform);
		}
	}

	protected String mUserName;
	protected Context mContext;
	protected LayoutInflater mInflater;
	protected int mMaxContactWidth;
	protected int mMaxContactHeight;
	private boolean mIsEditable = false;

	public NativeContactsAdapter(Context context, Cursor cursor) {
		super(context, cursor, true);
		this.mContext = context;
		this.mInflater = LayoutInflater.from(this.mContext);
		this.mUserName = UserInfoManager.retrieveUsernameFromPrefs(context);
		// The play button bitmap is decoded only to read its size, which becomes the maximum width
		// and height of contact photos.
		Bitmap sizeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_play_btn);

		this.mMaxContactWidth = sizeBitmap.getWidth();
		this.mMaxContactHeight = sizeBitmap.getHeight();
	}

	/**
	 * Enlaza el contenido de los contactos con las vistas.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		int column = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
		// This index points at the _ID column; it keys both the internal_id lookup and the photo
		// URI below.
		int lookup_col = cursor.getColumnIndex(ContactsContract.Contacts._ID);

		holder.fullNameView.setText(cursor.getString(column));
		// A header shows on the first row and wherever the section differs from the previous
		// row's. Example: rows 0 to 2 in sections 0, 0, 1 show headers on rows 0 and 2 and hide
		// row 1's.
		int position = cursor.getPosition();
		if (position == 0) {
			String s = (String) getSections()[getSectionForPosition(position)];
			holder.headerView.setText(s);
			holder.headerView.setVisibility(View.VISIBLE);
		} else if (getSectionForPosition(position) != getSectionForPosition(position - 1)) {
			String s = (String) getSections()[getSectionForPosition(position)];
			holder.headerView.setText(s);
			holder.headerView.setVisibility(View.VISIBLE);
		} else {
			holder.headerView.setVisibility(View.GONE);
		}

		// Only when editable, queries HiContact for the row with this contact's id and the current
		// username; the greeting name, the second projected column, is shown if present, otherwise
		// the text is blanked. The query runs once per bound row.
		if (this.mIsEditable) {
			Cursor c = null;
			try {
				String id = cursor.getString(lookup_col);
				c = this.mContext.getContentResolver().query(HiContactsProvider.CONTENT_URI, new String[]{"brand", "contact_greeting_name"},
						"internal_id=? AND username=?", new String[]{id, this.mUserName}, null);
				if (c.moveToNext()) {
					String greetingName = c.getString(1);
					if (TextUtils.isEmpty(greetingName)) {
						holder.voiceMailView.setText("");
					} else {
						holder.voiceMailView.setText(greetingName);
					}
				} else {
					holder.voiceMailView.setText("");
				}
			} catch (Exception ex) {
				holder.platformImg.setImageBitmap(null);
			} finally {
				// The lookup cursor is closed on every path, including after an exception.
				if (c != null) {
					c.close();
				}
			}
		} else {
			holder.voiceMailView.setText("");
		}

		try {
			// The photo is opened through the contact URI built from the _ID; a null stream means
			// no photo, and the default icon is used.
			InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(this.mContext.getContentResolver(),
					Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, cursor.getString(lookup_col)));
			if (inputStream != null) {

				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				inputStream.close();
				int sWidth = bitmap.getWidth();
				int sHeight = bitmap.getHeight();

				// One factor keeps the aspect ratio while both sides fit the cap: a 96x96 photo
				// with a 48x32 cap gives min(0.5, 0.333) = 0.333, so 32x32. A photo smaller than
				// the cap is enlarged.
				float scale = Math.min((float) this.mMaxContactWidth / sWidth, (float) this.mMaxContactHeight / sHeight);

				Matrix matrix = new Matrix();
				matrix.postScale(scale, scale);

				Bitmap scaledImage = Bitmap.createBitmap(bitmap, 0, 0, sWidth, sHeight, matrix, false);
				holder.photoView.setImageBitmap(scaledImage);
			} else {
				holder.photoView.setImageResource(R.drawable.ic_contact);
			}

		} catch (Exception e) {
			e.printStackTrace();
			holder.photoView.setImageResource(R.drawable.ic_contact);
		}

	}

	/**
	 * Crea una nueva vista dada una entrada en el cursor.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated without a parent; the holder stored in the tag is what bindView casts back.
		View v = this.mInflater.inflate(R.layout.contact_cell, null);
		ViewHolder vh = new ViewHolder(v);
		v.setTag(vh);
		return v;
	}

	/**
	 * Takes effect on the next bind; the activity calls notifyDataSetChanged after setting it.
	 */
	public void setIsEditable(boolean editable) {
		this.mIsEditable = editable;
	}

}
