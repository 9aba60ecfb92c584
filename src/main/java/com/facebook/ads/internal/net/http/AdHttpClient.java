/*
 * Performs one blocking HTTP exchange per call through HttpURLConnection and returns the status
 * and the whole body as text. Params turn the request into a form POST; without them, the
 * connection's default GET is used. The connection is disconnected in every case, including when
 * an IOException escapes.
 */
package com.facebook.ads.internal.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class AdHttpClient {

    /**
     * Applied to both connecting and reading, so an unresponsive server fails a call after about
     * 30 s in each phase.
     */
    private static final int TIMEOUT_MS = 30000;

    public AdHttpResponse post(String url, RequestParams params) throws IOException {
        // post sends no extra request headers.
        return send(url, params, null);
    }

    /** A GET without params, else a POST of them as a form; with the given request headers. */
    public AdHttpResponse send(String url, RequestParams params, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    // Caller headers are set first, so when params are given, the Content-Type set
                    // below replaces any passed in.
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (params != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    // Writing the body before asking for the status is required; closing the
                    // stream completes the upload.
                    out.write(params.toFormBody().getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request if it has not been sent yet and throws IOException
            // on network failure.
            int status = connection.getResponseCode();
            // A status of 400 and above reads the error stream, which may be null and then gives
            // an empty body.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new AdHttpResponse(status, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }
}
