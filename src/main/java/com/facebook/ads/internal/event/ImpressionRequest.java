/*
 * Stores an impression under type "impression", with its event data kept as the token; it is not
 * flushed soon.
 */
package com.facebook.ads.internal.event;

import android.content.Context;

import java.util.Map;

public class ImpressionRequest extends PendingRequest {

    public ImpressionRequest(Context context, String eventData, double sessionTime, String sessionId, Map<String, String> extras) {
        super("impression", eventData, sessionTime, sessionId, extras);
    }
}
