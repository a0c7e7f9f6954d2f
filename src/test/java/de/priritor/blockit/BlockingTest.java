package de.priritor.blockit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import de.priritor.activelog.ActiveLogWatcher;
import de.priritor.activelog.LogRecord;
import de.priritor.blockit.host.ShadowVpnServiceBuilder;
import de.priritor.blockit.host.ShadowVpnServiceBuilder.Tunnel;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Start/stop, DNS filtering in the tunnel, restart on change, and URL lists. */
@RunWith(RobolectricTestRunner.class)
public class BlockingTest {

	static Process dnsmasq;
	static HttpServer http;

	@BeforeClass
	public static void upstreams() throws Exception {
		dnsmasq = new ProcessBuilder("dnsmasq", "--keep-in-foreground", "--no-resolv", "--no-hosts",
				"--conf-file=/dev/null", "--pid-file=", "--listen-address=127.0.0.1", "--bind-interfaces",
				"--port=53", "--user=root", "--address=/permitted.test/198.51.100.7").inheritIO().start();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/hosts.txt", "# hosts file\n127.0.0.1 listed.test # an ad server\n0.0.0.0 other.test\n");
		serve("/plain.txt", "plain.test\n");
		serve("/malwaredomains.txt", "\t\tmalware.test\tphishing\tsomewhere.example\t20120101\n");
		serve("/nets.txt", "198.51.100.0/28 198.51.100.64/29 # plain\n"
				+ "alert tcp any any -> [203.0.113.128/25,192.0.2.64/26] 443 (msg:\"snort list\"; sid:1;)\n"
				+ "alert udp any any -> [192.0.2.128/25] 53 (msg:\"udp\"; sid:2;)\n"
				+ "URL:" + url("/nets.txt") + " # a list that refers to itself\n");
		http.start();
		byte[] probe = query(1, "permitted.test");
		try (java.net.DatagramSocket s = new java.net.DatagramSocket()) {
			s.setSoTimeout(200);
			for (int i = 0; ; i++) {
				// Sends only the DNS part of the probe, skipping its 20-byte IP header and 8-byte
				// UDP header. The loop retries every 200 ms until the server answers; after 51
				// timeouts it rethrows the last one.
				s.send(new DatagramPacket(probe, 20 + 8, probe.length - 28, InetAddress.getByName("127.0.0.1"), 53));
				try {
					s.receive(new DatagramPacket(new byte[512], 512));
					break;
				} catch (SocketTimeoutException e) {
					if (i == 50) throw e;
				}
			}
		}
	}

	static void serve(String path, String body) {
		// Each request gets status 200 with the fixed body; closing the exchange ends the
		// response.
		http.createContext(path, ex -> {
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
	}

	static String url(String path) {
		// The port was chosen by the system when the server bound to port 0, so URLs are only
		// valid after create.
		return "http://127.0.0.1:" + http.getAddress().getPort() + path;
	}

	@AfterClass
	public static void stopUpstreams() {
		dnsmasq.destroy();
		http.stop(0);
	}

	@After
	public void defaultNameservers() throws IOException {
		// Empties the nameserver file so that servers set by one test do not reach the next.
		setNameservers("");
	}

	static void setNameservers(String servers) throws IOException {
		Files.write(Paths.get(System.getenv("BLOCKIT_DNS_FILE")), servers.getBytes(StandardCharsets.UTF_8));
	}

	static Tunnel startBlocking(MainActivity a) {
		// The tunnel present before the click lets newTunnel wait for a different one.
		Tunnel before = ShadowVpnServiceBuilder.last;
		Shadows.shadowOf(a).clickMenuItem(R.id.menu_startstop);
		// the user gives the VPN consent that Android asks for
		org.robolectric.shadows.ShadowActivity.IntentForResult consent =
				Shadows.shadowOf(a).getNextStartedActivityForResult();
		// When no consent activity was started, the click went straight to starting the service;
		// otherwise it is approved here.
		if (consent != null) {
			Shadows.shadowOf(a).receiveResult(consent.intent, android.app.Activity.RESULT_OK, null);
		}
		return newTunnel(a, before);
	}

	static Tunnel newTunnel(MainActivity a, Tunnel before) {
		// A new tunnel alone is not enough; the service must also report running and hold its
		// interface before the test uses it.
		TestSupport.until("tunnel", () -> ShadowVpnServiceBuilder.last != before
				&& a.etl_blocklist != null && dbs(a).isRunning && dbs(a).mInterface != null);
		return ShadowVpnServiceBuilder.last;
	}

	static DNSBlockingService dbs(MainActivity a) {
		return a.lbl.service;
	}

	static String startStopTitle(MainActivity a) {
		return Shadows.shadowOf(a).getOptionsMenu().findItem(R.id.menu_startstop).getTitle().toString();
	}

	@Test
	public void startAndStopBuildAndCloseTheTunnel() throws Exception {
		MainActivity a = TestSupport.launch();
		dbs(a).ipblacklist.addIfNotOnList(IPNetwork.fromString("203.0.113.0/24\tTEST-NET-3"));
		dbs(a).ipblacklist.addIfNotOnList(IPNetwork.fromString("198.51.100.99"));
		dbs(a).ipblacklist.addIfNotOnList(IPNetwork.fromString("URL:" + url("/nets.txt") + "\tnets"));
		// Waits for the URL list to be fetched, so that its networks are part of the tunnel's
		// routes.
		TestSupport.until("network list fetched", () -> IPBlacklistFromURL.lists.containsKey(url("/nets.txt")));

		Tunnel t = startBlocking(a);
		assertEquals(List.of("192.0.2.253/30"), t.addresses);
		assertEquals(List.of("192.0.2.254"), t.dnsServers);
		assertEquals(List.of("192.0.2.254/32", "203.0.113.0/24", "198.51.100.99/32", "203.0.113.128/25",
				"198.51.100.64/29", "198.51.100.0/28", "192.0.2.64/26"), t.routes);
		TestSupport.until("menu shows Stop", () -> startStopTitle(a).equals("Stop"));

		Shadows.shadowOf(a).clickMenuItem(R.id.menu_startstop);
		TestSupport.until("menu shows Start", () -> startStopTitle(a).equals("Start"));
		assertTrue(t.isClosed());
		assertFalse(dbs(a).isRunning);

		// after the user's stop, a connectivity change builds no tunnel
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Runs the connectivity receiver on the main looper before checking that no restart began.
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(dbs(a).restarting);
		assertSame(t, ShadowVpnServiceBuilder.last);
		assertEquals("Start", startStopTitle(a));
	}

	@Test
	public void consentThatReachesARecreatedScreenBeforeItsServiceStillStarts() throws Exception {
		MainActivity a = TestSupport.launch();
		Tunnel before = ShadowVpnServiceBuilder.last;
		Shadows.shadowOf(a).clickMenuItem(R.id.menu_startstop);
		int request = Shadows.shadowOf(a).getNextStartedActivityForResult().requestCode;
		// the screen is recreated while Android asks; the answer comes before its service is bound
		ActivityController<MainActivity> recreated = Robolectric.buildActivity(MainActivity.class).create();
		// The result arrives after create but before start and resume, while the new screen has no
		// bound service. The tunnel must still appear once the screen resumes.
		recreated.get().onActivityResult(request, Activity.RESULT_OK, null);
		recreated.start().resume();
		newTunnel(recreated.get(), before);
		dbs(a).stop();
	}

	@Test
	public void queriesAreRefusedOrAnsweredAndBlockedNetworksDropped() throws Exception {
		MainActivity a = TestSupport.launch();
		DNSBlockingService s = dbs(a);
		for (String line : new String[] {"blocked.test", "*.example.test", "www.x.test",
				"hosts list\t" + url("/hosts.txt")}) {
			s.blacklist.addIfNotOnList(Blacklist.BlacklistRecord.fromString(line));
		}
		s.ipblacklist.addIfNotOnList(IPNetwork.fromString("203.0.113.0/24"));
		// The hosts list must be loaded before blocking starts so that listed.test is matched.
		TestSupport.until("domain list fetched", () -> BlacklistFromURL.lists.containsKey(url("/hosts.txt")));
		List<LogRecord> log = new ArrayList<LogRecord>();
		ActiveLogWatcher watcher = new ActiveLogWatcher() {
			public void appended(LogRecord lr) { synchronized (log) { log.add(lr); } }
			public void removed(LogRecord lr) { }
		};
		s.log.registerWatcher(watcher);
		Tunnel t = startBlocking(a);
		t.peer.socket().setSoTimeout(5000);

		int id = 0x1200;
		for (String name : new String[] {"blocked.test", "a.b.example.test", "x.test", "listed.test"}) {
			byte[] reply = exchange(t, query(++id, name));
			// The DNS header starts at offset 28, after the IP and UDP headers, so the id is at 28
			// and the flags are at 30.
			assertEquals(name, id, u16(reply, 28));
			assertEquals(name, 0x8185, u16(reply, 30)); // reply, recursion desired and available, REFUSED
		}
		byte[] answer = exchange(t, query(++id, "permitted.test"));
		assertEquals(id, u16(answer, 28));
		// Masking with 0x800f keeps the reply bit and the response code; this requires a reply
		// with code 0.
		assertEquals(0x8000, u16(answer, 30) & 0x800f); // a reply, no error
		// The last four bytes are the A record's address that the upstream server gave.
		assertArrayEquals(new byte[] {(byte) 198, 51, 100, 7}, Arrays.copyOfRange(answer, answer.length - 4, answer.length));

		byte[] toNetwork = query(++id, "whatever.test");
		System.arraycopy(new byte[] {(byte) 203, 0, 113, 9}, 0, toNetwork, 16, 4);
		t.peer.write(java.nio.ByteBuffer.wrap(toNetwork));
		t.peer.socket().setSoTimeout(500);
		try {
			t.peer.socket().receive(new DatagramPacket(new byte[2048], 2048));
			throw new AssertionError("a packet to a blocked network was answered");
		} catch (SocketTimeoutException expected) {
		}

		// Records are appended from the service's threads, so the list is read and written under
		// its own lock. Six records means one each for the four refused names, the answered name
		// and the dropped packet.
		TestSupport.until("all logged", () -> { synchronized (log) { return log.size() == 6; } });
		List<String> rows = new ArrayList<String>();
		synchronized (log) {
			for (LogRecord lr : log) {
				rows.add(lr.type + " " + lr.what + " " + lr.text);
			}
		}
		// Type 1 is permitted, type 2 is blocked, and type 3 is a match on a URL list, whose text
		// is that list's title.
		assertTrue(rows.toString(), rows.containsAll(List.of("2 blocked.test is blacklisted",
				"2 a.b.example.test is blacklisted", "2 x.test is blacklisted", "3 listed.test hosts list",
				"1 permitted.test permitted", "2 203.0.113.9 is blacklisted")));
		s.stop();
	}

	@Test
	public void aNetworkEditOrConnectivityChangeRebuildsTheTunnel() throws Exception {
		setNameservers("127.0.0.1");
		MainActivity a = TestSupport.launch();
		DNSBlockingService s = dbs(a);
		Tunnel first = startBlocking(a);
		assertEquals(List.of(InetAddress.getByName("127.0.0.1")), s.nameservers);

		// The next tunnel build reads the new nameservers, so changing the file now shows whether
		// the IP list edit rebuilt the tunnel.
		setNameservers("127.0.0.2 127.0.0.3");
		ListEditingTest.fillIn(a.etl_ipblocklist.b_add, "203.0.113.0/24", null);
		Tunnel second = newTunnel(a, first);
		assertTrue(second.routes.contains("203.0.113.0/24"));
		assertEquals(List.of(InetAddress.getByName("127.0.0.2"), InetAddress.getByName("127.0.0.3")), s.nameservers);
		// Waits for the rebuild to finish, so that the following broadcast is not taken while one
		// is still running.
		TestSupport.until("restart done", () -> !s.restarting);

		setNameservers("127.0.0.4");
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Tunnel third = newTunnel(a, second);
		assertNotSame(second, third);
		assertTrue(second.isClosed());
		assertEquals(List.of(InetAddress.getByName("127.0.0.4")), s.nameservers);
		TestSupport.until("restart done", () -> !s.restarting);
		s.stop();
	}

	@Test
	public void urlListsInEachFormatAreMatched() throws Exception {
		Blacklist b = new Blacklist();
		for (String path : new String[] {"/hosts.txt", "/plain.txt", "/malwaredomains.txt"}) {
			// Each record's title is the path and its value is the URL; isOnBlacklist later
			// returns the record of the list that matched.
			b.addIfNotOnList(Blacklist.BlacklistRecord.fromString(path + "\t" + url(path)), false);
			TestSupport.until(path, () -> BlacklistFromURL.lists.containsKey(url(path)));
		}
		assertEquals(url("/hosts.txt"), b.isOnBlacklist("other.test").value);
		assertEquals(url("/plain.txt"), b.isOnBlacklist("plain.test").value);
		assertEquals(url("/malwaredomains.txt"), b.isOnBlacklist("malware.test").value);
		assertNull(b.isOnBlacklist("127.0.0.1"));
		assertNull(b.isOnBlacklist("phishing"));
	}

	@Test
	public void aSocketWithNothingWaitingExpires() throws Exception {
		OutboundDatagramSocket ods = OutboundDatagramSocket.getSocket();
		long now = System.currentTimeMillis();
		// An empty socket expires at once.
		assertTrue(ods.expire(now));
		byte[] q = query(7, "waiting.test");
		DNSRequest r = new DNSRequest(new InboundUDPDatagram(new InboundPacket(null, q, q.length)));
		ods.requests.put(1, new OutboundRequest(r));
		// With one request waiting, the socket is kept even 10 s later, and the request stays.
		assertFalse(ods.expire(now + 10000));
		assertEquals(1, ods.requests.size());
	}

	/** An IPv4/UDP DNS query for an A record from 192.0.2.253:40000 to 192.0.2.254:53. */
	static byte[] query(int id, String name) {
		// Each dot becomes a length byte, plus one leading length byte and the final zero. So
		// "x.test" (6 chars) becomes 8 bytes: 1 'x' 4 't' 'e' 's' 't' 0.
		byte[] qname = new byte[name.length() + 2];
		int p = 0;
		for (String label : name.split("\\.")) {
			qname[p++] = (byte) label.length();
			for (char c : label.toCharArray()) {
				qname[p++] = (byte) c;
			}
		}
		// 12-byte DNS header, the name, and 4 bytes of query type and class; for "x.test" that is
		// 24, giving a 52-byte packet.
		int dnsLen = 12 + qname.length + 4;
		byte[] pk = new byte[28 + dnsLen];
		// Version 4 with a 5-word header; byte 8 is the TTL, and protocol 17 is UDP.
		pk[0] = 0x45;
		put16(pk, 2, pk.length);
		pk[8] = 64;
		pk[9] = 17;
		System.arraycopy(new byte[] {(byte) 192, 0, 2, (byte) 253, (byte) 192, 0, 2, (byte) 254}, 0, pk, 12, 8);
		// The checksum field is still zero when the header is summed, so the complement of that
		// sum is the correct checksum. The UDP checksum stays zero.
		put16(pk, 10, ~sum(pk, 0, 20) & 0xffff);
		put16(pk, 20, 40000);
		put16(pk, 22, 53);
		put16(pk, 24, 8 + dnsLen);
		put16(pk, 28, id);
		// Flags 0x0100 set only "recursion desired"; the question count at offset 32 is 1.
		put16(pk, 30, 0x0100);
		put16(pk, 32, 1);
		System.arraycopy(qname, 0, pk, 40, qname.length);
		// Query type 1 (A) and class 1 (IN) follow the name.
		put16(pk, 40 + qname.length, 1);
		put16(pk, 42 + qname.length, 1);
		return pk;
	}

	/** Sends a packet into the tunnel; returns the reply's DNS part after checking its headers. */
	static byte[] exchange(Tunnel t, byte[] packet) throws IOException {
		// The returned array is the whole reply packet, so callers read DNS fields from offset 28.
		t.peer.write(java.nio.ByteBuffer.wrap(packet));
		DatagramPacket dp = new DatagramPacket(new byte[2048], 2048);
		t.peer.socket().receive(dp);
		byte[] r = Arrays.copyOf(dp.getData(), dp.getLength());
		// Summing a header that includes a correct checksum gives 0xffff.
		assertEquals(0xffff, sum(r, 0, 20)); // IP header checksum
		assertEquals(r.length, u16(r, 2));
		// The reply's source and destination must be the query's destination and source.
		assertArrayEquals(Arrays.copyOfRange(packet, 12, 16), Arrays.copyOfRange(r, 16, 20));
		assertArrayEquals(Arrays.copyOfRange(packet, 16, 20), Arrays.copyOfRange(r, 12, 16));
		assertEquals(53, u16(r, 20));
		assertEquals(40000, u16(r, 22));
		// UDP pseudo-header: the source and destination addresses, a zero byte, protocol 17 and
		// the UDP length, followed by the UDP header and data.
		byte[] pseudo = new byte[12 + r.length - 20];
		System.arraycopy(r, 12, pseudo, 0, 8);
		pseudo[9] = 17;
		put16(pseudo, 10, r.length - 20);
		System.arraycopy(r, 20, pseudo, 12, r.length - 20);
		assertEquals(0xffff, sum(pseudo, 0, pseudo.length)); // UDP checksum
		return r;
	}

	/**
	 * Ones'-complement sum of big-endian 16-bit words in [from, to); an odd last byte is padded
	 * with zero. Carries are folded back in, for example 0xffff + 0x0002 = 0x10001, which folds to
	 * 0x0002.
	 */
	static int sum(byte[] b, int from, int to) {
		long s = 0;
		for (int i = from; i < to; i += 2) {
			s += (b[i] & 0xff) << 8 | (i + 1 < to ? b[i + 1] & 0xff : 0);
		}
		while (s > 0xffff) {
			s = (s & 0xffff) + (s >> 16);
		}
		return (int) s;
	}

	static int u16(byte[] b, int at) {
		return (b[at] & 0xff) << 8 | (b[at + 1] & 0xff);
	}

	static void put16(byte[] b, int at, int v) {
		b[at] = (byte) (v >> 8);
		b[at + 1] = (byte) v;
	}
}
