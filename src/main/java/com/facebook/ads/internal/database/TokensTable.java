/*
 * The index of each constant equals the column position; token is UNIQUE, so one row stands for
 * each distinct token.
 */
package com.facebook.ads.internal.database;

/** Columns of the tokens table, in the order that rows are read. */
public enum TokensTable {
    COLUMN_ID,
    COLUMN_TOKEN;

    static final String CREATE = "CREATE TABLE tokens (id INTEGER PRIMARY KEY, token TEXT UNIQUE)";

    public final int index = ordinal();
}
