package com.norrario.framework.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.SectionIndexer;

/**
 * A cursor of phone contacts, sorted by display name, split into sections by the name's first
 * letter ("#" for names that start with no letter).
 */
public abstract class ContactsAdapter extends CursorAdapter implements SectionIndexer {

	private static final String ALPHABET = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final Object[] NO_SECTIONS = new Object[] { "" };

	private AlphabetIndexer mIndexer;

	public ContactsAdapter(Context context, Cursor cursor, boolean autoRequery) {
		super(context, cursor, autoRequery);
		mIndexer = createIndexer(cursor);
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		Cursor old = super.swapCursor(newCursor);
		mIndexer = createIndexer(newCursor);
		return old;
	}

	private static AlphabetIndexer createIndexer(Cursor cursor) {
		if (cursor == null) return null;
		int column = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
		return column < 0 ? null : new AlphabetIndexer(cursor, column, ALPHABET);
	}

	@Override
	public Object[] getSections() {
		return mIndexer == null ? NO_SECTIONS : mIndexer.getSections();
	}

	@Override
	public int getPositionForSection(int section) {
		return mIndexer == null ? 0 : mIndexer.getPositionForSection(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		return mIndexer == null ? 0 : mIndexer.getSectionForPosition(position);
	}
}
