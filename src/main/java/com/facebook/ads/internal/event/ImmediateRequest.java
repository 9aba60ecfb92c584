/*
 * Marks pings and postbacks for an early flush by overriding shouldFlushSoon to true. Everything
 * else about storing them comes from PendingRequest.
 */
package com.facebook.ads.internal.event;

import java.util.Map;

/** A request whose caller waits on its outcome: it is flushed soon. */
public abstract class ImmediateRequest extends PendingRequest {

    protected ImmediateRequest(String type, String token, double sessionTime, String sessionId,
                               Map<String, String> extras) {
        super(type, token, sessionTime, sessionId, extras);
    }

    @Override
    public boolean shouldFlushSoon() {
        return true;
    }
}
