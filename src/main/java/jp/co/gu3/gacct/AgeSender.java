package jp.co.gu3.gacct;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 利用者の年齢を登録する
 */
class AgeSender extends AbstractSender {

	/**
	 * インスタンスを生成する
	 * 
	 * @param version リクエストの API バージョン
	 * @param url リクエスト先のエンドポイント
	 * @param authToken アカウントにログイン後に取得できる token
	 * @param parameters リクエストパラメータ
	 * @param body リクエストボディ
	 */
	public AgeSender(int version, String url, String authToken, ArrayList<BasicNameValuePair> parameters, JSONObject body) {
		super(version, url, authToken, parameters, body);
	}

	@Override public void onSucceeded(JSONObject data) throws JSONException {
		onSucceeded();
	}

	@Override native public void onFailure(int status, String error);
	native public void onSucceeded();
}
