package de.priritor.blockit;

import android.net.VpnService;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet6Address;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * IP blacklist consisting of a list of networks. Lists can be in any of the
 * following formats: (1) plain lists of IP addresses or networks (separated
 * by whitespace), e.g.: 203.0.113.0/28 203.0.113.64/29 203.0.113.128/30 (2)
 * Snort rules, e.g.: alert tcp any any -> [203.0.113.64/29,203.0.113.0/28,203.0.113.128/30]
 * 443 (msg:"on list"; classtype:bad-unknown; sid:12345678; rev:1;)
 * 
 */
public class IPBlacklistFromURL {

	/**
	 * Cache of fetched lists keyed by URL; getIPBlacklistFromURL reads and changes it under
	 * synchronized(lists).
	 */
	static final HashMap<String, IPBlacklistFromURL> lists = new HashMap<String, IPBlacklistFromURL>();

	/**
	 * All times are in ms. A failed fetch is retried after 1 minute. A good list is refetched once
	 * it is 23 hours old (24 h minus 1 h) and dropped at 24 hours.
	 */
	static final int REFETCH_AFTER = 60000;
	static final int REFETCH_BEFORE_EXPIRY = 3600000;
	static final int MAXAGE = 24 * 3600000;

	final String url;
	/**
	 * Concurrent set so routes can be read while a fetch thread replaces the contents; it is
	 * ordered by IPNetwork.compareTo.
	 */
	final ConcurrentSkipListSet<IPNetwork> list;

	/**
	 * Written by fetch threads and read by callers under the lists lock, hence volatile.
	 */
	volatile long lastFetched;
	volatile boolean valid;

	/**
	 * returns the cached list for the URL, or null if it is not (yet)
	 * available; fetching is started in the background where needed
	 */
	static public IPBlacklistFromURL getIPBlacklistFromURL(String url) {
		IPBlacklistFromURL result = null;
		synchronized (lists) {
			IPBlacklistFromURL b = lists.get(url);
			// A URL not yet cached yields null now; the entry becomes visible only after its first
			// successful fetch.
			if (b == null) {
				// new list
				b = new IPBlacklistFromURL(url);
				b.fetchList();
			} else {
				long now = System.currentTimeMillis();
				// A list whose fetch failed keeps returning null, and a new fetch starts at most
				// once per REFETCH_AFTER.
				if (b.valid == false
						&& now - b.lastFetched >= REFETCH_AFTER) {
					// errored or incomplete fetch - try again (but not too
					// often)
					b.fetchList();
				} else {
					// Example: for a list fetched at hour 0, every call from hour 23 on starts a
					// background fetch until a fetch thread resets lastFetched. The cached list is
					// still returned meanwhile.
					if (now - b.lastFetched >= MAXAGE - REFETCH_BEFORE_EXPIRY) {
						// reload in background
						b.fetchList();
					}
					// At 24 hours the entry is removed, and null is returned until a new fetch
					// registers it again.
					if (now - b.lastFetched >= MAXAGE) {
						// can't use cached list any more because it has expired
						lists.remove(url);
						b = null;
					}
					result = b;
				}
			}
			return result;
		}
	}

	IPBlacklistFromURL(String url) {
		this.url = url;
		list = new ConcurrentSkipListSet<IPNetwork>();
	}

	//
	//
	// download code
	//
	//

	/**
	 * fetch blacklist from URL and parse it
	 */
	public void fetchList() {
		// start a new thread - this is not urgent!
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				_fetchList();
			}
		});
		t.start();
	}

	static final Pattern p_snort = Pattern
			.compile("alert (\\S+) (.*)");
	static final Pattern p_snort_outbound = Pattern
			.compile(".* -> \\[([^\\]]+)(.*)");
	static final Pattern p_snort_msg = Pattern
			.compile("(.*)\\(msg:\"([^\"]+)(.*)");
	static final Pattern p_removeComments = Pattern
			.compile("(.*)\\s*#.*");

	/**
	 * fetch blacklist from URL and parse it
	 * 
	 * MUST run in its own thread
	 */
	void _fetchList() {
		// remember last fetch, in case it fails...
		lastFetched = System.currentTimeMillis();

		// read into a clean copy - this avoids modifying the list while it is
		// being used elsewhere
		ConcurrentSkipListSet<IPNetwork> newlist = new ConcurrentSkipListSet<IPNetwork>();

		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				new URL(url).openStream()))) {
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				addLineFromURL(newlist, inputLine);
			}
		} catch (MalformedURLException e) {
			Log.e("IPBlacklistFromURL", "malformed URL: " + url);
			// On failure the old contents and the valid flag stay as they were. lastFetched was
			// already advanced, so the next retry waits.
			return;
		} catch (IOException e) {
			Log.e("IPBlacklistFromURL", "IOException reading " + url);
			return;
		}

		// OK, so now the list is fetched completely - replace the old list with
		// the new; adding before removing keeps every entry of both in view meanwhile
		list.addAll(newlist);
		list.retainAll(newlist);

		// add this list (again) to the list of existing lists
		// (a new list is only registered once it has been fetched)
		valid = true;
		synchronized (lists) {
			lists.put(url, this);
		}
	}

	void addLineFromURL(ConcurrentSkipListSet<IPNetwork> newlist, String line) {
		Matcher m = p_snort.matcher(line);
		// Lines starting with "alert <proto> " are treated as Snort rules; every other line as
		// whitespace-separated addresses.
		if (m.matches()) {
			// snort rule
			// UDP rules are skipped
			if ("udp".equals(m.group(1))) {
				return;
			}
			String et = m.group(2);
			m = p_snort_outbound.matcher(et);
			// Rules without a "-> [ ... ]" destination list are ignored.
			if (m.matches()) {
				// match!! got the list of IPs...
				String iplist = m.group(1);
				// ...also pick out the message to give it a title
				m = p_snort_msg.matcher(m.group(2));
				String title = "on list";
				if (m.matches()) {
					title = m.group(2);
				}
				addList(newlist, iplist, title);
			}

		} else {
			// presumably a simple list
			// remove comments:
			m = p_removeComments.matcher(line);
			if (m.matches()) {
				line = m.group(1);
			}
			// Only an exactly empty line stops here. Blank or indented lines give empty split
			// parts, which fromString rejects.
			if ("".equals(line)) {
				// empty line
			} else {
				// plain IP
				String[] parts = line.split("\\s+");
				for (String part : parts) {
					IPNetwork ipn = IPNetwork.fromString(part);
					if (ipn != null) {
						newlist.add(ipn);
					}
				}
			}
		}
	}

	void addList(ConcurrentSkipListSet<IPNetwork> newlist, String iplist,
			String desc) {
		String[] parts = iplist.split(",\\s*");
		for (String part : parts) {
			IPNetwork ipn = IPNetwork.fromString(desc != null ? part + "\t"
					+ desc : part);
			if (ipn != null) {
				newlist.add(ipn);
			}
		}
	}

	//
	//
	// VPN code, adding routes
	//
	//

	/**
	 * URLs of the lists whose routes the current thread is adding; a list that refers back to one
	 * of them is skipped, so lists that refer to each other end the recursion.
	 */
	static final ThreadLocal<HashSet<String>> addingRoutes = new ThreadLocal<HashSet<String>>() {
		@Override
		protected HashSet<String> initialValue() {
			return new HashSet<String>();
		}
	};

	public void addRoutes(VpnService.Builder vpnb) {
		if (!addingRoutes.get().add(url)) {
			return;
		}
		for (Iterator<IPNetwork> i = list.iterator(); i.hasNext();) {
			IPNetwork ipn = i.next();
			if (ipn.isAList()) {
				// recurse into nested lists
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
					Log.e("IPBlacklistFromURL", "bad address: " + ipn.ia
							+ " VLSM " + ipn.vlsm);
				}
			}
		}
		addingRoutes.get().remove(url);
	}
}
