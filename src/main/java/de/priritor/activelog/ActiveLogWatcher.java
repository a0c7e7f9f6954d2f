package de.priritor.activelog;

/**
 * Watches an ActiveLog: told of each record appended to it and of each record removed from it.
 */
public interface ActiveLogWatcher {
	void appended(LogRecord lr);
	void removed(LogRecord lr);
}
