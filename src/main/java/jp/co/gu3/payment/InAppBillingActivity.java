/*
 * Hosts a single purchase flow in its own activity so the billing result arrives through
 * onActivityResult. It starts the flow from its intent extras, hands the result to PaymentKit,
 * then finishes. If it is destroyed before PaymentKit accepted a result, it reports a user cancel
 * and releases PaymentKit's lock.
 */
package jp.co.gu3.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class InAppBillingActivity extends Activity
{
	boolean created = false;
	boolean isReceiveData = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Guard against starting the purchase flow twice
		if (created) {
			Log.d("InAppBillingActivity", "already created activity");
		} else {
			created = true;

			// When PaymentKit refuses to launch (a flow is already running or there is no helper),
			// the activity finishes at once and onDestroy reports a cancel.
			if (PaymentKit.launchPurchaseFlow(this, getIntent().getExtras().getString("productId"), getIntent().getExtras().getString("payload"))) {
				// success
			} else {
				finish();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The flag is true only when the helper accepted the result, which stops onDestroy from
		// sending a second, cancel result.
		isReceiveData = PaymentKit.handleActivityResult(requestCode, resultCode, data);
		if (!isReceiveData) {
			super.onActivityResult(requestCode, resultCode, data);
		}
		finish();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// When user abandons processing, report it as a user cancel (response code 1)
		if (!isReceiveData) {
			Intent data = new Intent();
			data.putExtra("RESPONSE_CODE", 1);
			PaymentKit.IabHelper.handleActivityResult(PaymentKit.REQUEST_CODE, Activity.RESULT_CANCELED, data);
			PaymentKit.unlock();
		}
	}
}
