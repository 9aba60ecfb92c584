/*
 * Returns the events endpoint. The system property is read on every call, so a value set at run
 * time takes effect; the tests take their port from it.
 */
package com.facebook.ads.internal.server;

public final class ServerUrls {

    /** System property that points the events service elsewhere, such as a local stand-in. */
    public static final String EVENTS_URL_PROPERTY = "ads.events.url";

    public static String getEventsUrl() {
        return System.getProperty(EVENTS_URL_PROPERTY, "https://events.example.com/events");
    }
}
