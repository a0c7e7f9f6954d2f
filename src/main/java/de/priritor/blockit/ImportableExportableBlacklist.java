package de.priritor.blockit;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Blacklists read from and written to line-based text files; a file that cannot be read throws
 * IOException, and reading (not appending) then leaves the list as it was.
 */
public interface ImportableExportableBlacklist {

	/**
	 * read configuration file(s)
	 */
	public void readFromConfig();
	/**
	 * read blacklist from file
	 * 
	 * @param fname
	 * @param saveIfChanged
	 */
	public void readFromFile(String fname, boolean saveIfChanged) throws IOException;

	/**
	 * append blacklist from file - without discarding old contents
	 * 
	 * @throws IOException
	 */
	public void appendFromFile(String filename, boolean saveAndRestartIfChanged)
			throws IOException;

	/**
	 * write out a representation of the blacklist
	 * 
	 * @param pw
	 */
	public void writeToFile(PrintWriter pw) throws IOException;
}
