/*
 * A postback that adds its body to the copied extras under "body" and reports the insert outcome
 * to its callback when one is given. Because the body is put last, a "body" key among the extras
 * is overwritten.
 */
package com.facebook.ads.internal.event;

import android.content.Context;

import java.util.Map;

import org.json.JSONException;

public class PostbackRequest extends ImmediateRequest {

    private final ResultCallback resultCallback;

    public PostbackRequest(Context context, String eventName, double sessionTime, String sessionId,
                           Map<String, String> extras, String body, ResultCallback resultCallback) {
        super("postback", eventName, sessionTime, sessionId, extras);
        this.resultCallback = resultCallback;
        try {
            // A null body leaves no "body" key, since org.json's put removes the key for a null
            // value.
            data.put("body", body);
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void onStored(boolean stored) {
        if (resultCallback != null) {
            resultCallback.onResult(stored);
        }
    }
}
