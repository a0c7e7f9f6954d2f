/*
 * Downloads and caches remote host lists, with one object per URL held in a static map, and checks
 * host names against their entries. getBlacklistFromURL is the entry point. It starts a fetch on
 * first use, retries a failed fetch after REFETCH_AFTER, refreshes one hour before MAXAGE and
 * drops entries older than MAXAGE. Each fetch runs on a new thread, parses lines into a fresh set,
 * merges it into the live set and only then registers the object in the map. Until a fetch
 * succeeds, each call for that URL creates a new object and starts another download.
 */
package de.priritor.blockit;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BlacklistFromURL 
{
	/**
	 * Guarded by its own monitor. It holds only objects whose fetch has succeeded.
	 */
	static final HashMap<String,BlacklistFromURL> lists=new HashMap<String, BlacklistFromURL>();	

	/**
	 * Group 1 is the domain of a tab-separated record whose first column holds only digits.
	 */
	static final Pattern p_malwaredomains=Pattern.compile("\t[0-9]*\t(\\S+)\t+(\\S+\t[^\t]+).*");

	/**
	 * The greedy group keeps everything before the last '#'.
	 */
	static final Pattern p_removeComments=Pattern.compile("(.*)\\s*#.*");
	static final Pattern p_removePort=Pattern.compile("(.*):(.*)");
	static final Pattern p_looksLikeIP=Pattern.compile("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+");

	static final int REFETCH_AFTER=60000;
	/**
	 * 24 hours in milliseconds, 86,400,000, which fits in an int. REFETCH_BEFORE_EXPIRY is
	 * therefore one hour.
	 */
	static final int MAXAGE=24*3600*1000;
	static final int REFETCH_BEFORE_EXPIRY=MAXAGE/24;

	final String url;
	final ConcurrentSkipListSet<String> list;
	/**
	 * Volatile, because the fetch thread writes these fields and callers read them.
	 */
	volatile long lastFetched;
	volatile boolean valid;

	public static BlacklistFromURL getBlacklistFromURL(String url)
	{
		BlacklistFromURL result=null;
		synchronized (lists)
		{
			BlacklistFromURL b=lists.get(url);
			if (b==null)
			{
				b=new BlacklistFromURL(url);
				b.fetchList();
			}
			else
			{
				long now=System.currentTimeMillis();
				// retry a failed fetch after a short delay
				if (!b.valid && now-b.lastFetched>=REFETCH_AFTER)
				{
					b.fetchList();
				}
				else
				{
					// refresh shortly before the list expires
					if (now-b.lastFetched>=MAXAGE-REFETCH_BEFORE_EXPIRY)
					{
						b.fetchList();
					}
					if (now-b.lastFetched>=MAXAGE)
					{
						lists.remove(url);
						b=null;
					}
					result=b;
				}
			}
		}
		return result;
	}

	BlacklistFromURL(String url)
	{
		this.url=url;
		list=new ConcurrentSkipListSet<String>();
	}

	public void fetchList() 
	{
		Thread t=new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				_fetchList();
			}
		});
		t.start();
	}

	void _fetchList()
	{
		// Set before the download starts, so a failed attempt also restarts the 60 s retry delay.
		// On failure, both list and valid keep their old values.
		lastFetched=System.currentTimeMillis();
		ConcurrentSkipListSet<String> newlist=new ConcurrentSkipListSet<String>();
		try (BufferedReader in= new BufferedReader(new InputStreamReader(new URL(url).openStream())))
		{
			String inputLine;
			while ((inputLine = in.readLine()) != null) 
				addLineFromURL(newlist,inputLine);
		} 
		catch (MalformedURLException e) 
		{
			Log.e("BlacklistFromURL","malformed URL: "+url);
			return;
		} 
		catch (IOException e) 
		{
			Log.e("BlacklistFromURL","IOException reading "+url);
			return;
		}
		// adding before removing keeps the names of both lists in view meanwhile
		list.addAll(newlist);
		// After retainAll, the set holds exactly the new entries.
		list.retainAll(newlist);
		valid=true;
		synchronized (lists)
		{
			lists.put(url,this);
		}
	}

	void addLineFromURL(ConcurrentSkipListSet<String> newlist, String line) 
	{
		Matcher m=p_malwaredomains.matcher(line);
		if (m.matches())
		{
			String domain=m.group(1);
			newlist.add(domain);
		}
		else
		{
			m=p_removeComments.matcher(line);
			String line1;
			if (m.matches())
				line1=m.group(1);
			else
				line1=line;
			String parts[]=line1.split("\\s+");
			for (String p:parts)
			{
				// hosts-file style lines: skip the IP address, keep the host names
				Matcher m1=p_looksLikeIP.matcher(p);
				if (!m1.matches())
				{
					Matcher m2=p_removePort.matcher(p);
					if (m2.matches())
						p=m2.group(1);
					newlist.add(p);
				}
			}
		}
	}

	public boolean isOnBlacklist(String string) 
	{
		boolean found=false;
		
		// Each stored entry is tested with Blacklist.match, so wildcard entries in remote lists
		// work as well.
		Iterator<String> i=list.iterator();
		while (!found && i.hasNext())
		{
			String p=i.next();
			if (Blacklist.match(p,string))
			{
				found=true;
				break;
			}
		}
		
		return found;
	}
}
