/*
 * Implemented by postback callers; it receives true only when the row was inserted.
 */
package com.facebook.ads.internal.event;

/**
 * Told whether a postback was stored.
 */
public interface ResultCallback {

    void onResult(boolean stored);
}
