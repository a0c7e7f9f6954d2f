/*
 * Parses and prints single blacklist entries: a dotted IPv4 address with an optional prefix
 * length, or a URL naming a remote list, each optionally followed by a tab and a title. fromString
 * reads the same line format that toString writes, so saved entries can be read back. compareTo
 * orders entries and also decides equals, which ignores titles for addresses.
 */
package de.priritor.blockit;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IPNetwork implements Comparable<IPNetwork> {
	static final Pattern p_ipv4 = Pattern
			.compile("([0-9]+)\\.([0-9]+)\\.([0-9]+)\\.([0-9]+)");

	static final String URL_PREFIX = "URL:";
	static final String VLSM_SEPARATOR = "/";

	InetAddress ia;
	String url;
	/**
	 * Prefix length; 0 means none was given, and it stays 0 for URL entries.
	 */
	int vlsm;
	String title;

	@Override
	public String toString() {
		if (url != null) {
			return URL_PREFIX + url + "\t" + title;
		} else if ((vlsm == 0) || (vlsm == 32)) {
			return ia.getHostAddress() + "\t" + title;
		} else {
			return ia.getHostAddress() + VLSM_SEPARATOR + vlsm + "\t" + title;
		}
	}

	public boolean isAList() {
		return url != null;
	}

	public static IPNetwork fromString(String string) {
		IPNetwork network;
		// The limit of 2 keeps any further tabs inside the title.
		String[] ss = string.split("\t", 2);
		if (ss[0].startsWith(URL_PREFIX)) {
			network = new IPNetwork();
			network.url = ss[0].substring(URL_PREFIX.length());
			if (ss.length >= 2) {
				network.title = ss[1];
			} else {
				network.title = network.url;
			}
		} else {
			String[] s = ss[0].split(VLSM_SEPARATOR, 2);
			if (s.length == 1) {
				// plain IP without prefix length
				network = new IPNetwork();
				network.ia = makeInetAddressFromString(s[0]);
				if (network.ia == null) {
					network = null;
				} else {
					if (ss.length == 1) {
						network.title = s[0];
					} else {
						network.title = ss[1];
					}
				}
			} else if (s.length == 2) {
				network = new IPNetwork();
				network.ia = makeInetAddressFromString(s[0]);
				if (network.ia == null) {
					network = null;
				} else {
					try {
						network.vlsm = Integer.parseInt(s[1]);
					} catch (NumberFormatException e) {
						return null;
					}
					int maxvlsm = -1;
					if (network.ia instanceof Inet4Address) {
						maxvlsm = 32;
					} else if (network.ia instanceof Inet6Address) {
						maxvlsm = 128;
					}
					if ((network.vlsm < 0) || (network.vlsm > maxvlsm)) {
						network = null;
					} else {
						network.title = (ss.length == 1) ? s[0] + VLSM_SEPARATOR + network.vlsm : ss[1];
					}
				}
			} else {
				network = null;
			}
		}
		return network;
	}

	@Override
	public int compareTo(IPNetwork another) {
		// URL entries sort after every address entry; two URL entries compare by title, falling
		// back to the URL when the title is null.
		if ((url != null) && (another.url == null)) {
			return 1;
		} else if ((url == null) && (another.url != null)) {
			return -1;
		} else if ((url != null) || (another.url != null)) {
			String t1 = title;
			if (t1 == null) {
				t1 = url;
			}
			String t2 = another.title;
			if (t2 == null) {
				t2 = another.url;
			}
			return t1.compareTo(t2);
		} else {
			byte[] b1 = ia.getAddress();
			byte[] b2 = another.ia.getAddress();
			if (b1.length < b2.length) {
				return 1;
			} else if (b1.length > b2.length) {
				return -1;
			}
			for (int i = 0; i < b1.length; i++) {
				int bb1 = b1[i] & 0xff;
				int bb2 = b2[i] & 0xff;
				if (bb1 < bb2) {
					return 1;
				} else if (bb1 > bb2) {
					return -1;
				}
			}
			if (vlsm < another.vlsm) {
				return 1;
			} else if (vlsm > another.vlsm) {
				return -1;
			}
			return 0;
		}
	}

	/**
	 * Unlike equals, also compares the title and the URL.
	 */
	public boolean exactlyTheSameAs(IPNetwork another) {
		return compareTo(another) == 0 && toString().equals(another.toString());
	}

	@Override
	public boolean equals(Object another) {
		if (another instanceof IPNetwork) {
			return compareTo((IPNetwork) another) == 0;
		} else {
			return false;
		}
	}

	static InetAddress makeInetAddressFromString(String string) {
		InetAddress address = null;

		Matcher m = p_ipv4.matcher(string);
		if (m.matches()) {
			byte[] b = new byte[4]; // IPv4 only
			try {
				// The pattern admits only digits, so parseInt fails only on values beyond int
				// range; that and a value above 255 yield null.
				for (int i = 0; i < 4; i++) {
					int octet = Integer.parseInt(m.group(i + 1));
					if (octet > 255) {
						return address;
					}
					b[i] = (byte) octet;
				}
			} catch (NumberFormatException e) {
				return address;
			}
			try {
				address = InetAddress.getByAddress(b);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		} else {
			// Any text that is not dotted IPv4 ends here and yields null.
			System.out.println("not an IP: " + string);
		}

		return address;
	}
}
