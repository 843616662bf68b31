// Stand-in for the game's account server, which jp.co.gu3.gacct.Client calls: an HTTP server on
// 127.0.0.1 on a free port that tells Client's three requests apart by their content, keeps what
// each player (Authorization header) registered, and records the request headers it saw.
// - age (POST birth_year/birth_month/birth_day): stores the birth date, answers {"age"}.
// - charge limit (GET currency, price...): a price is accepted when it is within the monthly cap of
//   the player's age bracket (under 16: 50 USD / 5000 JPY; 16 to 19: 200 USD / 20000 JPY; 20 and
//   over: no cap), else rejected; answers {"age", "accept_prices", "reject_prices"}.
// - verify (POST signed_data, signature): the purchase must be one that the billing stand-in's store
//   issued with that signature (as a real server asks the store); the order id comes from the signed
//   purchase JSON; the paid coins are the number the product id ends with, plus a tenth of that in
//   free coins, added to the player's balance; an order is verified once.
// A bad request (invalid date, no age registered, other currency, a purchase the store did not issue,
// an order verified before) gets status 200 with {"is_error": true, "reasons": ...}.
package gameserver;

import com.android.billing.util.IabHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AccountServer implements AutoCloseable {
	private static final Map<String, double[]> CAPS = new HashMap<String, double[]>();
	static {
		CAPS.put("USD", new double[] {50, 200});
		CAPS.put("JPY", new double[] {5000, 20000});
	}

	private final HttpServer server;
	private final List<Map<String, String>> headers = new ArrayList<Map<String, String>>();
	private final Map<String, LocalDate> births = new HashMap<String, LocalDate>();
	private final Map<String, int[]> coins = new HashMap<String, int[]>();
	private final Set<String> verifiedOrders = new HashSet<String>();

	public AccountServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** The headers of each request seen, in order (names case-insensitive). */
	public synchronized List<Map<String, String>> headers() {
		return new ArrayList<Map<String, String>>(headers);
	}

	public void close() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> seen = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
			seen.put(header.getKey(), String.join(",", header.getValue()));
		}
		headers.add(seen);
		String player = seen.getOrDefault("Authorization", "");
		JSONObject reply;
		try {
			if ("POST".equals(exchange.getRequestMethod())) {
				JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				reply = body.has("signed_data") ? verify(player, body) : age(player, body);
			} else {
				reply = chargeLimit(player, URLEncodedUtils.parse(exchange.getRequestURI(), StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			reply = new JSONObject();
			try {
				reply.put("is_error", true).put("reasons", e.getMessage());
			} catch (Exception unexpected) {
				throw new IOException(unexpected);
			}
		}
		byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	private int ageOf(LocalDate birth) {
		return Period.between(birth, LocalDate.now()).getYears();
	}

	private JSONObject age(String player, JSONObject body) throws Exception {
		LocalDate birth = LocalDate.of(body.getInt("birth_year"), body.getInt("birth_month"), body.getInt("birth_day"));
		if (birth.isAfter(LocalDate.now())) {
			throw new IllegalArgumentException("birth date in the future");
		}
		births.put(player, birth);
		return new JSONObject().put("age", ageOf(birth));
	}

	private JSONObject chargeLimit(String player, List<NameValuePair> query) throws Exception {
		if (!births.containsKey(player)) {
			throw new IllegalArgumentException("age not registered");
		}
		int age = ageOf(births.get(player));
		String currency = null;
		JSONArray accepts = new JSONArray(), rejects = new JSONArray();
		for (NameValuePair pair : query) {
			if (pair.getName().equals("currency")) {
				currency = pair.getValue();
			}
		}
		double[] caps = CAPS.get(currency);
		if (caps == null) {
			throw new IllegalArgumentException("unsupported currency: " + currency);
		}
		double cap = age < 16 ? caps[0] : age < 20 ? caps[1] : Double.MAX_VALUE;
		for (NameValuePair pair : query) {
			if (pair.getName().equals("price")) {
				double price = Double.parseDouble(pair.getValue());
				(price <= cap ? accepts : rejects).put(price);
			}
		}
		return new JSONObject().put("age", age).put("accept_prices", accepts).put("reject_prices", rejects);
	}

	private JSONObject verify(String player, JSONObject body) throws Exception {
		JSONObject purchase = new JSONObject(body.getString("signed_data"));
		String orderId = purchase.getString("orderId");
		Matcher amount = Pattern.compile("(\\d+)$").matcher(purchase.getString("productId"));
		if (!IabHelper.issued(body.getString("signed_data"), body.optString("signature")) || !amount.find()) {
			throw new IllegalArgumentException("purchase not verified: " + orderId);
		}
		if (!verifiedOrders.add(orderId)) {
			throw new IllegalArgumentException("order already verified: " + orderId);
		}
		int paid = Integer.parseInt(amount.group(1));
		int[] balance = coins.computeIfAbsent(player, p -> new int[2]);
		balance[0] += paid / 10;
		balance[1] += paid;
		return new JSONObject().put("success_transaction_id", orderId).put("current_free_coin", balance[0])
				.put("current_paid_coin", balance[1]).put("additional_free_coin", paid / 10).put("additional_paid_coin", paid);
	}
}
