/*
 * The entry points the ad code calls. The send methods fire a request at a URL, optionally with
 * form params and request headers. The track methods record an event under a name or data string,
 * with optional extras.
 */
package com.facebook.ads.internal.event;

import java.util.Map;

/** Takes tracked events and URL requests from the ad code. */
public interface EventSink {

    void sendGet(String url);

    void sendWithParams(String url, Map<String, String> params);

    void sendWithHeaders(String url, Map<String, String> params, Map<String, String> headers);

    void trackEvent(String eventName, Map<String, String> extras);

    void trackClick(String eventData, Map<String, String> extras);

    void trackImpression(String eventData, Map<String, String> extras);

    void trackError(String eventId, Map<String, String> extras);

    void trackView(String eventName, Map<String, String> extras);
}
