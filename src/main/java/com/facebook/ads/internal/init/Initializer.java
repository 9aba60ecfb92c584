/*
 * A process-wide singleton whose start logs the SDK version once. Both methods are synchronized,
 * so concurrent first calls still create one instance and log once.
 */
package com.facebook.ads.internal.init;

import android.content.Context;
import android.util.Log;

import com.weltania.honeycomb.BuildConfig;

/** The one initializer of the process: its start runs once. */
public final class Initializer {

    private static Initializer instance;
    private boolean started;

    private Initializer() {
    }

    public static synchronized Initializer getInstance(Context context) {
        if (instance == null) {
            instance = new Initializer();
        }
        return instance;
    }

    public synchronized void start() {
        if (!started) {
            started = true;
            Log.i("Initializer", "Ad SDK " + BuildConfig.VERSION_NAME + " started");
        }
    }
}
