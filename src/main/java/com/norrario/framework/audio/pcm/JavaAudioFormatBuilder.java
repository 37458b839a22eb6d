/*
 * Declares a public class with no fields or methods.
 */
package com.norrario.framework.audio.pcm;

public class JavaAudioFormatBuilder {	
 
}
