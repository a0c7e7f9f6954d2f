/*
 * Drives the backup and restore screen end to end under Robolectric. Each test seeds the main
 * screen's domain list, opens backup/restore from the menu, and taps a button that opens the file
 * selector dialog. It then types or picks a name and presses Save or Load. The backup/restore
 * activity is built separately from its start intent, so backOnTheMainScreen passes its result to
 * the main activity by hand. After that, the tests check the written file, the listed entries and
 * the latest toast. The main and br fields carry the two activities between these helpers.
 */
package de.priritor.blockit;

import static de.priritor.blockit.TestSupport.content;
import static de.priritor.blockit.TestSupport.until;
import static de.priritor.blockit.TestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

	MainActivity main;
	BackupRestoreActivity br;

	/** Starts the app with one domain name listed, then opens backup/restore and taps a button. */
	Dialog open(int button) throws Exception {
		main = TestSupport.launch();
		main.lbl.service.blacklist.addIfNotOnList(Blacklist.BlacklistRecord.fromString("Ads\tads.example.test"));
		// Refreshes the table so that the rows shown match the seeded record in the service.
		main.etl_blocklist.updateTable();
		return tap(button);
	}

	/** Opens backup/restore from the main screen's menu and taps one of its buttons. */
	Dialog tap(int button) {
		Shadows.shadowOf(main).clickMenuItem(R.id.settings_menu_backup_restore);
		Intent intent = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
		// Built from the intent that main started, so the activity gets the same extras a real
		// start would give it.
		br = Robolectric.buildActivity(BackupRestoreActivity.class, intent).setup().get();
		// The buttons get their click listeners only once the service is bound; clicking before
		// that would do nothing.
		until("service bound", () -> Shadows.shadowOf((android.view.View) br.findViewById(button)).getOnClickListener() != null);
		br.findViewById(button).performClick();
		// The tapped button opens the file selector, which is then the newest dialog.
		return ShadowDialog.getLatestDialog();
	}

	/** Waits for the activity to finish and hands its result to the main screen. */
	void backOnTheMainScreen() {
		until("finished", () -> br.isFinishing());
		ShadowActivity shadow = Shadows.shadowOf(br);
		// The main screen sees the outcome only after its result code and intent are passed on
		// here.
		Shadows.shadowOf(main).receiveResult(new Intent(br, BackupRestoreActivity.class),
				shadow.getResultCode(), shadow.getResultIntent());
	}

	@Test
	public void backupWritesTheListToTheChosenFile() throws Exception {
		Dialog selector = open(R.id.br_button_backup_dns);
		// With the name still empty, Save only shows a message and the selector stays open.
		withText(content(selector), "Save").performClick();
		assertEquals(main.getString(R.string.fileNameFirstMessage), ShadowToast.getTextOfLatestToast());
		assertTrue(selector.isShowing());

		((EditText) selector.findViewById(R.id.fileName)).setText("mylist");
		withText(content(selector), "Save").performClick();
		backOnTheMainScreen();
		// The name typed was "mylist" but the file checked is mylist.txt, so the ".txt" suffix is
		// added after the selector hands over its path.
		File f = new File(Environment.getExternalStorageDirectory(), "mylist.txt");
		assertEquals("Ads\tads.example.test\n", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		assertEquals(main.getString(R.string.message_filters_exported_to_file, f.getPath()),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loadReplacesAndMergeAddsTheFilesEntries() throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), "restore.txt");
		Files.write(f.toPath(), "Restored\trestored.test\nplain.test\n".getBytes(StandardCharsets.UTF_8));

		Dialog selector = open(R.id.br_button_load_dns);
		((EditText) selector.findViewById(R.id.fileName)).setText("missing.txt");
		withText(content(selector), "Load").performClick();
		assertEquals(main.getString(R.string.missingFile), ShadowToast.getTextOfLatestToast());
		assertTrue(selector.isShowing());
		// Asking for a missing file leaves the one seeded entry untouched.
		assertEquals(1, main.lbl.service.blacklist.getSize());

		// a chosen file that cannot be read is reported, and the list stays as it was
		File folder = new File(Environment.getExternalStorageDirectory(), "folder.txt");
		// A folder passes the selector's existence check, so the failure to read it is reported
		// only after the backup/restore screen finishes.
		folder.mkdir();
		((EditText) selector.findViewById(R.id.fileName)).setText("folder.txt");
		withText(content(selector), "Load").performClick();
		backOnTheMainScreen();
		assertEquals(main.getString(R.string.error_could_not_load_file, folder.getPath()),
				ShadowToast.getTextOfLatestToast());
		assertEquals(1, main.lbl.service.blacklist.getSize());

		// The previous activity has finished, so a fresh one is opened for the next load.
		selector = tap(R.id.br_button_load_dns);
		ListView files = (ListView) selector.findViewById(R.id.fileList);
		for (int i = 0; i < files.getCount(); i++) {
			if (((File) files.getItemAtPosition(i)).getName().equals("restore.txt")) {
				// Clicking the row copies "restore.txt" into the name field, the same way a user
				// picks a file.
				files.performItemClick(null, i, i);
			}
		}
		withText(content(selector), "Load").performClick();
		backOnTheMainScreen();
		// Load replaces the seeded entry. The untitled line "plain.test" is shown with its own
		// name as title.
		assertEquals(List.of("Restored", "plain.test"), TestSupport.texts(main.etl_blocklist.tl));
		assertEquals(main.getString(R.string.message_filters_read_from_file, f.getPath()),
				ShadowToast.getTextOfLatestToast());

		// a file is read under its own name, also without the ".txt" suffix
		Files.write(new File(Environment.getExternalStorageDirectory(), "more").toPath(),
				"Restored\trestored.test\nMore\tmore.test\n".getBytes(StandardCharsets.UTF_8));
		// "Kept" is added before the merge to show that merging keeps existing entries. "Restored"
		// is already listed, so it is not added twice, and only "More" is appended.
		main.lbl.service.blacklist.addIfNotOnList(Blacklist.BlacklistRecord.fromString("Kept\tkept.test"));
		selector = tap(R.id.br_button_merge_dns);
		((EditText) selector.findViewById(R.id.fileName)).setText("more");
		withText(content(selector), "Load").performClick();
		backOnTheMainScreen();
		assertEquals(List.of("Restored", "plain.test", "Kept", "More"), TestSupport.texts(main.etl_blocklist.tl));
		// In the saved file, "plain.test" has its name copied into the title field.
		ListEditingTest.untilSaved("blacklist.txt", "Restored\trestored.test\nplain.test\tplain.test\nKept\tkept.test\nMore\tmore.test\n");
	}
}
