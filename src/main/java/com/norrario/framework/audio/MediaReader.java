/*
 * Declares a public class with no fields or methods.
 */
package com.norrario.framework.audio;

public class MediaReader {
	
}
