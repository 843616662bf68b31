/*
 * Turns the price-band response into primitives for native code. It reads age and the accept and
 * reject price arrays, copies each array into a double array, and calls the native onSucceeded;
 * failures go to the native onFailure.
 */
package jp.co.gu3.gacct;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 利用可能な金額帯の一覧を取得する
 */
class ChargeLimitSender extends AbstractSender {

    /**
     * インスタンスを生成する
     * 
     * @param version リクエストの API バージョン
     * @param url リクエスト先のエンドポイント
     * @param authToken アカウントにログイン後に取得できる token
     * @param parameters リクエストパラメータ
     * @param body リクエストボディ
     */
    public ChargeLimitSender(int version, String url, String authToken, ArrayList<BasicNameValuePair> parameters, JSONObject body) {
        super(version, url, authToken, parameters, body);
    }
    
    @Override public void onSucceeded(JSONObject data) throws JSONException {
        // All three keys must be present. A missing key or a non-numeric entry throws
        // JSONException, which the base class reports as status 500.
        int age = data.getInt("age");
        JSONArray accept_prices = data.getJSONArray("accept_prices");
        JSONArray reject_prices = data.getJSONArray("reject_prices");
        // Sized from the JSON lengths, so an empty JSON array gives a zero-length double array.
        double[] accepts = new double[accept_prices.length()];
        double[] rejects = new double[reject_prices.length()];

        for (int i = 0; i < accept_prices.length(); i++) {
            accepts[i] = accept_prices.getDouble(i);
        }
        for (int i = 0; i < reject_prices.length(); i++) {
            rejects[i] = reject_prices.getDouble(i);
        }

        onSucceeded(age, accepts, rejects);
    }
    
    @Override native public void onFailure(int status, String error);
    native public void onSucceeded(int age, double[] accepts, double[] rejects);
}
