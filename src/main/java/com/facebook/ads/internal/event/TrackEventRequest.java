/*
 * Stores a tracked event under type "event", with its event name kept as the token; it is not
 * flushed soon.
 */
package com.facebook.ads.internal.event;

import android.content.Context;

import java.util.Map;

public class TrackEventRequest extends PendingRequest {

    public TrackEventRequest(Context context, String eventName, double sessionTime, String sessionId, Map<String, String> extras) {
        super("event", eventName, sessionTime, sessionId, extras);
    }
}
