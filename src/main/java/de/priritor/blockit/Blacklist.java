/*
 * Keeps an editable list of blocked entries, each a title and a value that is either a domain
 * pattern or the URL of a remote host list, and answers whether a host name is blocked. Lines from
 * a file pass through BlacklistRecord.fromString and addIfNotOnList into the list; edits made in
 * the table UI change the list directly. Every change calls saveDelayed, which writes to app
 * storage on a shared scheduler thread. The list is guarded by its own monitor, while ctx,
 * filename and future are guarded by this. setContext must come before readFromConfig or any save,
 * since both use ctx.
 */
package de.priritor.blockit;

import android.content.Context;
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Blacklist implements EditableTableLayout.ListAdapter, ImportableExportableBlacklist
{
	/**
	 * When true, appendFromFile rewrites one old list URL to its replacement as each line is
	 * loaded.
	 */
	static final boolean FIXUP_OLD_URLS = true;

	Context ctx;
	String filename; 

	/**
	 * Kept in insertion order. isOnBlacklist returns the first entry in this order that matches.
	 */
	final ArrayList<BlacklistRecord> list = new ArrayList<Blacklist.BlacklistRecord>();

	public static class BlacklistRecord implements Comparable<BlacklistRecord>
	{
		static final Pattern p_URL = Pattern.compile("[^:]+://.*");

		String title;
		String value;

		@Override
		public int compareTo(BlacklistRecord other) 
		{
			// Orders by value only. The title takes no part.
			return value.compareTo(other.value);
		}

		public boolean equals(BlacklistRecord other)
		{
			// addIfNotOnList uses this, so two records with the same value but different titles
			// count as duplicates.
			return value.equals(other.value);
		}

		public boolean exactlyTheSameAs(BlacklistRecord other) 
		{
			// Compares title as well as value, so the edit dialog can tell when nothing at all was
			// changed.
			return title.equals(other.title) & value.equals(other.value);
		}

		public boolean isAList() 
		{
			Matcher m=p_URL.matcher(value);
			return m.matches();
		}

		public String toString() 
		{
			// Tab-separated, the same format that fromString reads back.
			return title+"\t"+value;
		}

		public static BlacklistRecord fromString(String string) 
		{
			BlacklistRecord record;
			String[] x=string.split("\t");
			if (x.length<1)
				record=null;
			else
			{
				record=new BlacklistRecord();
				record.title=x[0];
				if (x.length>=2)
					record.value=x[1];
				else
					record.value=x[0];
			}
			return record;
		}
	}


	/**
	 * The built-in catalogue that addLists adds.
	 */
	static final ArrayList<ListItem> lists_dns=new ArrayList<ListItem>();

	static 
	{
		lists_dns.add(new ListItem("Ad servers list on pgl.yoyo.org","http://pgl.yoyo.org/as/serverlist.php?hostformat=hosts;showintro=0"));
		lists_dns.add(new ListItem("MalwarePatrol's malicious web server list","http://mirror.vendor.example/malwarepatrol/hosts_127.0.0.1_agressive"));
		lists_dns.add(new ListItem("MalwareDomains.com list of malware hosting web servers","http://mirror1.malwaredomains.com/files/domains.txt"));
		lists_dns.add(new ListItem("Vendor's ad spam list","http://lists.vendor.example/android-adspam.txt"));
		lists_dns.add(new ListItem("Vendor's list of malicious sites","http://lists.vendor.example/android-malicious.txt"));
		lists_dns.add(new ListItem("Vendor's list of nosy sites","http://lists.vendor.example/android-nosy.txt"));
	}

	public synchronized void setContext(Context ctx)
	{
		this.ctx=ctx;
	}

	public synchronized void setConfigFileName(String filename)
	{
		this.filename=filename;
	}

	@Override
	public void readFromConfig()
	{
		String l_filename;
		synchronized (this)
		{
			// Copied under the lock so the read below runs without holding this.
			l_filename=filename;
		}
		try
		{
			// Reads from app-private storage and replaces the list. saveIfChanged is false, so
			// loading does not schedule a save of what was just read.
			readFromFile(l_filename, false, true);
		}
		catch (IOException e)
		{
			// logged by appendFromFile; at the first start nothing is saved yet
		}
	}

	@Override
	public void readFromFile(String fname, boolean saveIfChanged) throws IOException
	{
		readFromFile(fname,saveIfChanged,false);
	}

	protected void readFromFile(String fname, boolean saveIfChanged, boolean fromAppDir) throws IOException
	{
		// The snapshot lets a failed read restore the list as it was.
		ArrayList<BlacklistRecord> old;
		synchronized (list)
		{
			old=new ArrayList<BlacklistRecord>(list);
			list.clear();
		}
		try
		{
			appendFromFile(fname,saveIfChanged,fromAppDir);
		}
		catch (IOException e)
		{
			// a file that cannot be read leaves the list as it was
			synchronized (list)
			{
				list.clear();
				list.addAll(old);
			}
			throw e;
		}
	}

	@Override
	public void appendFromFile(String filename, boolean saveIfChanged) throws IOException
	{
		appendFromFile(filename,saveIfChanged,false);
	}

	protected void appendFromFile(String filename, boolean saveIfChanged, boolean fromAppDir) throws IOException
	{
		Context l_ctx;
		synchronized (this)
		{
			l_ctx=ctx;
		}
		try 
		{
			FileInputStream fis;
			if (fromAppDir)
			{
				// Context.openFileInput takes a bare name in the app's private directory. In the
				// other branch, filename is a filesystem path.
				fis=l_ctx.openFileInput(filename);
			}
			else
			{
				fis=new FileInputStream(new File(filename));
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			String line;
			while ((line=br.readLine())!=null)
			{
				BlacklistRecord newRecord=BlacklistRecord.fromString(line);
				if (newRecord!=null)
				{
					// replace the outdated MalwarePatrol list location
					if (FIXUP_OLD_URLS && newRecord.isAList() && "http://www.malware.com.br/cgi/submit?action=list_hosts_win_127001".equals(newRecord.value))
						newRecord.value="http://mirror.vendor.example/malwarepatrol/hosts_127.0.0.1_agressive";
					// Duplicates by value are dropped, so the first occurrence in the file wins.
					addIfNotOnList(newRecord, saveIfChanged);
				}
			}
			br.close();
		}  
		catch (IOException e) 
		{
			Log.e("Blacklist","could not read blacklist file "+filename);
			throw e;
		}
	}

	void addIfNotOnList(BlacklistRecord record)
	{
		addIfNotOnList(record,true);
	}

	void addIfNotOnList(BlacklistRecord record,boolean saveIfChanged)
	{
		boolean isOnList=false;
		boolean changeMade=false;
		synchronized(list)
		{
			// A linear scan by value. A new record is appended at the end.
			Iterator<BlacklistRecord> i=list.iterator();
			while (i.hasNext())
			{
				BlacklistRecord br=i.next();
				if (record.equals(br))
				{
					isOnList=true;
					break;
				}
			}
			if (!isOnList)
			{
				list.add(record);
				changeMade=true;
			}
		}
		// Runs outside the lock, even when the record was already present. The lookup starts a
		// download when no cached copy exists, so loading a list entry begins fetching it.
		if (record.isAList())
		{
			BlacklistFromURL.getBlacklistFromURL(record.value);
		}
		// when a change was made to the Blacklist, save the new list to storage 
		if ((changeMade)&&(saveIfChanged))
		{
			saveDelayed();
		}
	}

	/**
	 * One thread, shared by all Blacklist instances, carries out every delayed save.
	 */
	final static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	final static int SAVE_DELAY=1000;
	ScheduledFuture<?> future;

	final Runnable writeToFileTask=new Runnable()
	{
		@Override
		public void run() 
		{
			writeToFile();
		}		
	};

	/**
	 * Debounces saves. Each call cancels the pending write and schedules a new one SAVE_DELAY ms
	 * later, so three edits within a second produce one write about a second after the last.
	 * cancel(false) lets a write that has already started finish. Nothing is scheduled while
	 * filename is null.
	 */
	void saveDelayed()
	{
		synchronized (this)
		{
			if (filename!=null)
			{
				if (future!=null)
					future.cancel(false);
				future=scheduler.schedule(writeToFileTask, SAVE_DELAY, TimeUnit.MILLISECONDS);
			}
		}
	}

	void writeToFile()
	{
		FileOutputStream fos;
		Context l_ctx;
		String l_filename;
		synchronized (this)
		{
			l_ctx=ctx;
			l_filename=filename;
		}
		if (l_filename!=null)
		{
			try
			{
				// MODE_PRIVATE replaces the whole file in app-private storage with the current
				// list.
				fos=l_ctx.openFileOutput(l_filename, Context.MODE_PRIVATE);
				PrintWriter pw=new PrintWriter(new OutputStreamWriter(fos));
				writeToFile(pw);
				Log.i("Blacklist","wrote blacklist file "+l_filename);
			}
			catch (IOException e)
			{
				Log.e("Blacklist","could not write blacklist file "+l_filename);
			}
		}
	}

	@Override
	public void writeToFile(PrintWriter pw) throws IOException 
	{
		// Holding the list lock makes the written file a consistent snapshot. The writer is closed
		// afterwards, so callers cannot reuse it.
		synchronized(list)
		{
			Iterator<BlacklistRecord> i=list.iterator();
			while (i.hasNext())
			{
				BlacklistRecord record=i.next();
				String line=record.toString();
				pw.println(line);
			}
		}
		pw.close();
	}

	/**
	 * Returns the first matching record, or null. A URL entry counts as a hit only if its remote
	 * list is currently cached.
	 */
	public BlacklistRecord isOnBlacklist(String string) 
	{
		BlacklistRecord record=null;

		synchronized(list)
		{
			Iterator<BlacklistRecord> i;
			i=list.iterator();
			while (i.hasNext())
			{
				BlacklistRecord b=i.next();
				boolean hit;
				if (b.isAList())
				{
					hit = checkAgainstURL(b.value,string);
				}
				else
				{
					hit = match(b.value,string);
				}
				if (hit)
				{
					record=b;
					break;
				}
			}
		}
		return record;
	}

	// compares domain labels from the right; a leading "*" matches any remaining labels
	static boolean match(String pattern, String string)
	{
		// Trace with pattern "*.example.com" and string "ads.example.com": "com" and "example"
		// match, then "*" at index 0 returns true. For "example.com", the string runs out with
		// pp=1, so the result is false and "*." needs at least one extra label. Without "*", the
		// label counts must be equal. A "*" that is not first matches exactly one label.
		// Comparison ignores case.
		String p[]=pattern.split("\\.");
		String s[]=string.split("\\.");

		int ss=s.length;
		int pp=p.length;
		while ((ss>0)&&(pp>0))
		{
			ss--;
			pp--;
			if ("*".equals(p[pp]))
			{
				if (pp==0)
					return true;
			}
			else if (!s[ss].equalsIgnoreCase(p[pp]))
			{
				return false;
			}
		}
		return ss==0 && pp==0;
	}

	boolean checkAgainstURL(String url, String string)
	{
		// Returns false whenever no fetched list is at hand, for example on the first request
		// while the download runs.
		BlacklistFromURL b=BlacklistFromURL.getBlacklistFromURL(url);
		if (b==null)
			return false;
		else
			return b.isOnBlacklist(string);
	}

	@Override
	public int getSize() 
	{
		synchronized (list)
		{
			return list.size();
		}
	}

	@Override
	public TableRow getElementAt(Context ctx, int pos) 
	{
		TableRow tr=new TableRow(ctx);
		TextView tv=new TextView(ctx);
		BlacklistRecord record;
		synchronized (list)
		{
			try
			{
				// An out-of-range position returns null instead of throwing. The row shows only
				// the title.
				record=list.get(pos);
			}
			catch (IndexOutOfBoundsException e)
			{
				return null;
			}
		}
		tv.setText(record.title);
		tr.addView(tv);
		return tr;
	}

	@Override
	public void addClicked(Context ctx,final EditableTableLayout etl,final ChangeListener changeListener) 
	{
		DialogEditRecord det=new DialogEditRecord(ctx.getString(R.string.title_add_blocked_domain), null);
		det.setListener(new DialogEditRecord.Listener()
		{
			@Override
			public void click_OK(BlacklistRecord newRecord) 
			{
				synchronized (list)
				{
					// Unlike addIfNotOnList, this appends with no duplicate check and starts no
					// remote fetch.
					list.add(newRecord);
				}
				// Saving and refreshing the table happen after the lock is released.
				saveDelayed();
				etl.updateTable();
				if (changeListener!=null)
					changeListener.changed();
			}

			@Override
			public void click_Cancel() 
			{
			}
		});
		det.show(ctx);
	}

	@Override
	public void removeElementAt(Context ctx, int pos, ChangeListener changeListener) 
	{
		synchronized (list)
		{
			try
			{
				list.remove(pos);
			}
			catch (IndexOutOfBoundsException e)
			{
				return;
			}
		}
		saveDelayed();
		if (changeListener!=null)
			changeListener.changed();
	}

	@Override
	public void editElementAt(Context ctx, final int pos,final EditableTableLayout etl, final ChangeListener changeListener) 
	{
		final BlacklistRecord oldRecord;
		synchronized (list)
		{
			oldRecord=list.get(pos);
		}
		DialogEditRecord det=new DialogEditRecord(ctx.getString(R.string.title_edit_blocked_domain), oldRecord);
		det.setListener(new DialogEditRecord.Listener()
		{
			@Override
			public void click_OK(BlacklistRecord newRecord) 
			{
				// An unchanged record causes no save and no table refresh.
				if (!newRecord.exactlyTheSameAs(oldRecord))
				{
					synchronized (list)
					{
						try
						{
							// Removing and then inserting at the same index keeps the entry in its
							// place. If the list has shrunk, remove throws and the edit is
							// dropped.
							list.remove(pos);
							list.add(pos,newRecord);
						}
						catch (IndexOutOfBoundsException e)
						{
							return;
						}
					}
					saveDelayed();
					etl.updateTable();
					if (changeListener!=null)
						changeListener.changed();
				}
			}

			@Override public void click_Cancel() 
			{
			}
		});
		det.show(ctx);
	}

	void addList(ListItem listItem)
	{
		BlacklistRecord br=new BlacklistRecord();
		br.title=listItem.title;
		br.value=listItem.url;
		// Goes through addIfNotOnList with saving enabled, so an existing URL is skipped but its
		// fetch is still triggered.
		addIfNotOnList(br);
	}

	void addLists()
	{
		// Each add schedules a save, and saveDelayed merges them into a single write.
		Iterator<ListItem> i = lists_dns.iterator();
		while (i.hasNext()) 
		{
			ListItem li=i.next();
			addList(li);
		}
	}
}
