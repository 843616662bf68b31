/*
 * Exercises PaymentKit's setup, product query, purchase, consume and dispose against the billing
 * helper in the stubs, and checks the calls recorded in UnityEngine in order. The store's answers
 * are posted on the main looper, so each step is followed by idle() before asserting. tearDown
 * resets the static state that tests share: the helper, the processing lock, the ordered
 * purchases, PaidStore and the recorded calls.
 */
package jp.co.gu3.payment;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;

import com.android.billing.util.IabResult;
import com.android.billing.util.PaidStore;
import com.android.billing.util.Purchase;
import com.unity3d.player.UnityEngine;

import java.util.List;

import jp.co.gu3.alchemist.AppActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PaymentKitTest {
	/**
	 * Expected strings follow ShadowDelegate's format: the DelegateType name, then the message.
	 */
	static final String SETUP = "callbackMessage(SETUP_SUCCEEDED, Setup successful.)";
	static final String CANCELED = "callbackMessage(PURCHASE_CANCELED, User canceled.)";
	AppActivity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		PaymentKit.dispose();
		PaymentKit.unlock();
		PaymentKit.orderedPurchases.clear();
		PaidStore.reset();
		UnityEngine.clear();
	}

	static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * Builds the expected purchaseSucceeded call; the data field is the purchase JSON in Base64
	 * with no line breaks.
	 */
	static String succeeded(Purchase p) {
		return "purchaseSucceeded([{orderId=" + p.getOrderId() + ", productId=" + p.getSku() + ", signature=" + p.getSignature()
				+ ", data=" + Base64.encodeToString(p.getOriginalJson().getBytes(), Base64.NO_WRAP) + "}])";
	}

	@Test
	public void setupWithKeyOrKeyResourceSucceedsAndEmptyKeyFails() {
		PaymentKit.init("key");
		PaymentKit.initWithResourceId("string/billing_public_key");
		assertTrue(PaymentKit.IabHelper != null);
		// An empty key fails setup with response 3 and leaves IabHelper null.
		PaymentKit.init("");
		assertNull(PaymentKit.IabHelper);
		assertEquals(asList(SETUP, SETUP, "callbackMessage(SETUP_FAILED, Billing service unavailable: no public key.)"),
				UnityEngine.received());
	}

	@Test
	public void productQuerySendsTheAskedCatalogProducts() {
		PaymentKit.init("key");
		// no_such_sku is not in the catalog and is dropped. Details come in the order asked, so
		// coin_330 comes before coin_60.
		PaymentKit.queryInventory(new String[] {"coin_330", "no_such_sku", "coin_60"});
		idle();
		assertEquals(asList(SETUP, "updateProductDetails(["
				+ "{id=coin_330, localizedTitle=330 Coins, localizedDescription=A bag of 330 coins., localizedPrice=$4.99, price=4.99, currency=USD}, "
				+ "{id=coin_60, localizedTitle=60 Coins, localizedDescription=A pouch of 60 coins., localizedPrice=$0.99, price=0.99, currency=USD}])"),
				UnityEngine.received());
	}

	@Test
	public void unpaidPurchaseInMainActivityIsCanceledAndReleased() {
		PaymentKit.init("key");
		PaymentKit.startPayment("coin_60");
		idle();
		// A second purchase of the same SKU still reaches the store, which shows that the canceled
		// one released the lock and left nothing owned.
		PaymentKit.startPayment("coin_60");
		idle();
		assertEquals(asList(SETUP, CANCELED, "purchaseFinished(false)", CANCELED, "purchaseFinished(false)"), UnityEngine.received());
	}

	@Test
	public void unpaidPurchaseInNewActivityIsCanceledAndTheActivityFinishes() {
		// In this mode startPayment starts InAppBillingActivity instead of running the flow in
		// AppActivity. Robolectric does not launch it, so the test builds that activity from the
		// started Intent.
		PaymentKit.setLaunchMode(PaymentKit.LaunchMode.LAUNCH_NEW_ACTIVITY);
		PaymentKit.init("key");
		PaymentKit.startPayment("coin_60");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(InAppBillingActivity.class.getName(), started.getComponent().getClassName());
		ActivityController<InAppBillingActivity> billing = Robolectric.buildActivity(InAppBillingActivity.class, started).setup();
		idle();
		// The cancel answer makes InAppBillingActivity finish itself.
		assertTrue(billing.get().isFinishing());
		billing.destroy();
		assertEquals(asList(SETUP, CANCELED, "purchaseFinished(false)"), UnityEngine.received());
		assertFalse(PaymentKit.isProcessing);
	}

	@Test
	public void paidPurchaseSucceedsAndIsThenOwned() {
		PaidStore.setPaid(true);
		PaymentKit.init("key");
		PaymentKit.startPayment("coin_330");
		idle();
		Purchase purchase = PaidStore.owned().get(0);
		// This attempt is refused without reaching the store, because the first purchase is owned
		// and not consumed.
		PaymentKit.startPayment("coin_330");
		assertEquals(asList(SETUP, succeeded(purchase), "purchaseFinished(true)",
				"callbackMessage(PURCHASE_ALREADY_OWNED, coin_330)"), UnityEngine.received());
	}

	@Test
	public void ownedPurchaseIsResentThenConsumedAndDisposeDropsTheHelper() {
		PaidStore.setPaid(true);
		PaymentKit.init("key");
		PaymentKit.startPayment("coin_60");
		idle();
		Purchase purchase = PaidStore.owned().get(0);
		// a new session: the owned purchase comes back with the inventory and is re-sent
		PaymentKit.orderedPurchases.clear();
		PaymentKit.init("key");
		UnityEngine.clear();
		// An empty SKU list gives no details, but the owned purchase still comes back with the
		// inventory.
		PaymentKit.queryInventory(new String[0]);
		idle();
		assertEquals(asList("updateProductDetails([])", succeeded(purchase)), UnityEngine.received());

		// An order id that is not among the owned purchases consumes nothing.
		PaymentKit.consumeProduct("GPA.unknown");
		idle();
		assertEquals(1, PaidStore.owned().size());
		PaymentKit.consumeProduct(purchase.getOrderId());
		idle();
		assertTrue(PaidStore.owned().isEmpty());
		assertTrue(PaymentKit.orderedPurchases.isEmpty());

		PaymentKit.dispose();
		assertNull(PaymentKit.IabHelper);
	}

	@Test
	public void purchaseResponseCodesAndTheOwnedCheck() throws Exception {
		Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"coin_60\"}", "sig");
		// -1005 and 1 count as cancels, 0 counts as success with the purchase, and 6 counts as a
		// failure; each case releases isProcessing.
		for (int code : new int[] {-1005, 1, 0, 6}) {
			PaymentKit.isProcessing = true;
			PaymentKit.onPurchaseFinished.onIabPurchaseFinished(new IabResult(code, "m" + code), code == 0 ? purchase : null);
			assertFalse(PaymentKit.isProcessing);
		}
		assertEquals(asList("callbackMessage(PURCHASE_CANCELED, m-1005)", "purchaseFinished(false)",
				"callbackMessage(PURCHASE_CANCELED, m1)", "purchaseFinished(false)",
				succeeded(purchase), "purchaseFinished(true)",
				"callbackMessage(PURCHASE_FAILED, m6)", "purchaseFinished(false)"), UnityEngine.received());
		// an owned SKU is refused, another one goes to the store
		PaymentKit.init("key");
		UnityEngine.clear();
		PaymentKit.startPayment("coin_60");
		// The code-0 case above recorded coin_60 as ordered, so it is refused. coin_330 goes to
		// the store and records no call yet, because its posted answer is not idled, so
		// isProcessing stays set.
		PaymentKit.startPayment("coin_330");
		assertEquals(asList("callbackMessage(PURCHASE_ALREADY_OWNED, coin_60)"), UnityEngine.received());
		assertTrue(PaymentKit.isProcessing);
	}

	@Test
	public void titleLosesOnlyATrailingParenthesizedSuffix() {
		// Only a parenthesized part at the very end with whitespace before it is stripped; one in
		// the middle, or with no space before it, stays.
		String[][] cases = {{"60 Coins (Game)", "60 Coins"}, {"60 Coins\t(App)", "60 Coins"}, {"60 Coins", "60 Coins"},
				{"Coins (x2) pack", "Coins (x2) pack"}, {"Coins(App)", "Coins(App)"}};
		for (String[] c : cases) {
			assertEquals(c[1], PaymentKit.titleSuffixRegex.matcher(c[0]).replaceAll(""));
		}
	}
}
