/*
 * Robolectric tests that start the app as the launcher would, through AndroidHost, and wait until
 * the activity's lbl is set before checking anything. The first test checks the main screen, the
 * networks selector and the About splash. The second checks that a stopped activity drops out of
 * DNSBlockingService's listeners and rejoins them on start.
 */
package de.priritor.blockit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import de.priritor.blockit.host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.ref.WeakReference;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void mainScreenOpensThroughTheServiceBinding() throws Exception {
		MainActivity a = TestSupport.launch();

		// The first service the app asked to start must be DNSBlockingService.
		Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DNSBlockingService.class.getName(), started.getComponent().getClassName());
		List<String> texts = TestSupport.texts(a.findViewById(R.id.LinearLayoutMain));
		assertTrue(texts.toString(), texts.containsAll(List.of("Blocked domain names", "Blocked networks", "Live logs")));
		// The domain-names table is the one the container shows first.
		assertSame(a.etl_blocklist, a.blocklistContainer.getChildAt(0));
		for (View b : new View[] {a.etl_blocklist.b_add, a.etl_blocklist.b_remove, a.etl_blocklist.b_edit, a.etl_blocklist.b_clear}) {
			assertEquals(View.VISIBLE, b.getVisibility());
		}
		assertSame(a.lbl.getParent(), a.findViewById(R.id.LinearLayoutMain));
		// At launch the start/stop item is visible and titled "Start".
		MenuItem startStop = Shadows.shadowOf(a).getOptionsMenu().findItem(R.id.menu_startstop);
		assertTrue(startStop.isVisible());
		assertEquals("Start", startStop.getTitle().toString());

		// the networks selector shows the networks table
		a.listSelectors[1].getAsView().performClick();
		assertSame(a.etl_ipblocklist, a.blocklistContainer.getChildAt(0));

		// the About splash shows on the first start, and not again for the same versionCode
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash instanceof About && splash.isShowing());
		splash.dismiss();
		// A second start of the activity waits for its own lbl, so any splash it would show is
		// shown by then. One shown dialog in all means the splash did not come back.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.until("second start connected", () -> again.lbl != null);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void aStoppedScreenLeavesTheServiceAndRejoinsItOnStart() throws Exception {
		ActivityController<? extends Activity> c = AndroidHost.launch();
		MainActivity a = (MainActivity) c.get();
		TestSupport.until("service connected", () -> a.lbl != null);
		// The old log box and its service are kept to compare with what the restarted activity
		// builds.
		LogBoxLayout stopped = a.lbl;
		DNSBlockingService s = stopped.service;
		c.pause().stop();
		// An entry logged while stopped must not reach the stopped log box's table.
		s.log.log(LogBoxLayout.LOGTYPE_PERMITTED, "while.stopped.test", "permitted");
		assertEquals(0, stopped.tl.getChildCount());
		// No weak listener reference held by the service may still point at the stopped activity.
		for (WeakReference<DNSBlockingService.Listener> l : s.listeners) {
			assertNotSame(a, l.get());
		}

		c.start().resume();
		// A new log box is built on restart, and it shows the one entry logged while stopped.
		TestSupport.until("log box drawn again", () -> a.lbl != stopped);
		assertEquals(1, a.lbl.tl.getChildCount());
		assertTrue(s.listeners.stream().anyMatch(l -> l.get() == a));
	}
}
