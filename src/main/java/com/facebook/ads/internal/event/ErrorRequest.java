/*
 * Stores an error under type "error", with the event id kept as the token.
 */
package com.facebook.ads.internal.event;

import java.util.Map;

public class ErrorRequest extends PendingRequest {

    public ErrorRequest(String eventId, double sessionTime, String sessionId, Map<String, String> extras) {
        super("error", eventId, sessionTime, sessionId, extras);
    }
}
