/*
 * Base class for the account API requests. The constructor builds a GET, or a POST when there is a
 * body, with version, platform, auth and optional User-Agent headers, and a client that follows
 * the system proxy properties. doInBackground runs the request off the main thread and parses a
 * 200 body as JSON. onPostExecute routes the result to onSucceeded or onFailure, which subclasses
 * override. Each instance sends once, because its client is shut down after the request.
 */
package jp.co.gu3.gacct;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import jp.co.gu3.Ggx;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link AsyncTask} の派生クラスで、HTTP 通信を行う <br>
 * 通信が終了すると結果を内包した {@link JSONObject} をコールバックとして発行する
 */
class AbstractSender extends AsyncTask<Object, Integer, JSONObject> {
	/**
	 * Read only in the constructor, so a change affects only senders built afterwards.
	 */
	public static volatile String userAgent = null; // 全リクエスト共通のUserAgent

	/**
	 * Written on the worker thread and read in onPostExecute; it stays 0 if no response arrived,
	 * so such failures report status 0.
	 */
	protected int status = 0;
	AbstractHttpMessage request = null;
	DefaultHttpClient client = null;

	/**
	 * インスタンスを生成する
	 * 
	 * @param version リクエストの API バージョン
	 * @param url リクエスト先のエンドポイント
	 * @param authToken アカウントにログイン後に取得できる token
	 * @param parameters リクエストパラメータ
	 * @param body リクエストボディ
	 */
	public AbstractSender(int version, String url, String authToken, ArrayList<BasicNameValuePair> parameters, JSONObject body) {
		if (parameters != null) {
			// パラメータがある場合は、URL に付け加える。　
			String query = URLEncodedUtils.format(parameters, "UTF-8");
			// URLEncodedUtils.format of an empty list is "", so an empty list still appends a bare
			// "?".
			url += "?" + query;
		}

		if (body == null) { // ボディがない場合は、GET 通信
			request = new HttpGet(url);
		}
		else { // ボディがある場合は、POST 通信
			request = new HttpPost(url);
			try {
				StringEntity entity = new StringEntity(body.toString());
				// Not chunked, so the body is sent with a Content-Length.
				entity.setChunked(false);
				entity.setContentType("application/json; charset=utf-8");
				((HttpPost)request).setEntity(entity);
			} catch (UnsupportedEncodingException e) {
				// If this fails, the POST is sent without a body.
				Log.e("gacct", e.getMessage());
			}
		}

		request.setHeader("X-GACCT-Version", "" + version);
		request.setHeader("X-Gumi-Device-Platform", "android");
		request.setHeader("Authorization", "gumi " + authToken);
		if (userAgent != null) {
			request.setHeader("User-Agent", userAgent);
		}

		client = new DefaultHttpClient();
		String port = System.getProperty("http.proxyPort");
		String host = System.getProperty("http.proxyHost");

		if (port != null && host != null) { // proxy がセットされていたら
			// The proxy is used only when both properties are set.
			HttpHost proxy = new HttpHost(host, Integer.valueOf(port).intValue());
			client.getParams().setParameter("http.route.default-proxy", proxy);
		}
	}


	/**
	 * スレッドで HTTP 通信を実行する
	 */
	@Override protected JSONObject doInBackground(Object... values) {
		try {
			HttpResponse response = client.execute((HttpUriRequest) request);
			status =  response.getStatusLine().getStatusCode();
			// Any other status returns null without reading the body.
			if (status == 200) {
				String result = EntityUtils.toString(response.getEntity(), "UTF-8");
				JSONObject json = new JSONObject(result);
				return json;
			}
		} catch (JSONException e) {
			Log.e("GacctClient", e.getMessage());
		} catch (IOException e) {
			Log.e("GacctClient", e.getMessage());
		} catch (IllegalStateException e) {
			Log.e("GacctClient", e.getMessage());
		} finally {
			client.getConnectionManager().shutdown(); // one client a request: its sockets close here
		}
		return null;
	}

	/**
	 * デバイスのメインスレッドで HTTP 通信の結果処理を行う
	 */
	@Override protected void onPostExecute(final JSONObject json) {
		// Callbacks are dispatched through Ggx.runOnMainThread rather than called directly.
		Ggx.runOnMainThread(new Runnable() {
			public void run() {
				if (json != null) {
					try {
						// A 200 body with is_error true is a failure carrying status 200 and the
						// reasons string; a body without is_error counts as success.
						if (json.has("is_error") && json.getBoolean("is_error")) { // 失敗
							onFailure(status, json.getString("reasons"));
						}
						else {
							onSucceeded(json); // 成功
						}
					}
					catch (JSONException e) {
						// A missing reasons key, or a JSONException thrown by a subclass's
						// onSucceeded, is reported as status 500.
						onFailure(500, e.getMessage());
					}
				}
				else {
					// Null covers non-200 replies, network errors and unparsable bodies: status
					// 404 gives "404 Unknown Error (Json Not Found)", and a failure before any
					// response gives status 0.
					onFailure(status, status + " Unknown Error (Json Not Found)");
				}
			}
		});
	}

	/**
	 * 失敗のコールバック用
	 * 
	 * @param status HTTP のステータスコード
	 * @param error エラーメッセージ
	 */
	protected void onFailure(int status, String error) { }

	/**
	 * 成功のコールバック用
	 * 
	 * @param data HTTP の返り値
	 * @throws JSONException
	 */
	protected void onSucceeded(JSONObject data) throws JSONException { }
}
