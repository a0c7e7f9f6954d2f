/*
 * Checks two helpers. The first is ProcessFinder, which maps a local UDP port to the uid and
 * installed package owning it. The test installs a package record with the test process's own uid,
 * so the socket it opens resolves to that package. A port whose socket was closed must not
 * resolve. The second part checks Misc's number parsing, number formatting and line folding on
 * fixed inputs.
 */
package de.priritor.blockit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.nio.channels.DatagramChannel;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	@Test
	public void processFinderNamesThePackageOwningAUdpSocket() throws Exception {
		// The test process's uid, read from the owner of /proc/self, is the uid that owns the
		// sockets it opens.
		int uid = (Integer) Files.getAttribute(Paths.get("/proc/self"), "unix:uid");
		PackageInfo owner = new PackageInfo();
		owner.packageName = "org.example.owner";
		owner.applicationInfo = new ApplicationInfo();
		owner.applicationInfo.packageName = owner.packageName;
		owner.applicationInfo.uid = uid;
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(owner);
		InetAddress loopback = InetAddress.getByName("127.0.0.1");

		int freePort;
		// an IPv4 socket, listed in /proc/net/udp
		try (DatagramChannel s = DatagramChannel.open(StandardProtocolFamily.INET)) {
			int port = ((InetSocketAddress) s.bind(new InetSocketAddress(loopback, 0)).getLocalAddress()).getPort();
			// Protocol 17 selects UDP; the socket is still open here, so the lookup can find it.
			ProcessFinder pf = ProcessFinder.find(RuntimeEnvironment.getApplication(), loopback, port, 17);
			assertTrue(pf.valid);
			assertEquals(uid, pf.uid);
			assertEquals(owner.packageName, pf.packageinfo.packageName);
		}
		try (DatagramChannel s = DatagramChannel.open(StandardProtocolFamily.INET)) {
			// The port is taken from a socket that is closed again at once, so nothing holds it
			// when it is looked up.
			freePort = ((InetSocketAddress) s.bind(new InetSocketAddress(loopback, 0)).getLocalAddress()).getPort();
		}
		assertFalse(ProcessFinder.find(RuntimeEnvironment.getApplication(), loopback, freePort, 17).valid);
	}

	@Test
	public void miscHelpersGiveWhatTheirCommentsSay() {
		assertEquals(3.14, Misc.extractDouble("3.14159", 0, 4), 0);
		assertEquals(3.14f, Misc.extractFloat("3.14159", 0, 4), 0);
		// With a length of 4, parsing stops after "12.5", before the letters.
		assertEquals(12.5, Misc.extractDouble("12.5abc", 0, 4), 0);
		// A minus after the first digits ends the number, so "2024-01-01" gives 2024 and "5-3"
		// gives 5. A leading sign and an exponent sign are read in full.
		assertEquals(2024, Misc.extractDouble("2024-01-01"), 0);
		assertEquals(5, Misc.extractDouble("5-3"), 0);
		assertEquals(-1.5e-3, Misc.extractDouble("-1.5e-3"), 0);
		assertEquals("3.14", Misc.numberformatter(3.14159, 0, 2));
		// Width 5 with no decimals still prints ".0" after rounding 3.7 up, padded on the left.
		assertEquals("  4.0", Misc.floatformatter(3.7, 5, 0));
		assertEquals(" -3.14", Misc.floatformatter(-3.14159, 6, 2));
		assertEquals("  3.14", Misc.floatformatter(3.14159, 6, 2));
		String nl = System.getProperty("line.separator");
		assertEquals("abc" + nl + "def" + nl + "g", Misc.foldLines("abcdefg", 3, 0));
		// The first line is cut at 3 characters, and each following line gets 2 spaces of indent
		// before its 3 characters.
		assertEquals("abc" + nl + "  def" + nl + "  g", Misc.foldLines("abcdefg", 3, 2));
	}
}
