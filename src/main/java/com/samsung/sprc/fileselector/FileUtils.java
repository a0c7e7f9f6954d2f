package com.samsung.sprc.fileselector;

import java.io.File;

/**
 * Utility class for file utils. Provides certain methods that accepts filters
 * in form of String without wildcards (*)
 */
public class FileUtils {
	/**
	 * Special filter that indicates all files are allowed
	 */
	public static final String FILTER_ALLOW_ALL = "*.*";

	/**
	 * Accepts the filter for the given file
	 * 
	 * @param f
	 *            File for which we need to accept
	 * @param filterString
	 *            Filter that must be applied
	 * @return true if the filter allows all files, the file is a directory,
	 *         or the file name ends with the filter; false otherwise
	 */
	public static boolean accept(File f, String filterString) {
		boolean allowed = false;

		// An exact match of "*.*" accepts everything. Directories are always accepted, whatever
		// the filter.
		if (filterString.compareTo(FILTER_ALLOW_ALL) == 0 || f.isDirectory()) {
			allowed = true;
		} else {
			// This is a case-sensitive suffix test, so ".txt" accepts "a.txt" but not "a.TXT".
			allowed = f.getName().endsWith(filterString);
		}

		return allowed;
	}
}
