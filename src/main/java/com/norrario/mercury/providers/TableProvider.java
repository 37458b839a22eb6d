package com.norrario.mercury.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * One SQLite table behind one CONTENT_URI, each provider in its own database file. Rows carry
 * _id and a soft-delete flag "deleted" (0 or 1): queries leave out rows flagged 1 unless the
 * selection itself names the deleted column. delete() removes rows for good.
 */
public abstract class TableProvider extends ContentProvider {

	private final String mTable;
	private final Uri mUri;
	private final String mDefaultSort;
	private final String mColumns;
	private SQLiteOpenHelper mHelper;

	protected TableProvider(String table, Uri uri, String defaultSort, String columns) {
		mTable = table;
		mUri = uri;
		mDefaultSort = defaultSort;
		mColumns = columns;
	}

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), mTable + ".db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + mTable + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ mColumns + ", deleted INTEGER DEFAULT 0)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (selection == null || !selection.contains("deleted")) {
			selection = DatabaseUtils.concatenateWhere("deleted=0", selection);
		}
		Cursor c = mHelper.getReadableDatabase().query(mTable, projection, selection, selectionArgs, null, null,
				sortOrder != null ? sortOrder : mDefaultSort);
		c.setNotificationUri(getContext().getContentResolver(), mUri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mHelper.getWritableDatabase().insert(mTable, null, values);
		if (id < 0) {
			return null;
		}
		notifyChange();
		return ContentUris.withAppendedId(mUri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().update(mTable, values, selection, selectionArgs);
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().delete(mTable, selection, selectionArgs);
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd.norrario." + mTable;
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(mUri, null);
	}
}
