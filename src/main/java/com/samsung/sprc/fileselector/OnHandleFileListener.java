package com.samsung.sprc.fileselector;

/**
 * Receives the full path of the file chosen in the file selector.
 */
public interface OnHandleFileListener {
	void handleFile(String filePath);
}
