/*
 * Billing stand-in: replaces the Play Store's in-app billing service (which can't be had here) and
 * answers unpaid. Billing is supported, each product asked for has details, nothing is owned, and a buy
 * opens BillingPurchaseActivity, which ends without a purchase.
 */
package stubs.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class BillingService extends Service {
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final int RESULT_OK = 0;
	static final int RESULT_USER_CANCELED = 1;
	static final int RESULT_ITEM_NOT_OWNED = 8;

	private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {
		@Override
		public int isBillingSupported(int inApiVersion, String inPackageName, String inType) {
			return RESULT_OK;
		}

		@Override
		public Bundle getSkuDetails(int inApiVersion, String inPackageName, String inType, Bundle inSkusBundle) {
			ArrayList<String> details = new ArrayList<>();
			for (String sku : inSkusBundle.getStringArrayList("ITEM_ID_LIST")) {
				// Unlike the Play Store, which returns the details set up for each product, every
				// product here gets a made-up title (the SKU after its last dot, so "com.app.pro"
				// gives "pro") and a fixed price of $0.99.
				String name = sku.substring(sku.lastIndexOf('.') + 1);
				try {
					details.add(new JSONObject().put("productId", sku).put("type", inType).put("title", name)
							.put("description", "Stand-in product " + sku).put("price", "$0.99").toString());
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
			Bundle result = new Bundle();
			result.putInt(RESPONSE_CODE, RESULT_OK);
			result.putStringArrayList("DETAILS_LIST", details);
			return result;
		}

		@Override
		public Bundle getBuyIntent(int inApiVersion, String inPackageName, String inSku, String inType, String inDeveloperPayload) {
			Intent intent = new Intent(BillingService.this, BillingPurchaseActivity.class);
			Bundle result = new Bundle();
			result.putInt(RESPONSE_CODE, RESULT_OK);
			result.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingService.this, 0, intent, PendingIntent.FLAG_IMMUTABLE));
			return result;
		}

		@Override
		public Bundle getPurchases(int inApiVersion, String inPackageName, String inType, String inContinuationToken) {
			Bundle result = new Bundle();
			result.putInt(RESPONSE_CODE, RESULT_OK);
			result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
			result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
			result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
			return result;
		}

		@Override
		public int consumePurchase(int inApiVersion, String inPackageName, String inPurchaseToken) {
			return RESULT_ITEM_NOT_OWNED;
		}
	};

	@Override
	public IBinder onBind(Intent inIntent) {
		return mBinder;
	}
}
