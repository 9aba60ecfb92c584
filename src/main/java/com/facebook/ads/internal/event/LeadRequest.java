/*
 * Stores a lead under type "lead", with its event name kept as the token; it is not flushed soon.
 */
package com.facebook.ads.internal.event;

import android.content.Context;

import java.util.Map;

public class LeadRequest extends PendingRequest {

    public LeadRequest(Context context, String eventName, double sessionTime, String sessionId, Map<String, String> extras) {
        super("lead", eventName, sessionTime, sessionId, extras);
    }
}
