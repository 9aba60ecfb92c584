/*
 * Stores a view under type "view", with its event name kept as the token; it is not flushed soon.
 */
package com.facebook.ads.internal.event;

import android.content.Context;

import java.util.Map;

public class ViewRequest extends PendingRequest {

    public ViewRequest(Context context, String eventName, double sessionTime, String sessionId, Map<String, String> extras) {
        super("view", eventName, sessionTime, sessionId, extras);
    }
}
