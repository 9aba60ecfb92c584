/*
 * A ping with no extras, so its data is always "{}". It passes the insert outcome to its listener
 * when one was given.
 */
package com.facebook.ads.internal.event;

import com.facebook.ads.internal.util.TrackingListener;

public class PingRequest extends ImmediateRequest {

    private final TrackingListener listener;

    public PingRequest(String eventId, double sessionTime, String sessionId, TrackingListener listener) {
        super("ping", eventId, sessionTime, sessionId, null);
        this.listener = listener;
    }

    @Override
    public void onStored(boolean stored) {
        if (listener != null) {
            listener.onTracked(stored);
        }
    }
}
