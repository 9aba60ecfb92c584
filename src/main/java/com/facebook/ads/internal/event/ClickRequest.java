/*
 * Stores a click under type "click", with its event data kept as the token; it is not flushed
 * soon.
 */
package com.facebook.ads.internal.event;

import android.content.Context;

import java.util.Map;

public class ClickRequest extends PendingRequest {

    public ClickRequest(Context context, String eventData, double sessionTime, String sessionId, Map<String, String> extras) {
        super("click", eventData, sessionTime, sessionId, extras);
    }
}
