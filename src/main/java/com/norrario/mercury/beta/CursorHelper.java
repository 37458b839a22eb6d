/*
 * Debug helpers that print cursor column names and their string values to standard output, either
 * for every remaining row or for the current row only.
 */
package com.norrario.mercury.beta;

import android.database.Cursor;

/**
 * Prints cursor contents for debugging.
 */
public class CursorHelper {

	public static void printCursor(Cursor cursor) {
		if (cursor != null) {

			// Iterates from the cursor's current position onward and leaves it past the last row;
			// a column that cannot be read prints a stack trace and the loop continues.
			while (cursor.moveToNext()) {
				System.out.println(">>>>>>>>>>>>>>>>>>>>>>ITEM<<<<<<<<<<<<<<<<<<<<<");
				for (int i = 0; i < cursor.getColumnCount(); i++) {

					try {
						System.out.println(cursor.getColumnName(i) + " ====>> " + cursor.getString(i));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Prints only the row the cursor is on, without moving it.
	 */
	public static void printCursorPosition(Cursor cursor) {
		if (cursor != null) {
			for (int i = 0; i < cursor.getColumnCount(); i++) {

				try {
					System.out.println(cursor.getColumnName(i) + " ====>> " + cursor.getString(i));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
