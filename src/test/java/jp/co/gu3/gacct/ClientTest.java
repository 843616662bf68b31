/*
 * Drives jp.co.gu3.gacct.Client against a local AccountServer under Robolectric and checks the
 * calls recorded in UnityEngine. Each test sets up AppActivity and starts a fresh server. The
 * sender callbacks arrive from AsyncTask threads, so tests poll with await until enough calls are
 * recorded. tearDown stops the server and resets the static state that tests share: the user
 * agent, PaymentKit's helper and lock, PaidStore, and the recorded calls.
 */
package jp.co.gu3.gacct;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.billing.util.PaidStore;
import com.android.billing.util.Purchase;
import com.unity3d.player.UnityEngine;

import gameserver.AccountServer;

import java.net.ServerSocket;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import jp.co.gu3.alchemist.AppActivity;
import jp.co.gu3.payment.PaymentKit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {
	AccountServer server;

	@Before
	public void setUp() throws Exception {
		Robolectric.buildActivity(AppActivity.class).setup();
		server = new AccountServer();
	}

	@After
	public void tearDown() {
		server.close();
		// The user agent is static, so without this reset one test's setUserAgent would also reach
		// the next test's requests.
		AbstractSender.userAgent = null;
		PaymentKit.dispose();
		PaymentKit.unlock();
		PaidStore.reset();
		UnityEngine.clear();
	}

	/** Idles the main looper until the engine has received n calls (the senders run on AsyncTask threads). */
	static List<String> await(int n) throws InterruptedException {
		// Polling stops after 1000 rounds of about 10 ms, some ten seconds, and then returns
		// whatever arrived, so a short list fails the assertion instead of hanging the test.
		for (int i = 0; i < 1000 && UnityEngine.received().size() < n; i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(10);
		}
		return UnityEngine.received();
	}

	void sendAge(String token, int yearsOld) {
		// The birth date is exactly yearsOld years before today, so the server's Period-based age
		// comes out as yearsOld.
		LocalDate birth = LocalDate.now().minusYears(yearsOld);
		Client.sendAge(1, server.url(), token, birth.getYear(), birth.getMonthValue(), birth.getDayOfMonth());
	}

	@Test
	public void sendAgeRegistersTheBirthDate() throws Exception {
		sendAge("t1", 15);
		assertEquals(asList("AgeSender.onSucceeded()"), await(1));
	}

	@Test
	public void chargeLimitSplitsThePricesByTheRegisteredAge() throws Exception {
		sendAge("t1", 15);
		await(1);
		// Age 15 is under 16, where the USD cap is 50, so 0.99 and 49.99 are accepted and 99.99 is
		// rejected.
		Client.sendChargeLimit(1, server.url(), "t1", "USD", new double[] {0.99, 49.99, 99.99});
		assertEquals("ChargeLimitSender.onSucceeded(15, [0.99, 49.99], [99.99])", await(2).get(1));
	}

	@Test
	public void verifiedPurchaseGivesCoinsAndIsConsumed() throws Exception {
		PaidStore.setPaid(true);
		PaymentKit.init("key");
		PaymentKit.startPayment("coin_330");
		shadowOf(getMainLooper()).idle();
		Purchase purchase = PaidStore.owned().get(0);
		// Drops the setup and purchase calls so only the verify callback is compared.
		UnityEngine.clear();
		// coin_330 ends in 330, so the server adds 330 paid coins and 330 / 10 = 33 free ones to a
		// new balance, giving 33 and 330 for both the current and the added amounts.
		Client.sendVerify(1, server.url(), "t1", null, "coin_330", "USD", 4.99, purchase.getOriginalJson(), purchase.getSignature());
		assertEquals(asList("VerifySender.onSucceeded(33, 330, 33, 330, {orderId=" + purchase.getOrderId() + ", productId=coin_330})"),
				await(1));
		shadowOf(getMainLooper()).idle();
		// After one more idle the purchase is no longer owned, which shows that the verified
		// purchase was consumed through the store.
		assertTrue(PaidStore.owned().isEmpty());
	}

	@Test
	public void serverErrorAndUnreachableServerReachOnFailure() throws Exception {
		// A token with no registered birth date gets status 200 with is_error, which reaches
		// onFailure with 200 and the server's reason.
		Client.sendChargeLimit(1, server.url(), "unregistered", "USD", new double[] {0.99});
		assertEquals(asList("ChargeLimitSender.onFailure(200, age not registered)"), await(1));
		int closedPort;
		// Opens and closes a socket to get a port that nothing listens on.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		Client.sendAge(1, "http://127.0.0.1:" + closedPort + "/", "t1", 2000, 1, 1);
		assertEquals("AgeSender.onFailure(0, 0 Unknown Error (Json Not Found))", await(2).get(1));
	}

	@Test
	public void userAgentIsSentWithTheClientHeaders() throws Exception {
		Client.setUserAgent("Game/1.0");
		sendAge("t1", 30);
		await(1);
		Map<String, String> headers = server.headers().get(0);
		assertEquals("Game/1.0", headers.get("User-Agent"));
		assertEquals("1", headers.get("X-GACCT-Version"));
		assertEquals("android", headers.get("X-Gumi-Device-Platform"));
		// Authorization carries the token after the word gumi and a space.
		assertEquals("gumi t1", headers.get("Authorization"));
	}
}
