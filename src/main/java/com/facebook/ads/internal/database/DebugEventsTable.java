/*
 * Each constant's index is its ordinal, which matches the column's position in CREATE. Reordering
 * the constants would therefore misread cursor columns.
 */
package com.facebook.ads.internal.database;

/** Columns of the debug events table, in the order that rows are read. */
public enum DebugEventsTable {
    COLUMN_ID,
    COLUMN_TYPE,
    COLUMN_TIME,
    COLUMN_SESSION_TIME,
    COLUMN_SESSION_ID,
    COLUMN_DATA;

    static final String CREATE = "CREATE TABLE debug_events (id INTEGER PRIMARY KEY, type TEXT, "
            + "time REAL, session_time REAL, session_id TEXT, data TEXT)";

    public final int index = ordinal();
}
