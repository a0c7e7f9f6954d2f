/*
 * Stand-in for Google Play's in-app billing service, which is not rebuilt. It answers as that
 * service does, with RESPONSE_CODE as an int: the details of the SKUs asked for (productId and a
 * price each), no purchases owned, and a buy that is always answered unpaid: billing is
 * unavailable here, so no purchase is ever made. AndroidHost binds it for the intent LikeActivity
 * uses, as Android would.
 */
package de.priritor.blockit.host;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

public class BillingService extends Service {

	static final int RESULT_OK = 0;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final int RESULT_ITEM_NOT_OWNED = 8;

	final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
			ArrayList<String> details = new ArrayList<String>();
			ArrayList<String> ids = skus.getStringArrayList("ITEM_ID_LIST");
			try {
				for (int i = 0; i < ids.size(); i++) {
					JSONObject o = new JSONObject();
					o.put("productId", ids.get(i));
					o.put("price", String.format(Locale.US, "€%.2f", 0.99 * (i + 1)));
					details.add(o.toString());
				}
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			Bundle b = response(RESULT_OK);
			b.putStringArrayList("DETAILS_LIST", details);
			return b;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
				String developerPayload) {
			return response(RESULT_BILLING_UNAVAILABLE);
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type,
				String continuationToken) {
			return purchases();
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			return RESULT_ITEM_NOT_OWNED;
		}
	};

	/** Nothing is ever owned. */
	protected Bundle purchases() {
		Bundle b = response(RESULT_OK);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		return b;
	}

	static Bundle response(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
