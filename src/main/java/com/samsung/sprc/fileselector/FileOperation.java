package com.samsung.sprc.fileselector;

/**
 * What the file selector is opened for.
 */
public enum FileOperation {
	SAVE, LOAD
}
