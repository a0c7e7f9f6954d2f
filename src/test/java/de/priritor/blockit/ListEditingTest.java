/*
 * Tests the editing of domain and network lists through the main screen's tables and dialogs. It
 * checks that edits reach the service's lists and are written to the app's files by a delayed
 * save. Other tests cover the live log's rows and its block and clear buttons, and the About
 * dialog with its "Add all". The remaining tests check, without the screen, domain pattern
 * matching, network parsing and ActiveLog's duplicate handling and eviction. fillIn and untilSaved
 * are shared with the other test classes.
 */
package de.priritor.blockit;

import static de.priritor.blockit.TestSupport.content;
import static de.priritor.blockit.TestSupport.until;
import static de.priritor.blockit.TestSupport.views;
import static de.priritor.blockit.TestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;

import de.priritor.activelog.ActiveLog;
import de.priritor.activelog.ActiveLogWatcher;
import de.priritor.activelog.LogRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

/** List editing on the main screen, the live log, About, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ListEditingTest {

	/** Taps add (or edit), fills in the dialog's value and title where given, and taps OK. */
	static Dialog fillIn(View button, String value, String title) {
		button.performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		List<EditText> fields = views(content(d), EditText.class);
		// A null value or title leaves that field as it is; the value is the first text field and
		// the title is the second.
		if (value != null) fields.get(0).setText(value);
		if (title != null) fields.get(1).setText(title);
		withText(content(d), "OK").performClick();
		return d;
	}

	/** Waits until the app's file holds the given text, as the delayed save writes it. */
	static void untilSaved(String name, String text) {
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		// Polls until the file holds exactly the expected text, because the save runs later on
		// another thread. A read failure fails the test at once.
		until("saved " + name, () -> {
			try {
				return f.exists() && text.equals(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void domainNamesAreEditedAndSaved() throws Exception {
		MainActivity a = TestSupport.launch();
		Blacklist list = a.lbl.service.blacklist;
		EditableTableLayout etl = a.etl_blocklist;

		etl.b_add.performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		List<EditText> fields = views(content(d), EditText.class);
		View ok = withText(content(d), "OK");
		// OK stays disabled until the value field has text.
		assertFalse(ok.isEnabled());
		fields.get(0).setText("ads.example.test");
		assertTrue(ok.isEnabled());
		ok.performClick();
		assertFalse(d.isShowing());
		// An entry added without a title takes its value as title.
		assertEquals("ads.example.test\tads.example.test", list.list.get(0).toString());
		assertEquals(1, etl.tl.getChildCount());

		// "list" fills both fields from the chooser of built-in lists
		etl.b_add.performClick();
		d = ShadowDialog.getLatestDialog();
		fields = views(content(d), EditText.class);
		withText(content(d), "List").performClick();
		ListItem first = Blacklist.lists_dns.get(0);
		((View) withText(content(ShadowDialog.getLatestDialog()), first.title).getParent()).performClick();
		assertEquals(first.url, fields.get(0).getText().toString());
		assertEquals(first.title, fields.get(1).getText().toString());
		withText(content(d), "Cancel").performClick();
		// Cancel discards the values the chooser filled in, so the list still holds one entry.
		assertEquals(1, list.getSize());

		etl.tl.getChildAt(0).performClick();
		fillIn(etl.b_edit, null, "Ads");
		assertEquals("Ads\tads.example.test", list.list.get(0).toString());
		ScheduledFuture<?> save = list.future;
		etl.tl.getChildAt(0).performClick();
		fillIn(etl.b_edit, null, null);
		// Confirming an edit without changes schedules no new save, so the pending future is the
		// same object.
		assertSame("an unchanged entry is not stored again", save, list.future);

		fillIn(etl.b_add, "second.test", "");
		etl.tl.getChildAt(1).performClick();
		etl.b_remove.performClick();
		assertEquals(1, etl.tl.getChildCount());

		etl.b_clear.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// Declining the confirmation keeps every entry.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		until("asked", () -> !ask.isShowing());
		assertEquals(1, list.getSize());

		untilSaved("blacklist.txt", "Ads\tads.example.test\n");
		// A fresh screen reads the saved file, which shows that the entry survives a restart.
		MainActivity again = TestSupport.launch();
		assertEquals("Ads", TestSupport.texts(again.etl_blocklist.tl).get(0));

		etl.b_clear.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until("cleared", () -> list.getSize() == 0);
		assertEquals(0, etl.tl.getChildCount());
	}

	@Test
	public void networksAreEditedAndSaved() throws Exception {
		MainActivity a = TestSupport.launch();
		IPBlacklist list = a.lbl.service.ipblacklist;
		// The second selector switches the main screen to the network list.
		a.listSelectors[1].getAsView().performClick();
		EditableTableLayout etl = a.etl_ipblocklist;

		fillIn(etl.b_add, "203.0.113.0/24", "TEST-NET-3");
		fillIn(etl.b_add, "http://127.0.0.1:9/nets.txt", "");
		assertEquals("203.0.113.0/24\tTEST-NET-3", list.list.get(0).toString());
		// A URL entry keeps its address in the url field.
		assertEquals("http://127.0.0.1:9/nets.txt", list.list.get(1).url);

		Dialog d = fillIn(etl.b_add, "not-an-ip", "");
		assertEquals(a.getString(R.string.error_neither_ip_nor_net_nor_url), ShadowToast.getTextOfLatestToast());
		// Input that is neither an address, a network nor a URL is refused with a message, and the
		// dialog stays open for correction.
		assertTrue(d.isShowing());
		withText(content(d), "Cancel").performClick();
		assertEquals(2, list.getSize());

		etl.tl.getChildAt(0).performClick();
		fillIn(etl.b_edit, "198.51.100.0/24", null);
		etl.tl.getChildAt(0).performClick();
		fillIn(etl.b_edit, null, "Lab net");
		etl.tl.getChildAt(1).performClick();
		// Row 1 is the URL entry, so only the edited network remains.
		etl.b_remove.performClick();
		assertEquals(List.of("Lab net"), TestSupport.texts(etl.tl));

		untilSaved("ipblacklist.txt", "198.51.100.0/24\tLab net\n");
		MainActivity again = TestSupport.launch();
		assertEquals(List.of("Lab net"), TestSupport.texts(again.etl_ipblocklist.tl));
	}

	static int icon(TableRow row) {
		// Resource id of the icon in the row's first column.
		return Shadows.shadowOf(((ImageView) row.getChildAt(0)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void liveLogRowsAreBlockedAndCleared() throws Exception {
		MainActivity a = TestSupport.launch();
		LogBoxLayout lbl = a.lbl;
		DNSBlockingService s = lbl.service;
		// A colour filter on a button's icon marks it as dimmed.
		assertNotNull("clear dims on an empty log", lbl.b_clear.getDrawable().getColorFilter());
		s.log(1, "seen.test", "permitted");
		until("first row", () -> lbl.tl.getChildCount() == 1);
		s.log(2, "bad.test", "is blacklisted");
		until("second row", () -> lbl.tl.getChildCount() == 2);
		s.log(3, "listed.test", "a list");
		until("third row", () -> lbl.tl.getChildCount() == 3);
		TableRow permitted = (TableRow) lbl.tl.getChildAt(0);
		TableRow blocked = (TableRow) lbl.tl.getChildAt(1);
		// Log types 1, 2 and 3 give the permitted, blocked and on-list icons.
		assertEquals(R.drawable.icon_permitted, icon(permitted));
		assertEquals(R.drawable.icon_blocked, icon(blocked));
		assertEquals(R.drawable.icon_on_blacklist, icon((TableRow) lbl.tl.getChildAt(2)));
		assertNotNull("block dims with nothing selected", lbl.b_block.getDrawable().getColorFilter());
		assertNull(lbl.b_clear.getDrawable().getColorFilter());

		blocked.performClick();
		// Tapping a blocked row selects nothing; tapping the permitted row selects it.
		assertEquals(0, lbl.isSelected.size());
		permitted.performClick();
		assertEquals(1, lbl.isSelected.size());
		assertNull(lbl.b_block.getDrawable().getColorFilter());
		// Blocking adds each selected name to the domain list and its table, then clears the
		// selection and dims the button again.
		lbl.b_block.performClick();
		assertEquals("seen.test", s.blacklist.list.get(0).value);
		assertEquals(List.of("seen.test"), TestSupport.texts(a.etl_blocklist.tl));
		assertEquals(0, lbl.isSelected.size());
		assertNotNull(lbl.b_block.getDrawable().getColorFilter());

		lbl.b_clear.performClick();
		until("log cleared", () -> lbl.tl.getChildCount() == 0);
		assertEquals(0, s.log.getLength());
		assertNotNull(lbl.b_clear.getDrawable().getColorFilter());
	}

	@Test
	public void aboutShowsTheAppAndAddsTheBuiltInLists() throws Exception {
		MainActivity a = TestSupport.launch();
		// Dismisses the dialog that is already open after launch, so that the next dialog found is
		// the About dialog.
		ShadowDialog.getLatestDialog().dismiss();
		Shadows.shadowOf(a).clickMenuItem(R.id.menu_about);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof About && d.isShowing());
		List<String> texts = TestSupport.texts(content(d));
		assertTrue(texts.toString(), texts.containsAll(List.of(a.getString(R.string.app_name),
				a.getString(R.string.tagline), "Version 1.0")));
		assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("BlockIt! runs as a local VPN")));
		ImageView image = views(content(d), ImageView.class).get(0);
		assertEquals(R.drawable.splash, Shadows.shadowOf(image.getDrawable()).getCreatedFromResId());

		// "Add all" adds every built-in domain and network list, so each list's size equals its
		// built-in count.
		withText(content(d), "Add all").performClick();
		assertFalse(d.isShowing());
		DNSBlockingService s = a.lbl.service;
		assertEquals(Blacklist.lists_dns.size(), s.blacklist.getSize());
		assertEquals(IPBlacklist.lists_net.size(), s.ipblacklist.getSize());
		assertEquals(Blacklist.lists_dns.size(), a.etl_blocklist.tl.getChildCount());
		assertEquals(IPBlacklist.lists_net.size(), a.etl_ipblocklist.tl.getChildCount());

		Shadows.shadowOf(a).clickMenuItem(R.id.menu_about);
		Dialog again = ShadowDialog.getLatestDialog();
		withText(content(again), "OK").performClick();
		assertFalse(again.isShowing());
	}

	@Test
	public void domainPatternsMatchFromTheRight() {
		// A "*." pattern needs at least one more label in front, and case is ignored. A plain name
		// matches neither its subdomains nor its parent.
		assertTrue(Blacklist.match("*.example.test", "a.b.example.test"));
		assertFalse(Blacklist.match("*.example.test", "example.test"));
		assertTrue(Blacklist.match("Example.TEST", "example.test"));
		assertFalse(Blacklist.match("example.test", "a.example.test"));
		assertFalse(Blacklist.match("a.example.test", "example.test"));
	}

	@Test
	public void networksAreParsedFromAddressesPrefixesAndUrls() {
		IPNetwork host = IPNetwork.fromString("203.0.113.9");
		// A single address has a prefix length of 0 and uses its text as title.
		assertEquals(0, host.vlsm);
		assertEquals("203.0.113.9", host.title);
		IPNetwork net = IPNetwork.fromString("203.0.113.0/24\tTEST-NET-3");
		assertEquals(24, net.vlsm);
		assertEquals("TEST-NET-3", net.title);
		assertEquals("203.0.113.0/24", IPNetwork.fromString("203.0.113.0/24").title);
		// A prefix above 32 or one that is not a number yields null.
		assertNull(IPNetwork.fromString("203.0.113.0/33"));
		assertNull(IPNetwork.fromString("203.0.113.0/x"));
		assertNull(IPNetwork.fromString("not-an-ip"));
		IPNetwork list = IPNetwork.fromString("URL:http://127.0.0.1:9/nets.txt\tnets");
		assertTrue(list.isAList());
		assertEquals("http://127.0.0.1:9/nets.txt", list.url);
		assertEquals("nets", list.title);
	}

	@Test
	public void theActiveLogDropsDuplicatesAndEvictsTheOldest() {
		// Holds at most 3 records, as the eviction below shows.
		ActiveLog log = new ActiveLog(3, 0);
		List<String> seen = new ArrayList<String>();
		ActiveLogWatcher w = new ActiveLogWatcher() {
			public void appended(LogRecord lr) { seen.add("+" + lr.what); }
			public void removed(LogRecord lr) { seen.add("-" + lr.what); }
		};
		log.registerWatcher(w);
		LogRecord first = new LogRecord(1, "a", null);
		log.log(first);
		// A record with the same type and name as a held one is dropped. Type 2 with "a" counts as
		// new, which gives +a, +b, +a.
		log.log(1, "a", null);
		log.log(1, "b", null);
		log.log(1, "a", null);
		log.log(2, "a", null);
		assertEquals(List.of("+a", "+b", "+a"), seen);
		// A fourth record evicts the oldest one, the first "a", and its watcher hears the removal
		// before the append.
		log.log(1, "c", null);
		assertEquals(List.of("+a", "+b", "+a", "-a", "+c"), seen);
		assertEquals(3, log.getLength());
		assertNull(log.getByKey(first.key));
	}
}
