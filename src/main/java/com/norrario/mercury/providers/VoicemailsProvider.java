package com.norrario.mercury.providers;

import android.net.Uri;

/**
 * The voicemails that the voicemail tab lists (columns as CursorParser reads and writes them),
 * newest first. One row per id_string: inserting an id that is already stored replaces that row.
 */
public class VoicemailsProvider extends TableProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://com.norrario.mercury.providers.Voicemail/voicemails");

	public VoicemailsProvider() {
		super("voicemails", CONTENT_URI, "data_time DESC",
				"id_string TEXT UNIQUE ON CONFLICT REPLACE, bnew TEXT, contact_number TEXT, number_type INTEGER, "
				+ "contact_number_label TEXT, first_name_desc TEXT, middle_name_desc TEXT, last_name_desc TEXT, "
				+ "duration INTEGER, bplatfor INTEGER, burgent TEXT, type TEXT, data_time TEXT, contact_id TEXT");
	}
}
