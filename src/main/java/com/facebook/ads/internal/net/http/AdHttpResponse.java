package com.facebook.ads.internal.net.http;

/**
 * Pairs the status code with the body text that AdHttpClient read; from that client the body is
 * never null, only empty.
 */
public class AdHttpResponse {

    private final int statusCode;
    private final String body;

    public AdHttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBodyAsString() {
        return body;
    }
}
