/*
 * Sends a single request on a background thread and discards the response. Params from the
 * constructor become a RequestParams form, headers pass through unchanged, and the URL is the
 * first argument given to execute. Failures are logged, never rethrown, so the caller is not told
 * of them.
 */
package com.facebook.ads.internal.util;

import android.os.AsyncTask;
import android.util.Log;

import com.facebook.ads.internal.net.http.RequestParams;

import java.io.IOException;
import java.util.Map;

/** Sends one request to its URL: a GET without params, else a POST of them as a form. */
public class UrlRequestTask extends AsyncTask<String, Void, Void> {

    private final Map<String, String> params;
    private final Map<String, String> headers;

    public UrlRequestTask() {
        this(null, null);
    }

    public UrlRequestTask(Map<String, String> params) {
        this(params, null);
    }

    public UrlRequestTask(Map<String, String> params, Map<String, String> headers) {
        this.params = params;
        this.headers = headers;
    }

    @Override
    protected Void doInBackground(String... urls) {
        // form stays null when there are no params, which makes the client send a GET.
        RequestParams form = null;
        if (params != null) {
            form = new RequestParams();
            // The map's iteration order decides the order of fields in the body.
            for (Map.Entry<String, String> param : params.entrySet()) {
                form.put(param.getKey(), param.getValue());
            }
        }
        try {
            // The provider keeps no context: the task has none to give.
            HttpClientProvider.getClient(null).send(urls[0], form, headers);
        } catch (IOException e) {
            Log.w("UrlRequestTask", "Request to " + urls[0] + " failed", e);
        }
        // Nothing is returned for onPostExecute to use.
        return null;
    }
}
