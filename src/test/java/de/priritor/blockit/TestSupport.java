/*
 * Helpers shared by the tests. launch starts the app through AndroidHost and waits until lbl is
 * set. until drives the main looper while polling a condition. views walks a view tree, and texts
 * and withText search the TextViews it finds.
 */
package de.priritor.blockit;

import static org.junit.Assert.fail;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.priritor.blockit.host.AndroidHost;

import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests share: the start as Android does it, waiting, and finding views. */
final class TestSupport {

	private TestSupport() {
	}

	static MainActivity launch() throws Exception {
		MainActivity a = (MainActivity) AndroidHost.launch().get();
		until("service connected", () -> a.lbl != null);
		return a;
	}

	/** Runs the main looper until the condition holds, for at most 10 s. */
	static void until(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Queued main-thread work runs before each check, so results posted to the main thread
			// can reach the condition.
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The deadline is checked only after the condition, so a condition that holds on the
			// last pass still passes. fail throws, which ends the loop.
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt becomes an AssertionError, failing the test.
				throw new AssertionError(e);
			}
		}
	}

	static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		collect(root, type, found);
		return found;
	}

	/**
	 * A view is added before its children, so results follow the tree's depth-first order.
	 */
	private static <T extends View> void collect(View v, Class<T> type, List<T> found) {
		if (type.isInstance(v)) {
			found.add(type.cast(v));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), type, found);
			}
		}
	}

	static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		for (TextView tv : views(root, TextView.class)) {
			texts.add(tv.getText().toString());
		}
		return texts;
	}

	static TextView withText(View root, String text) {
		for (TextView tv : views(root, TextView.class)) {
			if (tv.getText().toString().equals(text)) {
				return tv;
			}
		}
		// The message lists every text found, to show what was there instead.
		throw new AssertionError("no view shows " + text + " in " + texts(root));
	}

	/**
	 * The dialog's whole window, so that views and texts can search it.
	 */
	static View content(Dialog d) {
		return d.getWindow().getDecorView();
	}
}
