/*
 * Uploads stored events in the background, with delayed scheduling and up to three tries per
 * cycle. flush posts flushTask on the main-thread handler after a delay. flushTask queues a
 * background send on a single-thread executor; the send asks the callback for a payload, posts it
 * to the events URL and passes the reply to handleResponses. attempts and backoffMs carry retry
 * state between sends and are cleared by finishFlush, which also calls onFlushed when no other
 * send waits.
 */
package com.facebook.ads.internal.event;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.ads.internal.SdkConfig;
import com.facebook.ads.internal.net.http.AdHttpClient;
import com.facebook.ads.internal.net.http.AdHttpResponse;
import com.facebook.ads.internal.net.http.RequestParams;
import com.facebook.ads.internal.server.ServerUrls;
import com.facebook.ads.internal.util.HttpClientProvider;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class EventFlusher {

    private static final String TAG = "EventFlusher";
    private static final String serverUrl = ServerUrls.getEventsUrl();
    private final ConnectivityManager connectivityManager;
    private final AdHttpClient httpClient;
    private final Handler handler;
    /**
     * One worker thread with an unbounded queue, so sends run one at a time, in order.
     */
    private final ThreadPoolExecutor executor;
    private final Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            pending = false;
            // flushTask runs on the main thread and enqueues only when nothing is waiting, so at
            // most one send sits behind the running one.
            if (executor.getQueue().isEmpty()) {
                new AsyncTask<Void, Void, Void>() {
                    @Override protected Void doInBackground(Void... voids) {
                        attempts++;
                        // The backoff sleep happens on the worker after the handler delay, so a
                        // retry waits retryDelayMs plus backoffMs.
                        if (backoffMs > 0) {
                            try {
                                Thread.sleep(backoffMs);
                            } catch (InterruptedException ignored) {
                            }
                        }
                        send();
                        return null;
                    }
                }.executeOnExecutor(executor);
            }
        }
    };
    private final long retryDelayMs;
    private final long offlineDelayMs;
    private final FlushCallback callback;
    private int attempts;
    private long backoffMs;
    /**
     * Set by flush and cleared when flushTask starts; while set, non-retry flush calls collapse
     * into the task already posted.
     */
    private volatile boolean pending;

    @SuppressWarnings("WeakerAccess")
    public EventFlusher(Context context, FlushCallback callback) {
        this.callback = callback;
        this.executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.httpClient = HttpClientProvider.getClient(context);
        this.handler = new Handler(Looper.getMainLooper());
        this.retryDelayMs = SdkConfig.getRetryDelayMs(context);
        this.offlineDelayMs = SdkConfig.getOfflineDelayMs(context);
    }

    private void scheduleRetry() {
        // attempts is counted before each send: after the first failure backoffMs becomes 2000,
        // after the second 4000, and after the third the state resets and a normal flush is
        // posted.
        if (attempts >= 3) {
            finishFlush(); // To reset self after reached max retries
            flush(false);
        } else {
            backoffMs = (attempts == 1) ? 2000L : backoffMs * 2;
            flush(true);
        }
    }

    private void postFlush(long delayMs) {
        handler.postDelayed(flushTask, delayMs);
    }

    private void send() {
        try {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            // With no network the task is reposted after offlineDelayMs, and the retry count is
            // left as it is.
            if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
                postFlush(offlineDelayMs);
            } else {
                JSONObject payload = callback.buildPayload();
                if (payload == null) {
                    finishFlush();
                } else {
                    RequestParams params = new RequestParams();
                    params.put("payload", payload.toString());

                    AdHttpResponse response = httpClient.post(serverUrl, params);
                    String responseString = (response != null) ? response.getBodyAsString() : null;
                    // A null response yields a null body, so the emptiness check short-circuits
                    // before getStatusCode. A status other than 200 or a failure code in the reply
                    // also retries, as does any exception, including unparsable JSON.
                    if (TextUtils.isEmpty(responseString)
                        || response.getStatusCode() != 200
                        || !callback.handleResponses(new JSONArray(responseString))) {
                        scheduleRetry();
                    } else {
                        finishFlush();
                    }
                }
            }
        } catch (Exception e) {
            scheduleRetry();
        }
    }

    private void finishFlush() {
        attempts = 0;
        backoffMs = 0;
        // While another send is queued, onFlushed is skipped and pruning is left to a later
        // completed send.
        if (executor.getQueue().size() == 0) {
            callback.onFlushed();
        }
    }

    /**
     * A retry always replaces the posted task and uses retryDelayMs; otherwise offlineDelayMs is
     * used, and only when nothing is pending.
     */
    public void flush(boolean shouldRetry) {
        if (shouldRetry || !pending) {
            pending = true;
            handler.removeCallbacks(flushTask);
            postFlush(shouldRetry ? retryDelayMs : offlineDelayMs);
        }
    }

    interface FlushCallback {
        JSONObject buildPayload();

        boolean handleResponses(JSONArray responses);

        void onFlushed();
    }
}
