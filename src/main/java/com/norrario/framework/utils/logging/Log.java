package com.norrario.framework.utils.logging;

/**
 * Where Logger writes to.
 */
public interface Log {
	public void println(String message);
}
