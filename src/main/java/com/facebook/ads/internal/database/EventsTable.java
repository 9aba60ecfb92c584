/*
 * Each constant's index is its ordinal, which matches the column's position in CREATE. Reordering
 * the constants would misread cursor columns, and token_id holds a tokens row id.
 */
package com.facebook.ads.internal.database;

/** Columns of the events table, in the order that rows are read. */
public enum EventsTable {
    COLUMN_ID,
    COLUMN_TOKEN_ID,
    COLUMN_TYPE,
    COLUMN_TIME,
    COLUMN_SESSION_TIME,
    COLUMN_SESSION_ID,
    COLUMN_DATA;

    static final String CREATE = "CREATE TABLE events (id INTEGER PRIMARY KEY, token_id INTEGER, "
            + "type TEXT, time REAL, session_time REAL, session_id TEXT, data TEXT)";

    public final int index = ordinal();
}
