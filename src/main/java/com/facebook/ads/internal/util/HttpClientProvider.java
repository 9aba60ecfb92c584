/*
 * Hands out one AdHttpClient, built when the class loads, whatever context is passed, including
 * null.
 */
package com.facebook.ads.internal.util;

import android.content.Context;

import com.facebook.ads.internal.net.http.AdHttpClient;

public final class HttpClientProvider {

    private static final AdHttpClient CLIENT = new AdHttpClient();

    /** The one client that the SDK shares. */
    public static AdHttpClient getClient(Context context) {
        return CLIENT;
    }
}
