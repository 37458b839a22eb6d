package com.norrario.mercury.providers;

import android.net.Uri;

/**
 * The user's greetings (columns as CursorParser reads and writes them); "activated" marks the
 * one in use and starts at 0. One row per id_string: inserting an id that is already stored
 * replaces that row.
 */
public class GreetingsProvider extends TableProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://com.norrario.mercury.providers.Greeting/greetings");

	public GreetingsProvider() {
		super("greetings", CONTENT_URI, null,
				"id_string TEXT UNIQUE ON CONFLICT REPLACE, name TEXT, description TEXT, catalog TEXT, "
				+ "is_system INTEGER, duration TEXT, greeting_date TEXT, date_mod TEXT, activated INTEGER DEFAULT 0");
	}
}
