/*
 * Finds which installed package owns a local UDP socket by looking up its address and port in the
 * kernel's /proc/net/udp or udp6 table and matching the uid found there against the installed
 * packages. find caches each result for one second under a key of hex address, port and protocol,
 * building a new ProcessFinder when the entry is missing or stale. The constructor strips the
 * protocol from the key, reads the uid through findUid, then takes the uid name and the first
 * package whose application uid matches. The installed package list is shared and reloaded at most
 * once a minute.
 */
package de.priritor.blockit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProcessFinder {
	static final long MAXAGE=1000;
	static final long MAXAGE_INSTALLEDPACKAGES = 60*1000;
	static final ConcurrentSkipListMap<String, ProcessFinder> finders = new ConcurrentSkipListMap<String, ProcessFinder>();
	/**
	 * Matches one table row: group 1 is the local address:port field in hex, then five
	 * whitespace-separated fields are skipped and group 2 takes the next number, the uid.
	 */
	final static Pattern pattern_line=Pattern.compile("\\s*\\d*:\\s*([0-9A-F]*:[0-9A-F]*)\\s+\\S+\\s+\\S+\\s+\\S+\\s+\\S+\\s+\\S+\\s+([0-9]+).*");

	final long whenCreated;
	final String key;
	int uid;
	/**
	 * False for address types other than IPv4 and IPv6, when no row matches, or when no package
	 * has the uid.
	 */
	boolean valid;
	String uidname;
	PackageInfo packageinfo;
	static class InstalledPackages {
		long when;
		List<PackageInfo> pil;
	}
	static final InstalledPackages installedPackages=new InstalledPackages();
	public static ProcessFinder find(Context ctx, InetAddress ia, int port, int proto) {
		String key=makeKey(ia,port,proto);
		ProcessFinder pf=finders.get(key);
		if (pf!=null) {
			long now=System.currentTimeMillis();
			// An entry older than MAXAGE (1000 ms) is dropped; remove(key, pf) removes it only if
			// another thread has not replaced it meanwhile.
			if ((now-pf.whenCreated)>MAXAGE) {
				finders.remove(key, pf);
				pf=null;
			}
		}
		if (pf==null) {
			// expired entries of other keys go too, so the map does not grow with every new port
			long now=System.currentTimeMillis();
			for (Iterator<ProcessFinder> i=finders.values().iterator(); i.hasNext();) {
				if ((now-i.next().whenCreated)>MAXAGE) i.remove();
			}
			pf = new ProcessFinder(ctx,ia,port,proto,key);
			finders.put(key, pf);
		}
		return pf;
	}

	ProcessFinder(Context ctx, InetAddress ia, int port, int proto, String fullkey) {
		// Keeps only the part before '/', e.g. "0200000A:0035/11" becomes "0200000A:0035", the
		// form of the local address column.
		this.key=fullkey.split("/")[0];
		this.whenCreated=System.currentTimeMillis();
		// look for the matching address and port in /proc/net/udp or /proc/net/udp6
		String filename;
		if (ia instanceof Inet4Address) {
			filename="/proc/net/udp";
		} else if (ia instanceof Inet6Address) {
			filename="/proc/net/udp6";
		} else {
			return;
		}
		if (findUid(filename)) {
			// get the package name for this uid
			PackageManager pm=ctx.getPackageManager();
			this.uidname = pm.getNameForUid(uid);
			List<PackageInfo> pis = getInstalledPackages(pm);
			Iterator<PackageInfo> i = pis.iterator();
			while (i.hasNext()) {
				PackageInfo pi = i.next();
				// Only a package that runs under the socket's uid is accepted; otherwise valid
				// stays false.
				if (pi.applicationInfo != null && pi.applicationInfo.uid == uid) {
					this.packageinfo = pi;
					this.valid = true;
					break;
				}
			}
		}
	}

	boolean findUid(String filename) {
		boolean found = false;
		File f = new File(filename);
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(f));
			String line;
			while ((line = br.readLine()) != null) {
				Matcher m = pattern_line.matcher(line);
				if (m.matches()) {
					String line_key = m.group(1);
					// The first row whose local address equals the key wins; with none, uid stays
					// 0 and found stays false.
					if (key.equals(line_key)) {
						String line_uid = m.group(2);
						this.uid = Integer.parseInt(line_uid);
						found = true;
						break;
					}
				}
			}
		} catch (FileNotFoundException e) {
			Log.e("ProcessFinder", "file not found: "+filename);
		} catch (IOException e) {
			Log.e("ProcessFinder", "IOException reading " + filename);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
					//nothing else we can do here
				}
			}
		}
		return found;
	}

	static List<PackageInfo> getInstalledPackages(PackageManager pm) {
		synchronized(installedPackages) {
			long now=System.currentTimeMillis();
			// Reloaded when never loaded or at least MAXAGE_INSTALLEDPACKAGES (60 s) old; all
			// callers share the same list.
			if ((installedPackages.pil==null) || (now-installedPackages.when)>=MAXAGE_INSTALLEDPACKAGES) {
				installedPackages.pil = pm.getInstalledPackages(0);
				installedPackages.when=now;
			}
		}
		return installedPackages.pil;
	}

	static String makeKey(InetAddress ia, int port, int proto) {
		StringBuilder sb = new StringBuilder(40);
		byte[] addr = ia.getAddress();
		// /proc/net/udp prints each 32-bit word of the address in the machine's byte order
		if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
			for (int w = 0; w < addr.length; w += 4) {
				byte b0 = addr[w], b1 = addr[w + 1];
				addr[w] = addr[w + 3];
				addr[w + 1] = addr[w + 2];
				addr[w + 2] = b1;
				addr[w + 3] = b0;
			}
		}
		sb.append(toHexString(addr,0,addr.length));
		sb.append(':');
		sb.append(toHexString(0xFFFF&port,2));
		sb.append('/');
		sb.append(toHexString(0xFF&proto,2));
		return sb.toString();
	}
	@SuppressLint("DefaultLocale") static String toHexString(int i, int minlen) {
		StringBuilder sb = new StringBuilder();
		int cnt=0;
		// Emits at least minlen bytes as two hex digits each, most significant first, and keeps
		// going while bits remain; e.g. (53, 2) gives "0035" and (0x12345, 2) gives "012345".
		while (i!=0 || cnt<minlen) {
			String hex = Integer.toHexString(0xFF&i);
			if (hex.length()==1) {
				//its one char
				hex = "0"+hex;
			}
			sb.insert(0,hex);
			i>>=8;
			cnt++;
		}
		return sb.toString().toUpperCase();
	}
	@SuppressLint("DefaultLocale") static String toHexString(byte[] ba, int offs, int len) {
		StringBuilder sb = new StringBuilder();
		// Each byte becomes two hex digits in array order, so a 4-byte address gives 8 characters
		// and a 16-byte one 32.
		for (int i=offs; i<offs+len; i++) {
			String hex = Integer.toHexString(0xFF&ba[i]);
			if (hex.length()==1) {
				//its one char
				hex = "0"+hex;
			}
			sb.append(hex);
		}
		return sb.toString().toUpperCase();
	}
}
