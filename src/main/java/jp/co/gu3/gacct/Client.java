package jp.co.gu3.gacct;

import android.util.Log;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gacct クライアント <br>
 * アカウントのメインインタフェース
 */

public class Client {

	public static void setUserAgent(String _userAgent) {
		AbstractSender.userAgent = _userAgent; // at once, so that a request sent right after carries it
	}
	
	/**
	 * 利用者の生年月日を登録する
	 * 
	 * @param version リクエストの API バージョン
	 * @param url リクエスト先のエンドポイント
	 * @param authToken アカウントにログイン後に取得できる token
	 * @param year 生まれ年
	 * @param month 生まれ月
	 * @param day 生まれ日
	 */
	public static void sendAge(int version, String url, String authToken, int year, int month, int day) {
		try {
			JSONObject json = new JSONObject();
			json.put("birth_year", year);
			json.put("birth_month", month);
			json.put("birth_day", day);

			new AgeSender(version, url, authToken, null, json).execute();
		} catch (JSONException e) {
			Log.e("gacct", e.getMessage());
		}
	}

	/**
	 * 購入可能な金額を取得する
	 * 
	 * @param version リクエストの API バージョン
	 * @param url リクエスト先のエンドポイント
	 * @param authToken アカウントにログイン後に取得できる token
	 * @param currency 国際通貨コード
	 * @param accepts 購読を許可する金額帯
	 */
    public static void sendChargeLimit(int version, String url, String authToken, String currency, double[] accepts) {
        ArrayList<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
        parameters.add(new BasicNameValuePair("currency", currency));
        for (double price : accepts) {
            parameters.add(new BasicNameValuePair("price", new Double(price).toString()));
        }
        new ChargeLimitSender(version, url, authToken, parameters, null).execute();
    }


	/**
	 * 購入結果を検証する
	 * 
	 * @param version リクエストの API バージョン
	 * @param url リクエスト先のエンドポイント
	 * @param authToken アカウントにログイン後に取得できる token
	 * @param clientToken クライアントトークン (未使用)
	 * @param productId 商品 ID
	 * @param currencyCode 国際通貨コード
	 * @param price 価格
	 * @param signedData 購入結果に対する JSON データ
	 * @param signature 購入結果と対になる署名データ
	 */
	public static void sendVerify(int version, String url, String authToken, String clientToken, String productId, String currencyCode, double price, String signedData, String signature) {
		try {
			JSONObject json = new JSONObject();
			json.put("signed_data", signedData);
			json.put("signature", signature);
			if (currencyCode != null && price > 0.0) {
				json.put("price", price);
				json.put("currency", currencyCode);
			}

			new VerifySender(version, url, authToken, null, json, productId).execute();
		} catch (JSONException e) {
			Log.e("gacct", e.getMessage());
		}
	}
}
