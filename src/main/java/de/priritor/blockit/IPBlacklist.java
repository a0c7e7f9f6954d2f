package de.priritor.blockit;

import android.content.Context;
import android.net.VpnService;
import android.util.Log;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Inet6Address;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * the IP blacklist loaded from file. iterating over IPNetwork objects
 * 
 */
public class IPBlacklist implements EditableTableLayout.ListAdapter, ImportableExportableBlacklist {
	/**
	 * Guarded by synchronized(list); ctx, filename and future are guarded by this instead.
	 */
	final ArrayList<IPNetwork> list = new ArrayList<IPNetwork>();

	/**
	 * One worker thread shared by all instances, so delayed saves run one at a time.
	 */
	static final ScheduledExecutorService scheduler = Executors
			.newScheduledThreadPool(1);

	// the save delay means that multiple changes can be made quickly without
	// requiring the file to be repeatedly saved
	static final int SAVE_DELAY = 1000; // ms

	/**
	 * Built-in list sources that addLists turns into URL entries.
	 */
	static final ArrayList<ListItem> lists_net = new ArrayList<ListItem>();

	static {
		lists_net
				.add(new ListItem(
						"Sample vendor list of malicious networks",
						"http://lists.example/android-malicious-nets.txt"));
	}

	/**
	 * Pending delayed save, replaced whenever another change arrives.
	 */
	ScheduledFuture<?> future;

	synchronized public void setContext(Context c) {
		ctx = c;
	}

	Context ctx;
	String filename;

	synchronized public void setConfigFileName(String filename) {
		this.filename = filename;
	}

	@Override
	public void readFromConfig() {
		String l_filename;
		synchronized (this) {
			l_filename = filename;
		}
		// Reads the app's private file and does not save, since the content came from that file.
		try {
			readFromFile(l_filename, false, true);
		} catch (IOException e) {
			// logged by appendFromFile; at the first start nothing is saved yet
		}
	}

	/**
	 * read blacklist from file
	 * 
	 * @param fname
	 * @param saveIfChanged
	 */
	public void readFromFile(String fname, boolean saveIfChanged) throws IOException {
		readFromFile(fname, saveIfChanged, false);
	}

	protected void readFromFile(String fname, boolean saveIfChanged,
			boolean fromAppDir) throws IOException {
		// clear the list
		ArrayList<IPNetwork> old;
		synchronized (list) {
			// Emptied first so the file replaces, rather than extends, the current entries.
			old = new ArrayList<IPNetwork>(list);
			list.clear();
		}
		try {
			appendFromFile(fname, saveIfChanged, fromAppDir);
		} catch (IOException e) {
			// a file that cannot be read leaves the list as it was
			synchronized (list) {
				list.clear();
				list.addAll(old);
			}
			throw e;
		}
	}

	/**
	 * append blacklist from file - without discarding old contents
	 */
	public void appendFromFile(String filename, boolean saveAndRestartIfChanged) throws IOException {
		appendFromFile(filename, saveAndRestartIfChanged, false);
	}

	/**
	 * read blacklist from file
	 * 
	 * @param filename
	 * @param saveAndRestartIfChanged
	 * @param fromAppDir
	 *            read file from the app's private files if true,
	 *            otherwise open it as a plain file path
	 */
	protected void appendFromFile(String filename,
			boolean saveAndRestartIfChanged, boolean fromAppDir) throws IOException {
		Context l_ctx;
		synchronized (this) {
			l_ctx = ctx;
		}
		try {
			FileInputStream fis;
			if (fromAppDir) {
				fis = l_ctx.openFileInput(filename);
			} else {
				fis = new FileInputStream(new File(filename));
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));

			String line;
			while ((line = br.readLine()) != null) {
				// A line that does not parse is logged and skipped, and reading continues.
				IPNetwork newRecord = IPNetwork.fromString(line);
				if (newRecord == null) {
					Log.d("IPBlacklist", "not valid: " + line);
				} else {
					addIfNotOnList(newRecord, saveAndRestartIfChanged);
				}
			}

			br.close();
		} catch (IOException e) {
			// Entries read before the error stay in the list.
			Log.e("IPBlacklist", "could not read blacklist file " + filename);
			throw e;
		}
	}

	void addIfNotOnList(IPNetwork record) {
		// changes are saved by default on calling this function
		addIfNotOnList(record, true);
	}

	/**
	 * Duplicates are found by a linear scan with equals: same address and prefix length, or the
	 * same title for list entries.
	 */
	void addIfNotOnList(IPNetwork record, boolean saveAndRestartIfChanged) {
		boolean isOnList = false;
		boolean changeMade = false;
		synchronized (list) {
			for (Iterator<IPNetwork> i = list.iterator(); i.hasNext();) {
				IPNetwork br = i.next();
				if (record.equals(br) == true) {
					isOnList = true;
					break;
				}
			}
			if (isOnList == false) {
				list.add(record);
				changeMade = true;
			}
		}
		// Runs even when the entry was already present, so a list URL always gets a cache lookup,
		// which starts a fetch when nothing is cached.
		if (record.isAList()) {
			IPBlacklistFromURL.getIPBlacklistFromURL(record.url);
		}
		if (changeMade && saveAndRestartIfChanged) {
			saveDelayed();
		}
	}

	//
	//
	// Saving code - not very complicated
	//
	//

	void saveDelayed() {
		synchronized (this) {
			// Without a file name nothing is scheduled. Each change reschedules, so a burst of
			// edits within 1000 ms gives one write 1000 ms after the last edit. cancel(false) lets
			// a write that is already running finish.
			if (filename != null) {
				if (future != null) {
					future.cancel(false);
				}
				future = scheduler.schedule(writeToFileTask, SAVE_DELAY,
						TimeUnit.MILLISECONDS);
			}
		}
	}

	final Runnable writeToFileTask = new Runnable() {
		@Override
		public void run() {
			writeToFile();
		}
	};

	/**
	 * write the current filter list to file
	 */
	void writeToFile() {
		Context l_ctx;
		String l_filename;
		synchronized (this) {
			l_ctx = ctx;
			l_filename = filename;
		}
		if (l_filename == null) {

		} else {
			try {
				// MODE_PRIVATE replaces the file's contents in the app's private directory.
				FileOutputStream fos = l_ctx.openFileOutput(l_filename,
						Context.MODE_PRIVATE);
				PrintWriter pw = new PrintWriter(new OutputStreamWriter(fos));

				// This also closes pw and thereby fos.
				writeToFile(pw);

				Log.i("IPBlacklist", "wrote blacklist file " + l_filename);
			} catch (IOException e) {
				Log.e("IPBlacklist", "could not write blacklist file "
						+ l_filename);
			}
		}
	}

	/**
	 * write out a representation of the blacklist
	 */
	public void writeToFile(PrintWriter pw) {
		// Holding the lock for the whole loop writes one consistent snapshot.
		synchronized (list) {
			for (Iterator<IPNetwork> i = list.iterator(); i.hasNext();) {
				IPNetwork record = i.next();
				String line = record.toString();
				pw.println(line);
			}
		}
		// The writer is closed here, so callers cannot write to it afterwards.
		pw.close();
	}

	//
	//
	// VPN code, adding routes
	//
	//

	public void addRoutes(VpnService.Builder vpnb) {
		// a copy taken under the lock, so edits and reloads meanwhile do not disturb the loop
		ArrayList<IPNetwork> l_list;
		synchronized (list) {
			l_list = new ArrayList<IPNetwork>(list);
		}
		for (Iterator<IPNetwork> i = l_list.iterator(); i.hasNext();) {
			IPNetwork ipn = i.next();
			if (ipn.isAList()) {
				IPBlacklistFromURL ipbl = IPBlacklistFromURL
						.getIPBlacklistFromURL(ipn.url);
				if (ipbl != null) {
					ipbl.addRoutes(vpnb);
				}
			} else {
				try {
					// a prefix length of 0 is treated as a single host
					int vlsm = ipn.vlsm;
					if (vlsm == 0) {
						vlsm = (ipn.ia instanceof Inet6Address) ? 128 : 32;
					}
					vpnb.addRoute(ipn.ia, vlsm);
				} catch (IllegalArgumentException e) {
					Log.e("IPBlacklist", "bad address: " + ipn.ia + " VLSM "
							+ ipn.vlsm);
				}
			}
		}
	}

	public int getSize() {
		synchronized (list) {
			return list.size();
		}
	}

	@Override
	public TableRow getElementAt(Context ctx, int pos) {
		TableRow tr = new TableRow(ctx);

		TextView tv = new TextView(ctx);

		IPNetwork record;
		synchronized (list) {
			record = list.get(pos);
		}

		if (record == null) {
			tr = null;
		} else {
			tv.setText(record.title);
			tr.addView(tv);
		}

		return tr;
	}

	@Override
	public void addClicked(Context ctx, final EditableTableLayout etl,
			final ChangeListener listener) {
		DialogEditIPNetwork dein = new DialogEditIPNetwork(
				ctx.getString(R.string.title_add_blocked_network), null);
		dein.setListener(new DialogEditIPNetwork.Listener() {

			@Override
			public void click_OK(IPNetwork newRecord) {
				synchronized (list) {
					// Added as entered, without the duplicate check used by addIfNotOnList.
					list.add(newRecord);
				}
				saveDelayed();
				etl.updateTable();
				if (listener != null) {
					listener.changed();
				}
			}

			@Override
			public void click_Cancel() {
			}
		});
		dein.show(ctx);
	}

	@Override
	public void removeElementAt(Context ctx, int pos,
			ChangeListener changeListener) {
		synchronized (list) {
			list.remove(pos);
		}
		saveDelayed();
		if (changeListener != null) {
			changeListener.changed();
		}
	}

	@Override
	public void editElementAt(Context ctx, final int pos,
			final EditableTableLayout etl, final ChangeListener listener) {
		IPNetwork record;
		synchronized (list) {
			try {
				record = list.get(pos);
			} catch (IndexOutOfBoundsException e) {
				// no problem, just stop here ;-)
				return;
			}
		}

		final IPNetwork oldRecord = record;

		// OK, we have a record, now bring up dialog
		DialogEditIPNetwork dein = new DialogEditIPNetwork(
				ctx.getString(R.string.title_edit_blocked_network), oldRecord);
		dein.setListener(new DialogEditIPNetwork.Listener() {

			@Override
			public void click_OK(IPNetwork newRecord) {
				if (newRecord.exactlyTheSameAs(oldRecord) == false) {
					synchronized (list) {
						try {
							list.remove(pos);
							// Removing and then inserting at the same index keeps the entry's
							// position in the table.
							list.add(pos, newRecord);
						} catch (IndexOutOfBoundsException e) {
							// no problem, just stop here ;-)
						}
					}
					saveDelayed();
					etl.updateTable();
					if (listener != null) {
						listener.changed();
					}
				}
			}

			@Override
			public void click_Cancel() {
			}
		});
		dein.show(ctx);
	}

	void addList(ListItem listItem) {
		// Builds the same "URL:" + url + tab + title line the file format uses, so all parsing
		// stays in fromString.
		IPNetwork ipn = IPNetwork.fromString(IPNetwork.URL_PREFIX
				+ listItem.url + "\t" + listItem.title);
		// Saves with a delay and starts fetching the list if it is new.
		addIfNotOnList(ipn);
	}

	void addLists() {
		// Lists already present are skipped by the duplicate check, so calling this twice adds
		// nothing.
		for (Iterator<ListItem> i = lists_net.iterator(); i.hasNext();) {
			ListItem li = i.next();
			addList(li);
		}
	}

}
