/*
 * Holds one event's fields in the form EventDatabase.insertEvent writes them. The extras are
 * copied into a JSON object that subclasses may add to. shouldFlushSoon is false here and true for
 * ImmediateRequest, while onStored hears the insert outcome.
 */
package com.facebook.ads.internal.event;

import java.util.Map;

import org.json.JSONObject;

/**
 * One tracked event, as it is stored until it is sent. Times are in seconds.
 */
public abstract class PendingRequest {

    public final String token;
    public final String type;
    /**
     * Taken when the object is built, not at insert; milliseconds divided by 1000.0, so 1500 ms
     * gives 1.5.
     */
    public final double time = System.currentTimeMillis() / 1000.0;
    public final double sessionTime;
    public final String sessionId;
    public final JSONObject data;

    protected PendingRequest(String type, String token, double sessionTime, String sessionId,
                             Map<String, String> extras) {
        this.type = type;
        this.token = token;
        this.sessionTime = sessionTime;
        this.sessionId = sessionId;
        // A null extras map gives an empty object, stored as "{}".
        this.data = extras != null ? new JSONObject(extras) : new JSONObject();
    }

    public boolean shouldFlushSoon() {
        return false;
    }

    /** Told whether the insert stored the event. */
    public void onStored(boolean stored) {
    }
}
