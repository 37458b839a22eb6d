package com.norrario.mercury.beta;

/**
 * Receives progress callbacks during parsing.
 */
public interface ParseListener {
	void onStart(int totalCount);
	void onProgress(int current);
	void onFinish();
}
