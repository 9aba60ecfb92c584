/*
 * Reads the SDK's settings from one private preferences file, which is reopened on every call so a
 * value committed in between is seen at once. A key that is absent gives its default: a 1000 ms
 * retry delay, a 60000 ms offline delay and debug off.
 */
package com.facebook.ads.internal;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's own settings, with their defaults. */
public final class SdkConfig {

    public static final String PREFS_NAME = "ad_sdk_config";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static long getRetryDelayMs(Context context) {
        return prefs(context).getLong("retry_delay_ms", 1000L);
    }

    public static long getOfflineDelayMs(Context context) {
        return prefs(context).getLong("offline_delay_ms", 60000L);
    }

    public static boolean isDebugEnabled(Context context) {
        return prefs(context).getBoolean("debug_enabled", false);
    }
}
