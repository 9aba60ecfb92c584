/*
 * Stores a custom event under type "custom", with its event name kept as the token; it is not
 * flushed soon.
 */
package com.facebook.ads.internal.event;

import android.content.Context;

import java.util.Map;

public class CustomRequest extends PendingRequest {

    public CustomRequest(Context context, String eventName, double sessionTime, String sessionId, Map<String, String> extras) {
        super("custom", eventName, sessionTime, sessionId, extras);
    }
}
