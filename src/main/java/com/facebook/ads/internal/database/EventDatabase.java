/*
 * Keeps tracked events in SQLite until they are acknowledged. insertEvent stores each event with
 * its token moved into the tokens table, where events with an equal token share one row. The get
 * methods hand out raw cursors over whole tables, and the delete and prune methods remove
 * acknowledged, expired or orphaned rows. Every method opens the database itself, so callers need
 * no setup step.
 */
package com.facebook.ads.internal.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.facebook.ads.internal.event.PendingRequest;
import com.facebook.ads.internal.util.TimeFormatter;

/**
 * Stores tracked events until the events service acknowledges them.
 */
public class EventDatabase extends SQLiteOpenHelper {

    /**
     * The one code passed to onError, used for any runtime failure during the insert.
     */
    public static final int ERROR_INSERT = 1;
    /** Events older than this are dropped unsent. */
    static final double RETENTION_SECONDS = 7 * 24 * 60 * 60;

    public EventDatabase(Context context) {
        // Schema version 1; onUpgrade is empty, so raising the version runs no migration.
        super(context, "ad_events.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TokensTable.CREATE);
        db.execSQL(EventsTable.CREATE);
        db.execSQL(DebugEventsTable.CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertEvent(PendingRequest request, DatabaseCallback<String> callback) {
        long id;
        try {
            SQLiteDatabase db = getWritableDatabase();
            // The token lookup or insert and the event insert commit together, so a failure leaves
            // no orphan token row.
            db.beginTransaction();
            try {
                ContentValues event = new ContentValues();
                event.put("token_id", tokenId(db, request.token));
                event.put("type", request.type);
                event.put("time", request.time);
                event.put("session_time", request.sessionTime);
                event.put("session_id", request.sessionId);
                event.put("data", request.data.toString());
                id = db.insertOrThrow("events", null, event);
                // Without this call, endTransaction rolls back both inserts.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (RuntimeException e) {
            // Callbacks run only after the transaction has ended, on the caller's thread: false
            // with ERROR_INSERT and the exception's message, or true with the new row id as text.
            request.onStored(false);
            callback.onError(ERROR_INSERT, e.getMessage());
            return;
        }
        request.onStored(true);
        callback.onSuccess(String.valueOf(id));
    }

    /**
     * Returns the id of the token's row, inserting one if there is none. Two events for "t"
     * therefore share an id, and the UNIQUE column never gets a second insert of the same token.
     */
    private long tokenId(SQLiteDatabase db, String token) {
        try (Cursor cursor = db.rawQuery("SELECT id FROM tokens WHERE token = ?", new String[]{token})) {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        ContentValues row = new ContentValues();
        row.put("token", token);
        return db.insertOrThrow("tokens", null, row);
    }

    /**
     * Callers own the returned cursors and must close them; columns come in the order of the
     * matching table enum.
     */
    public Cursor getTokens() {
        return getReadableDatabase().rawQuery("SELECT * FROM tokens", null);
    }

    public Cursor getEvents() {
        return getReadableDatabase().rawQuery("SELECT * FROM events", null);
    }

    public Cursor getDebugEvents() {
        return getReadableDatabase().rawQuery("SELECT * FROM debug_events", null);
    }

    public void deleteEvent(String id) {
        getWritableDatabase().delete("events", "id = ?", new String[]{id});
    }

    public void deleteDebugEvent(String id) {
        getWritableDatabase().delete("debug_events", "id = ?", new String[]{id});
    }

    public void pruneEvents() {
        // With the clock at 1000000 s, the cut-off is 1000000 − 604800 = 395200 s, and rows whose
        // time is below it are deleted.
        double oldest = System.currentTimeMillis() / 1000.0 - RETENTION_SECONDS;
        getWritableDatabase().delete("events", "time < ?", new String[]{TimeFormatter.format(oldest)});
    }

    public void pruneTokens() {
        // Deletes tokens that no remaining event references. Running it after pruneEvents frees
        // the tokens of the rows that pruning removed.
        getWritableDatabase().delete("tokens", "id NOT IN (SELECT token_id FROM events)", null);
    }
}
