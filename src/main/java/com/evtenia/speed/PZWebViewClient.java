/*
 * Lets a WebView load some GET requests through HttpURLConnection instead of its own loader. When
 * the client session is valid and the URL matches a white list, it opens a connection, copies the
 * request headers and returns the response's type, charset, status, headers and body stream.
 * Returning null at any point tells the WebView to load the request itself.
 */
package com.evtenia.speed;

import android.annotation.TargetApi;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PZWebViewClient extends WebViewClient {

    @TargetApi(21)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest webRequest) {
        try {

            String webResourceUrl = webRequest.getUrl().toString();

            // WebResourceRequest exposes no request body, so only GET requests are proxied.
            if (!webRequest.getMethod().equals("GET")) {
                return null;
            }
            if (!EvteNiaClient.isSessionValid() || !EvteNiaClient.matchesAnyWhiteList(webResourceUrl)) {
                return null;
            }

            HttpURLConnection urlConnection = (HttpURLConnection) new URL(webRequest.getUrl().toString()).openConnection();
            urlConnection.setRequestMethod(webRequest.getMethod());
            for (Map.Entry<String, String> header : webRequest.getRequestHeaders().entrySet()) {
                urlConnection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Reading a header makes the connection send the request, so the request properties
            // above must be set before this line.
            String contentType = urlConnection.getHeaderField("Content-Type");
            String encoding = "UTF-8";
            if (contentType != null) {
                // "text/html; charset=ISO-8859-1" gives the MIME type "text/html" and the encoding
                // "ISO-8859-1"; without a charset the encoding stays UTF-8.
                String[] values = contentType.split(";");
                contentType = values[0];
                for (String value : values) {
                    value = value.trim();
                    if (value.toLowerCase(Locale.ENGLISH).startsWith("charset=")) {
                        encoding = value.substring("charset=".length());
                    }
                }
            }
            if (urlConnection.getHeaderFields() != null) {

                Map<String, String> responseHeaders = new HashMap<String, String>();
                // A header with several values is joined with ", ", so two Cache-Control values
                // "no-cache" and "max-age=0" become "no-cache, max-age=0".
                for (Map.Entry<String, List<String>> header : urlConnection.getHeaderFields().entrySet()) {
                    Iterator<String> iterator = header.getValue().iterator();
                    String value = "";
                    while (iterator.hasNext()) {
                        value += iterator.next();
                        if (iterator.hasNext()) {
                            value += ", ";
                        }
                    }
                    responseHeaders.put(header.getKey(), value);
                }
                // For 4xx and 5xx statuses getInputStream throws IOException, and that is caught
                // below, so the WebView loads those pages itself.
                return new WebResourceResponse(contentType, encoding, urlConnection.getResponseCode(), urlConnection.getResponseMessage(), responseHeaders, urlConnection.getInputStream());
            }
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        } catch (IllegalArgumentException e) {
            // A 3xx status (a redirect or not-modified), which WebResourceResponse refuses: the
            // WebView fetches it itself.
        }

        // Malformed URLs, I/O failures and refused statuses all end here, handing the request back
        // to the WebView.
        return null;
    }
}
