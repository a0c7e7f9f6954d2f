/*
 * Shows a small in-app purchase shop through the Google Play billing service (API version 3,
 * "inapp" items). onCreate binds to the service, and only when the connection arrives does
 * setupShop run. setupShop fetches SKU details into items, then marks owned items from the
 * purchase list and tries to consume them, and only then builds one table row per SKU. The order
 * matters because purchases only update entries that the details fetch created, and rows are drawn
 * from the state left by both. Purchases go through a Play buy intent, whose result is reported in
 * onActivityResult under INTENT_CODE_BUY.
 */
package de.priritor.blockit;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LikeActivity extends Activity
{
	public final static String SKU_SMALL = "blockit_small";
	public final static String SKU_MEDIUM = "blockit_medium";
	public final static String SKU_LARGE = "blockit_large";

	public final static int BILLING_RESPONSE_RESULT_OK = 0;
	public final static int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public final static int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public final static int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public final static int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public final static int BILLING_RESPONSE_RESULT_ERROR = 6;
	public final static int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public final static int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public final static long CONSUME_AFTER = -1368669184L;

    /**
     * Request code passed to startIntentSenderForResult and matched in onActivityResult to
     * recognise the purchase flow's result.
     */
    final static int INTENT_CODE_BUY = 9911;

    /**
     * Null until the billing service connects and again after it disconnects; purchase and
     * fetchSkusFromPlay check it before use.
     */
    IInAppBillingService iab;
    /**
     * Keyed by SKU; rebuilt by fetchSkusFromPlay and annotated with ownership by
     * fetchPurchasesFromPlay.
     */
    final HashMap<String, Item> items = new HashMap<String, Item>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_like);
        setupActionBar();

        final Intent billingServiceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Restricting the intent to the Play Store package makes it explicit, which bindService
        // requires on newer Android versions.
        billingServiceIntent.setPackage("com.android.vending");

        final boolean bound = bindService(billingServiceIntent, iab_service_connection, Context.BIND_AUTO_CREATE);

        // binding is asynchronous, the shop is set up in onServiceConnected()
        if (!bound) googlePlayIsNotAvailable();
	}

    @Override
    protected void onStop()
    {
        super.onStop();
        // unbindService throws IllegalArgumentException when nothing is bound, for example after a
        // failed bind, so the exception is swallowed.
        try { unbindService(iab_service_connection); } catch (Exception e) {}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.like, menu);
        return true;
    }

	private void setupActionBar()
	{
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	void setupShop()
    {
		TextView tv_intro = new TextView(this);
		tv_intro.setText(getText(R.string.like_explanation));
		tv_intro.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		LinearLayout ll_like = (LinearLayout)findViewById(R.id.ll_like);
		ll_like.addView(tv_intro);

		fetchSkusFromPlay();
		fetchPurchasesFromPlay();

		Space sp = new Space(this);
		LinearLayout.LayoutParams sp_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 30);
		ll_like.addView(sp, sp_lp);

		TableLayout tl = new TableLayout(this);
		// Column 0 holds the title and description and absorbs width changes; column 1 keeps the
		// button or label at its natural size.
		tl.setColumnShrinkable(0, true);
		tl.setColumnStretchable(0, true);
		tl.setColumnShrinkable(1, false);
		tl.setColumnStretchable(1, false);

        TableRow tr = makeRow(SKU_SMALL, R.string.like_description_small_title, R.string.like_description_small_body);
        tl.addView(tr);
        tl.addView(makeSpaceRow());

		tr = makeRow(SKU_MEDIUM, R.string.like_description_medium_title, R.string.like_description_medium_body);
		tl.addView(tr);
		tl.addView(makeSpaceRow());

		tr = makeRow(SKU_LARGE, R.string.like_description_large_title, R.string.like_description_large_body);
		tl.addView(tr);

		LinearLayout.LayoutParams tl_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ll_like.addView(tl, tl_lp);
	}

	TableRow makeRow(String sku, int expl_title, int expl_body)
	{
		TableRow tr = new TableRow(this);
		// A SKU that Play did not return, or a failed fetch, leaves no entry, and the row stays
		// empty.
		final Item item = items.get(sku);
		if (item != null)
		{
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);

			TextView tv_title = new TextView(this);
			tv_title.setTextAppearance(this, android.R.style.TextAppearance_Large);
			tv_title.setText(expl_title);
			ll.addView(tv_title);

			TextView tv_body = new TextView(this);
			tv_body.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			tv_body.setText(expl_body);
			ll.addView(tv_body);

			TableRow.LayoutParams ll_lp = new TableRow.LayoutParams(
				TableRow.LayoutParams.MATCH_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT, 0.9f);
			ll_lp.column = 0;
			tr.addView(ll, ll_lp);

            // A non-zero purchaseTime means fetchPurchasesFromPlay found the item owned and it was
            // not consumed, so a label replaces the buy button.
            if (item.purchaseTime > 0)
            {
                TextView tv_ab = new TextView(this);
                tv_ab.setText(R.string.already_bought);
                TableRow.LayoutParams ab_lp = new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT, 0.0f);
                ab_lp.column = 1;
                tr.addView(tv_ab, ab_lp);
            }
            else
            {
                Button b = new Button(this);
                b.setText(item.price);
                b.setOnClickListener(new View.OnClickListener()
                {
                    @Override public void onClick(View v) { purchase(item); }
                });
                TableRow.LayoutParams b_lp = new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    TableRow.LayoutParams.WRAP_CONTENT, 0.0f);
                b_lp.column = 1;
                tr.addView(b, b_lp);
            }
		}
		return tr;
	}

	TableRow makeSpaceRow()
	{
		TableRow tr = new TableRow(this);
		Space sp = new Space(this);
		TableRow.LayoutParams lp = new TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 20);
		tr.addView(sp, lp);
		return tr;
	}

	void fetchSkusFromPlay()
	{
		if (iab == null)
		{
			googlePlayIsNotAvailable();
			return;
		}

		// The toast is returned so it can be cancelled once the blocking query returns; on a
		// RemoteException it is left showing.
		Toast t = showToast(getText(R.string.like_loading_items));

		final ArrayList<String> skus = new ArrayList<String>(3);
		skus.add(SKU_SMALL);
		skus.add(SKU_MEDIUM);
		skus.add(SKU_LARGE);

		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skus);

		final Bundle skuDetails;
		try
        {
			// The query runs synchronously on the calling thread, here the main thread through
			// onServiceConnected.
			skuDetails = iab.getSkuDetails(3, getPackageName(), "inapp", querySkus);
		}
        catch (RemoteException e)
        {
			googlePlayIsNotAvailable();
			return;
		}

		t.cancel();

		final int response = skuDetails.getInt("RESPONSE_CODE");
		if (response != 0)
		{
			// On an error response items keeps whatever it held before, because it is cleared only
			// on success.
			googlePlayReturnedError(response, "getSkuDetails()");
		}
        else
		{
			items.clear();
			final ArrayList<String> stringArrayList = skuDetails.getStringArrayList("DETAILS_LIST");
			try
            {
                // A malformed entry ends the loop; items parsed before it stay in the map.
                for (String thisResponse : stringArrayList)
                {
					final JSONObject object = new JSONObject(thisResponse);

					final Item item = new Item();
					item.sku = object.getString("productId");
					item.price = object.getString("price");
					items.put(item.sku, item);
				}
			}
            catch (JSONException e)
            {}
		}
	}

	void fetchPurchasesFromPlay()
	{
		final Bundle ownedItems;
		try
        {
			// A null continuation token asks only for the first page of owned items.
			ownedItems = iab.getPurchases(3, getPackageName(), "inapp", null);
		}
        catch (RemoteException e)
        {
			return; // play is not available
		}

        final long  response = ownedItems.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) return;

        final ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        final ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        try
        {
            // The SKU list and purchase data list are matched by index, so entry i of each
            // describes the same purchase.
            for (int i = 0; i < purchaseDataList.size(); ++i)
            {
                final String purchaseData = purchaseDataList.get(i);
                final String sku = ownedSkus.get(i);
                final JSONObject object = new JSONObject(purchaseData);
                final Item item = items.get(sku);
                // Only purchaseState 0 marks an item owned; SKUs missing from items are ignored.
                if (item != null && object.getInt("purchaseState") == 0)
                {
                    item.purchaseTime = object.getLong("purchaseTime");
                    item.purchaseToken = object.getString("purchaseToken");
                }
            }
        }
        catch (JSONException e)
        {
            // Returning here also skips the consumption loop, but items marked by earlier entries
            // stay owned.
            return; // not what we expected
        }

        for (Item item : items.values())
        {
            if (item.purchaseTime != 0 && (System.currentTimeMillis() - item.purchaseTime) >= CONSUME_AFTER)
                consumePurchase(item);
        }
	}

    /**
     * Consuming needs the token from fetchPurchasesFromPlay; on success the item counts as unowned
     * again. Since setupShop calls this before makeRow, the item then shows a buy button.
     */
    void consumePurchase(Item it)
    {
        if (it.purchaseToken != null)
        {
            int response;
            try { response = iab.consumePurchase(3, getPackageName(), it.purchaseToken); }
            catch (RemoteException e) { return; }

            if (response != BILLING_RESPONSE_RESULT_OK) return;
            it.purchaseTime = 0;
            it.purchaseToken = null;
        }
    }

 	void purchase(final Item item)
	{
		if (iab == null)
		{
			CharSequence error = getString(R.string.google_play_is_not_available);
			showToast(error);
			return;
		}
		if (item == null) return;  // should never happen

		Bundle buyIntentBundle;
		try
		{
			// The empty string is the developer payload passed with the buy request.
			buyIntentBundle = iab.getBuyIntent(3, getPackageName(), item.sku, "inapp", "");
		}
		catch (RemoteException e)
		{
			final CharSequence error = getString(R.string.google_play_is_not_available);
			showToast(error);
			return;
		}

		final long  response = buyIntentBundle.getInt("RESPONSE_CODE");
		// An owned item gets a dedicated message instead of the generic error toast.
		if (response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
        {
            showToast(getString(R.string.already_bought));
            return;
        }
        else if (response != BILLING_RESPONSE_RESULT_OK)
		{
			String fmt = getString(R.string.google_play_returned_error, "getBuyIntent()");
			String text = String.format(fmt, response);
			showToast(text);
			return;
		}

		final PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
		try
		{
			// Launches Play's purchase UI; its result arrives in onActivityResult with
			// INTENT_CODE_BUY.
			startIntentSenderForResult(pendingIntent.getIntentSender(), INTENT_CODE_BUY, new Intent(), 0, 0, 0);
		}
		catch (IntentSender.SendIntentException e)
		{
			final CharSequence error = getString(R.string.google_play_is_not_available);
			showToast(error);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent data)
	{
		if (requestCode == INTENT_CODE_BUY)
		{
			// Only a toast is shown; items and the rows are not refreshed, so a bought item keeps
			// its buy button until the shop is rebuilt.
			if (responseCode == RESULT_OK)
				showToast(getText(R.string.thank_you));
			else
				showToast(getText(R.string.purchase_canceled));
		}
	}

    Toast googlePlayIsNotAvailable()
    {
        return showToast(getString(R.string.google_play_is_not_available));
    }

	/**
	 * The format string receives the response code and the name of the billing call that failed.
	 */
	Toast googlePlayReturnedError(int result, String onWhat)
	{
		final String text_fmt = getResources().getString(R.string.google_play_returned_error);
		final String text = String.format(text_fmt, result, onWhat);
		return showToast(text);
	}

	Toast showToast(CharSequence text)
	{
		final Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
		toast.show();
		return toast;
	}

	ServiceConnection iab_service_connection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Clearing the reference makes later purchase attempts report Play as unavailable
			// instead of using a dead binder.
			iab = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			iab = IInAppBillingService.Stub.asInterface(service);
			// setupShop runs on each connection callback and appends its views to ll_like each
			// time.
			setupShop();
		}
	};

	/**
	 * purchaseTime 0 means not owned, or consumed; purchaseToken is kept only to allow consuming.
	 */
	class Item
    {
		String sku;
		String price;
        long purchaseTime;
        String purchaseToken;
	}
}
