/*
 * Implemented by ping callers; it receives true only when the ping row was inserted.
 */
package com.facebook.ads.internal.util;

/**
 * Told whether a ping was stored.
 */
public interface TrackingListener {

    void onTracked(boolean stored);
}
