/*
 * Tests the support screen, which lists purchasable items from the billing service. Tests reach it
 * through the main screen's menu, and openShop waits until the items are laid out. A buy with the
 * default billing service ends in an error message, and the up button returns to the main screen.
 * PaidBilling reports the small item as owned, so that item shows as bought. When the billing
 * action cannot be bound at all, the screen says the service is unavailable.
 */
package de.priritor.blockit;

import static de.priritor.blockit.TestSupport.texts;
import static de.priritor.blockit.TestSupport.until;
import static de.priritor.blockit.TestSupport.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import de.priritor.blockit.host.AndroidHost;
import de.priritor.blockit.host.BillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LikeTest {

	/** Opens the support screen from the main screen's menu. */
	static LikeActivity openShop(MainActivity main) {
		Shadows.shadowOf(main).clickMenuItem(R.id.menu_like);
		Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
		LikeActivity like = Robolectric.buildActivity(LikeActivity.class, intent).setup().get();
		// Items arrive after the billing query, so a layout with only its explanation text is not
		// yet ready.
		until("shop shown", () -> like.findViewById(R.id.ll_like) != null
				&& texts(like.findViewById(R.id.ll_like)).size() > 1);
		return like;
	}

	@Test
	public void theShopShowsItemsAndABuyIsAnsweredUnpaid() throws Exception {
		MainActivity main = TestSupport.launch();
		LikeActivity like = openShop(main);
		List<String> shown = texts(like.findViewById(R.id.ll_like));
		assertTrue(shown.toString(), shown.containsAll(List.of(like.getString(R.string.like_explanation),
				like.getString(R.string.like_description_small_title), like.getString(R.string.like_description_large_body),
				"€0.99", "€1.98", "€2.97")));
		assertFalse(shown.contains(like.getString(R.string.already_bought)));

		withText(like.findViewById(R.id.ll_like), "€1.98").performClick();
		// The buy is answered with an error, and the screen stays open.
		assertEquals("Google Play returned an error (getBuyIntent())", ShadowToast.getTextOfLatestToast());
		assertFalse(like.isFinishing());

		// Up navigation starts the main screen and finishes this one.
		like.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(),
				Shadows.shadowOf(like).getNextStartedActivity().getComponent().getClassName());
		assertTrue(like.isFinishing());
	}

	/** Test-only billing that owns the small item: paid, as the stand-in never is. */
	public static class PaidBilling extends BillingService {
		@Override
		protected Bundle purchases() {
			// Adds an entry to both the item list and the data list, so the two lists stay
			// parallel, with one data record per item.
			Bundle b = super.purchases();
			b.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add(LikeActivity.SKU_SMALL);
			b.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add("{\"purchaseState\":0,\"purchaseTime\":"
					+ System.currentTimeMillis() + ",\"purchaseToken\":\"t\"}");
			return b;
		}
	}

	@Test
	public void anOwnedItemShowsAsBought() throws Exception {
		MainActivity main = TestSupport.launch();
		// The paid billing service is bound before the shop opens, so that its purchases are the
		// ones queried.
		AndroidHost.bindBilling(Robolectric.setupService(PaidBilling.class));
		List<String> shown = texts(openShop(main).findViewById(R.id.ll_like));
		assertTrue(shown.toString(), shown.contains(main.getString(R.string.already_bought)));
		// The owned item's price is expected to be replaced by the bought label.
		assertFalse(shown.contains("€0.99"));
	}

	@Test
	public void withoutGooglePlayTheScreenSaysSo() {
		// With binding refused, the screen shows the unavailable message at once but keeps its
		// layout visible.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(AndroidHost.BILLING_ACTION);
		LikeActivity like = Robolectric.buildActivity(LikeActivity.class).setup().get();
		assertEquals(like.getString(R.string.google_play_is_not_available), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, like.findViewById(R.id.ll_like).getVisibility());
	}
}
