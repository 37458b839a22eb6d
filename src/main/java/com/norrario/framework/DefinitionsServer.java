package com.norrario.framework;

import android.content.Context;

/**
 * Server definitions. Every provider spells out its own URL, so there is nothing to load; init
 * is called once from the Application's onCreate.
 */
public class DefinitionsServer {

	public static void init(Context context) {
	}
}
