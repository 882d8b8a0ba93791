/*
 * Billing stand-in: the purchase screen of the Play Store, which can't be had here. It ends at once
 * without a purchase, as a buyer who cancels.
 */
package stubs.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BillingPurchaseActivity extends Activity {
	@Override
	protected void onCreate(Bundle inSavedInstanceState) {
		super.onCreate(inSavedInstanceState);
		setResult(RESULT_CANCELED, new Intent().putExtra(BillingService.RESPONSE_CODE, BillingService.RESULT_USER_CANCELED));
		finish();
	}
}
