/*
 * start records the wall-clock seconds and a random UUID; the volatile fields make them visible to
 * other threads. Before the first start, the getters return 0.0 and null, and calling start again
 * begins a new session.
 */
package com.facebook.ads.internal.session;

import java.util.UUID;

/** The session of this process: when it began, in seconds as event times are, and its id. */
public final class SessionTracker {

    private static volatile double sessionTime;
    private static volatile String sessionId;

    public static void start() {
        sessionTime = System.currentTimeMillis() / 1000.0;
        sessionId = UUID.randomUUID().toString();
    }

    public static double getSessionTime() {
        return sessionTime;
    }

    public static String getSessionId() {
        return sessionId;
    }
}
