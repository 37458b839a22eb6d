package com.norrario.framework.utils.logging;

/**
 * A sink that drops everything (release builds).
 */
public class DisabledLog implements Log {
	@Override
	public void println(String message) {
	}
}
