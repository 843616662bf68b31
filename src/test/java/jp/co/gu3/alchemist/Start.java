package jp.co.gu3.alchemist;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.unity3d.player.UnityEngine;

import java.util.List;

import jp.co.gu3.payment.PaymentKit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches AppActivity under Robolectric with the Unity player stand-in,
 * sets up billing with the app's key resource, queries products, tries a purchase (the billing
 * stand-in answers unpaid) and prints what the engine stand-in received.
 */
public class Start {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Run.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Run {
		@Test
		public void run() {
			AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
			System.out.println("started " + activity.getClass().getName() + " in " + activity.getPackageName());
			PaymentKit.initWithResourceId("string/billing_public_key");
			PaymentKit.queryInventory(new String[] {"coin_60", "coin_330"});
			shadowOf(getMainLooper()).idle();
			PaymentKit.startPayment("coin_60");
			shadowOf(getMainLooper()).idle();
			List<String> received = UnityEngine.received();
			System.out.println("the engine received:");
			for (String call : received) {
				System.out.println("  " + call);
			}
			assertTrue(received.contains("callbackMessage(SETUP_SUCCEEDED, Setup successful.)"));
			assertTrue(received.contains("purchaseFinished(false)"));
		}
	}
}
