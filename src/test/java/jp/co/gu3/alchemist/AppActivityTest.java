package jp.co.gu3.alchemist;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.unity3d.player.UnityEngine;

import jp.co.gu3.Ggx;
import jp.co.gu3.payment.PaymentKit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	/**
	 * PaymentKit and UnityEngine hold static state, so it is reset after each test to keep calls
	 * from leaking into the next.
	 */
	@After
	public void tearDown() {
		PaymentKit.dispose();
		PaymentKit.unlock();
		UnityEngine.clear();
	}

	@Test
	public void startsAsTheEngineActivityAndItsResultsReachPaymentKit() {
		PaymentKit.setLaunchMode(PaymentKit.LaunchMode.LAUNCH_NEW_ACTIVITY);
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		assertTrue(activity.isResumed());
		assertSame(activity, Ggx.getCurrentActivity());

		PaymentKit.init("key");
		PaymentKit.startPayment("coin_60");
		// LAUNCH_MAIN_ACTIVITY: the flow runs in this activity, no InAppBillingActivity is started
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Runs the callbacks posted to the main looper, so the recorded calls are complete before
		// they are compared.
		shadowOf(getMainLooper()).idle();
		assertEquals(asList("callbackMessage(SETUP_SUCCEEDED, Setup successful.)",
				"callbackMessage(PURCHASE_CANCELED, User canceled.)", "purchaseFinished(false)"), UnityEngine.received());
	}
}
