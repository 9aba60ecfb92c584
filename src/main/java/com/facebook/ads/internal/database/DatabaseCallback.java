/*
 * Both methods do nothing by default, so a subclass overrides only the outcome it cares about.
 */
package com.facebook.ads.internal.database;

/**
 * Told how a database operation ended.
 */
public abstract class DatabaseCallback<T> {

    public void onSuccess(T result) {
    }

    public void onError(int errorCode, String errorMessage) {
    }
}
