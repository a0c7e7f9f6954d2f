package de.priritor.activelog;

import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * A list of LogRecord objects that can be watched
 * by multiple ActiveLogWatcher objects.
 * 
 * It is actually a ring buffer that "oversizes" to clean
 * up the first half after filling, and has an absolute maximum
 * of 10000 entries; its default size is 1000.
 * 
 * Log entries with the same type, what, and text as an entry
 * still in the log are dropped and not reported to the watchers.
 */
public class ActiveLog {
	public final static int DEFAULT_SIZE = 1000;
	public final static float DEFAULT_OVERSIZE = 0.5f;
	public final static boolean avoidDuplicates = true;

	final LogRecord[] records;
	final SparseArray<LogRecord> recordsByKey;
	final ArrayList<WeakReference<ActiveLogWatcher>> watchers;
	int baseptr;
	int length;
	int size;
	LogRecord last;

	public ActiveLog() {
		this(DEFAULT_SIZE);
	}

	public ActiveLog(int size) {
		this(size, DEFAULT_OVERSIZE);
	}

	public ActiveLog(int size, float oversize) {
		if (oversize < 0 || oversize > 10)
			throw new IllegalArgumentException(
					"ActiveLog oversize must be between 0 and 10; default is "
							+ DEFAULT_OVERSIZE);
		if (size < 1 || size > 10000)
			throw new IllegalArgumentException(
					"ActiveLog size must be between 1 and 10000; default is "
							+ DEFAULT_SIZE);
		this.size = size;
		// The live window is records[baseptr .. baseptr+length) and never holds more than size
		// entries. The extra slots let the window slide before it must be compacted. Example: 1000
		// * 1.5 gives 1500 slots. With oversize 0, every append at capacity compacts.
		this.records = new LogRecord[(int) (size * (1 + oversize))];
		this.recordsByKey = new SparseArray<LogRecord>(size);
		this.watchers = new ArrayList<WeakReference<ActiveLogWatcher>>();
	}

	public int getLength() {
		synchronized (this) {
			return length;
		}
	}

	// <LOGGING METHODS> ====================

	public void log(int type, String what, String text) {
		LogRecord lr = new LogRecord(type, what, text);
		this.log(lr);
	}

	public void log(LogRecord lr) {
		synchronized (this) {
			// This is a cheap check against the most recent record before the full scan.
			if (avoidDuplicates && last != null && last.equals(lr))
				return;

			// don't log if anything the same appeared in the recent history
			if (avoidDuplicates) {
				// The scan is linear in length, so up to size comparisons run under the lock per
				// call.
				final int end = baseptr + length;
				for (int i = baseptr; i < end; i++) {
					LogRecord o = records[i];
					if (lr.equals(o))
						return;
				}
			}

			LogRecord removed = null;
			// When full, the oldest entry is evicted first, so length never exceeds size after the
			// append.
			if (length >= size) {
				removed = records[baseptr];
				baseptr++;
				length--;
				recordsByKey.remove(removed.key);
			}

			// When the window reaches the end of the array, it is copied down to index 0 and the
			// tail is nulled so evicted records are unreferenced. Example: size 1000 with 1500
			// slots gives baseptr 500 and length 999, so 999 entries move to 0.
			if ((baseptr + length) >= records.length) {
				System.arraycopy(records, baseptr, records, 0, length);
				for (int i = length; i < records.length; i++)
					records[i] = null;
				baseptr = 0;
			}

			records[baseptr + length] = lr;
			length++;

			recordsByKey.put(lr.key, lr);

			last = lr;

			// Watchers are called while this lock is held. The removal is reported before the
			// append.
			if (removed != null)
				this._notifyWatchersRemoved(removed);
			this._notifyWatchersAppended(lr);
		}
	}

	/**
	 * The last record is kept, so a record equal to the one logged before clear is still dropped.
	 */
	public void clear() {
		synchronized (this) {
			final int end = baseptr + length;
			for (int i = baseptr; i < end; i++) {
				this._notifyWatchersRemoved(records[i]);
			}
			recordsByKey.clear();
			Arrays.fill(records, null);
			baseptr = 0;
			length = 0;
		}
	}
	
	// </LOGGING METHODS> ================================
	
	// <GETTERS> ===============================
	
	public LogRecord getByKey(int key) {
		synchronized (this) {
			LogRecord lr = recordsByKey.get(key);
			return lr;
		}
	}
	
	// </GETTERS> =====================================

	// <ACTIVE LOG WATCHER MANAGEMENT AND NOTIFICATION> =======================================

	public void registerWatcher(ActiveLogWatcher alw) {
		// The lock order is this, then watchers, the same as log() through the notify methods.
		// Keep it to avoid deadlock.
		synchronized (this) {
			synchronized (watchers) {
				for (Iterator<WeakReference<ActiveLogWatcher>> i = watchers
						.iterator(); i.hasNext();) {
					WeakReference<ActiveLogWatcher> wr = i.next();
					ActiveLogWatcher x = wr.get();
					if (x == null) {
						i.remove();
						continue;
					}
					// An already registered watcher returns here without a replay.
					if (x == alw)
						return;
				}
				// Watchers are held weakly. One that is referenced nowhere else is pruned at a
				// later notification.
				watchers.add(new WeakReference<ActiveLogWatcher>(alw));
			}
			// new watchers will get a huge "multi-update" of the whole log
			final int end = baseptr + length;
			// The replay runs under this lock, so no append can slip between registration and
			// replay.
			for (int i = baseptr; i < end; i++) {
				alw.appended(records[i]);
			}
		}
	}

	public void unregisterWatcher(ActiveLogWatcher alw) {
		synchronized (watchers) {
			for (Iterator<WeakReference<ActiveLogWatcher>> i = watchers
					.iterator(); i.hasNext();) {
				WeakReference<ActiveLogWatcher> wr = i.next();
				ActiveLogWatcher x = wr.get();
				if (x == null) {
					i.remove();
					continue;
				}
				if (x == alw) {
					i.remove();
					return;
				}
			}
		}
	}

	protected void _notifyWatchersRemoved(LogRecord removed) {
		synchronized (watchers) {
			for (Iterator<WeakReference<ActiveLogWatcher>> i = watchers
					.iterator(); i.hasNext();) {
				WeakReference<ActiveLogWatcher> wr = i.next();
				ActiveLogWatcher alw = wr.get();
				if (alw == null) {
					i.remove();
					continue;
				}
				alw.removed(removed);
			}
		}
	}

	protected void _notifyWatchersAppended(LogRecord appended) {
		synchronized (watchers) {
			for (Iterator<WeakReference<ActiveLogWatcher>> i = watchers
					.iterator(); i.hasNext();) {
				WeakReference<ActiveLogWatcher> wr = i.next();
				ActiveLogWatcher alw = wr.get();
				if (alw == null) {
					i.remove();
					continue;
				}
				alw.appended(appended);
			}
		}
	}
	
	// </ACTIVE LOG WATCHER MANAGEMENT AND NOTIFICATION> ===========================================
}
