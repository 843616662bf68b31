/*
 * Handles the purchase-verification response. It reads the transaction ID and four coin counts,
 * consumes the purchase in PaymentKit by that ID, then passes the counts and a VerifyData to the
 * native onSucceeded.
 */
package jp.co.gu3.gacct;

import java.util.ArrayList;

import jp.co.gu3.payment.PaymentKit;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入結果を検証する
 */
class VerifySender extends AbstractSender {

	/**
	 * Taken from the caller, not from the response, and copied into VerifyData.
	 */
	String productId = null;

	/**
	 * インスタンスを生成する
	 * 
	 * @param version リクエストの API バージョン
	 * @param url リクエスト先のエンドポイント
	 * @param authToken アカウントにログイン後に取得できる token
	 * @param parameters リクエストパラメータ
	 * @param body リクエストボディ
	 * @param productId 商品 ID
	 */
	public VerifySender(int version, String url, String authToken, ArrayList<BasicNameValuePair> parameters, JSONObject body, String productId) {
		super(version, url, authToken, parameters, body);
		this.productId = productId;
	}

	@Override public void onSucceeded(JSONObject data) throws JSONException {
		final String orderId = data.getString("success_transaction_id");

		// All five keys are read before consumeProduct, so a missing key throws JSONException
		// (reported as 500) before anything is consumed.
		int current_free_coin = data.getInt("current_free_coin");
		int current_paid_coin = data.getInt("current_paid_coin");
		int additional_free_coin = data.getInt("additional_free_coin");
		int additional_paid_coin = data.getInt("additional_paid_coin");

		PaymentKit.consumeProduct(orderId);
		
		final VerifyData d = new VerifyData();
		d.productId = productId;
		d.orderId = orderId;
		onSucceeded(current_free_coin, current_paid_coin, additional_free_coin, additional_paid_coin, d);
	}

	@Override native public void onFailure(int status, String error);
	native public void onSucceeded(int current_free_coin, int current_paid_coin, int additional_free_coin, int additional_paid_coin, VerifyData d);
}
