/*
 * Records ad tracking events in a local database and hands them to an EventFlusher for upload,
 * acting as that flusher's callback. Each track method wraps its input in a request carrying the
 * shared session time and id, stores it through dispatch, and asks the flusher to schedule a send
 * once the insert succeeds. When a send runs, buildPayload reads tokens, events and, in debug
 * mode, debug events into one JSON object. handleResponses then deletes the acknowledged rows, and
 * onFlushed prunes the tables. getInstance must be called first, since it starts the session
 * tracker and fills the static session fields.
 */
package com.facebook.ads.internal.event;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.ads.internal.SdkConfig;
import com.facebook.ads.internal.database.DatabaseCallback;
import com.facebook.ads.internal.database.DebugEventsTable;
import com.facebook.ads.internal.database.EventDatabase;
import com.facebook.ads.internal.database.EventsTable;
import com.facebook.ads.internal.database.TokensTable;
import com.facebook.ads.internal.init.Initializer;
import com.facebook.ads.internal.session.SessionTracker;
import com.facebook.ads.internal.util.TimeFormatter;
import com.facebook.ads.internal.util.TrackingListener;
import com.facebook.ads.internal.util.UrlRequestTask;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class AdEventManager implements EventFlusher.FlushCallback, EventSink {

    private static final String TAG = "AdEventManager";
    /**
     * Single shared instance, set inside the synchronized block in getInstance; volatile so the
     * unlocked null check in other threads sees the finished object.
     */
    private static volatile AdEventManager instance;
    private final Context appContext;
    private final EventDatabase database;
    private final EventFlusher eventFlusher;
    /**
     * Read once, when the first instance is built, and then stamped onto every request created by
     * the track methods.
     */
    private static double sessionTime;
    private static String sessionId;

    protected AdEventManager(Context context) {
        this.database = new EventDatabase(context);
        this.eventFlusher = new EventFlusher(context, this);
        // Flushing at construction lets rows already in the database be uploaded without waiting
        // for a new track call; false selects the non-retry delay and leaves an already pending
        // flush alone.
        this.eventFlusher.flush(false);
        this.appContext = context;
        Initializer.getInstance(context).start();
    }

    public static AdEventManager getInstance(Context context) {
        if (instance == null) {
            // The application context serves as the lock and is the context the instance keeps,
            // rather than whatever context the caller passed.
            context = context.getApplicationContext();
            synchronized (context) {
                if (instance == null) {
                    SessionTracker.start();
                    sessionTime = SessionTracker.getSessionTime();
                    sessionId = SessionTracker.getSessionId();
                    instance = new AdEventManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Builds one JSON object keyed by token id; if an id repeats, the last row's token wins.
     */
    private JSONObject readTokens(Cursor cursor) throws JSONException {
        JSONObject tokens = new JSONObject();

        while (cursor.moveToNext()) {
            tokens.put(cursor.getString(TokensTable.COLUMN_ID.index), cursor.getString(TokensTable.COLUMN_TOKEN.index));
        }

        return tokens;
    }

    private JSONArray readEvents(Cursor cursor) throws JSONException {
        JSONArray events = new JSONArray();

        while (cursor.moveToNext()) {
            JSONObject event = new JSONObject();
            event.put("id", cursor.getString(EventsTable.COLUMN_ID.index));
            event.put("token_id", cursor.getString(EventsTable.COLUMN_TOKEN_ID.index));
            event.put("type", cursor.getString(EventsTable.COLUMN_TYPE.index));
            event.put("time", TimeFormatter.format(cursor.getDouble(EventsTable.COLUMN_TIME.index)));
            event.put("session_time", TimeFormatter.format(cursor.getDouble(EventsTable.COLUMN_SESSION_TIME.index)));
            event.put("session_id", cursor.getString(EventsTable.COLUMN_SESSION_ID.index));
            String data = cursor.getString(EventsTable.COLUMN_DATA.index);
            // A null data column becomes an empty object; text that is not valid JSON throws,
            // which makes buildPayload return null for the whole batch.
            event.put("data", data != null ? new JSONObject(data) : new JSONObject());

            events.put(event);
        }

        return events;
    }

    /**
     * Same shape as readEvents but without token_id, reading the debug table's columns.
     */
    private JSONArray readDebugEvents(Cursor cursor) throws JSONException {
        JSONArray events = new JSONArray();

        while (cursor.moveToNext()) {
            JSONObject event = new JSONObject();
            event.put("id", cursor.getString(DebugEventsTable.COLUMN_ID.index));
            event.put("type", cursor.getString(DebugEventsTable.COLUMN_TYPE.index));
            event.put("time", TimeFormatter.format(cursor.getDouble(DebugEventsTable.COLUMN_TIME.index)));
            event.put("session_time", TimeFormatter.format(cursor.getDouble(DebugEventsTable.COLUMN_SESSION_TIME.index)));
            event.put("session_id", cursor.getString(DebugEventsTable.COLUMN_SESSION_ID.index));
            String data = cursor.getString(DebugEventsTable.COLUMN_DATA.index);
            event.put("data", data != null ? new JSONObject(data) : new JSONObject());

            events.put(event);
        }

        return events;
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    @Override
    public JSONObject buildPayload() {
        Cursor tokenCursor = null;
        Cursor eventCursor = null;
        Cursor debugCursor = null;
        try {
            tokenCursor = database.getTokens();
            eventCursor = database.getEvents();

            JSONObject payload = null;
            // Events are sent only together with tokens: if either table is empty, neither is
            // included, e.g. 0 tokens and 3 events gives no tokens or events key.
            if (tokenCursor.getCount() > 0 && eventCursor.getCount() > 0) {
                payload = new JSONObject();
                payload.put("tokens", readTokens(tokenCursor));
                payload.put("events", readEvents(eventCursor));
            }

            // Debug rows are attached only in debug mode and can form a payload on their own when
            // there are no events.
            if (SdkConfig.isDebugEnabled(appContext)) {
                debugCursor = database.getDebugEvents();
                if (debugCursor.getCount() > 0) {
                    if (payload == null) {
                        payload = new JSONObject();
                    }
                    payload.put("debug", readDebugEvents(debugCursor));
                }
            }

            // Null means there is nothing to send; EventFlusher treats it as a finished flush, not
            // a failure.
            return payload;
        } catch (JSONException e) {
            // One malformed data column turns the whole payload into null, so that flush ends
            // without a retry and the rows stay stored.
            return null;
        } finally {
            // Every cursor opened so far is closed on each exit path, including the JSON failure.
            if (tokenCursor != null) {
                tokenCursor.close();
            }
            if (eventCursor != null) {
                eventCursor.close();
            }
            if (debugCursor != null) {
                debugCursor.close();
            }
        }
    }

    @Override
    public void sendGet(String url) {
        new UrlRequestTask().execute(url);
    }

    @Override
    public void sendWithParams(String url, Map<String, String> params) {
        new UrlRequestTask(params).execute(url);
    }

    @Override
    public void sendWithHeaders(String url,
                                Map<String, String> params,
                                Map<String, String> headers) {
        new UrlRequestTask(params, headers).execute(url);
    }

    @Override
    public boolean handleResponses(JSONArray responses) {
        boolean isDebugMode = SdkConfig.isDebugEnabled(appContext);
        boolean hasCorrectResponses = true;

        // Returns false when any entry has a code from 1000 to 1999, which makes EventFlusher
        // retry; rows with a removal code are deleted regardless, e.g. codes [1, 1500] delete the
        // first row and still return false. Entries that are not objects or lack id or code are
        // skipped.
        for (int i = 0; i < responses.length(); i++) {
            try {
                JSONObject response = responses.getJSONObject(i);
                String rowId = response.getString("id");
                int responseCode = response.getInt("code");
                // Code 1 and codes 2000-2999 remove the row, codes 1000-1999 mark the flush as failed; others are ignored.
                if (responseCode == 1 || (responseCode >= 2000 && responseCode < 3000)) {
                    updateStorage(response, rowId, isDebugMode);
                } else if (responseCode >= 1000 && responseCode < 2000) {
                    hasCorrectResponses = false;
                }
            } catch (JSONException ignored) {
            }
        }

        return hasCorrectResponses;
    }

    @Override
    public void onFlushed() {
        // Called after a flush completes with no other send queued, to trim both tables.
        database.pruneEvents();
        database.pruneTokens();
    }

    private void updateStorage(JSONObject response,
                               String id, boolean isDebugMode) {
        // dbtype is honoured only in debug mode; otherwise, or when dbtype is missing, the id is
        // deleted from the events table.
        int dbType = isDebugMode ? response.optInt("dbtype", 0) : 0;
        if (dbType == 0) {
            database.deleteEvent(id);
        } else {
            database.deleteDebugEvent(id);
        }
    }

    public void logError(String errorMessage) {
        Log.e(TAG, "AdEventManager error: " + errorMessage);
    }

    private void dispatch(final PendingRequest request) {
        // The flush is requested only from onSuccess, after the row is stored, so the upload it
        // schedules can include that row.
        database.insertEvent(request, new DatabaseCallback<String>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                super.onError(errorCode, errorMessage);
                // Insert failures of ImmediateRequest are not logged here; other request types log
                // the database message.
                if (!(request instanceof ImmediateRequest)) {
                    logError(errorMessage);
                }
            }

            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                // shouldFlushSoon true calls flush(true), which always reschedules with the retry
                // delay; false calls flush(false), which does nothing while a flush is already
                // pending.
                eventFlusher.flush(request.shouldFlushSoon());
            }
        });
    }

    public void track(String eventId, TrackingListener listener) {
        dispatch(new PingRequest(eventId, sessionTime, sessionId, listener));
    }

    @Override
    public void trackEvent(String eventName, Map<String, String> extras) {
        // Null or empty names are dropped without storing anything; the same guard is used in the
        // named track methods below.
        if (TextUtils.isEmpty(eventName)) {
            return;
        }
        dispatch(new TrackEventRequest(appContext, eventName, sessionTime, sessionId, extras));
    }

    @Override
    public void trackClick(String eventData, Map<String, String> extras) {
        if (TextUtils.isEmpty(eventData)) {
            return;
        }
        dispatch(new ClickRequest(appContext, eventData, sessionTime, sessionId, extras));
    }

    @Override
    public void trackImpression(String eventData, Map<String, String> extras) {
        if (TextUtils.isEmpty(eventData)) {
            return;
        }
        dispatch(new ImpressionRequest(appContext, eventData, sessionTime, sessionId, extras));
    }

    @Override
    public void trackError(String eventId, Map<String, String> extras) {
        if (TextUtils.isEmpty(eventId)) {
            return;
        }
        dispatch(new ErrorRequest(eventId, sessionTime, sessionId, extras));
    }

    @Override
    public void trackView(String eventName, Map<String, String> extras) {
        if (TextUtils.isEmpty(eventName)) {
            return;
        }
        dispatch(new ViewRequest(appContext, eventName, sessionTime, sessionId, extras));
    }

    public void trackCustom(String eventName, Map<String, String> extras) {
        if (TextUtils.isEmpty(eventName)) {
            return;
        }
        dispatch(new CustomRequest(appContext, eventName, sessionTime, sessionId, extras));
    }

    public void trackLead(String eventName, Map<String, String> extras) {
        if (TextUtils.isEmpty(eventName)) {
            return;
        }
        dispatch(new LeadRequest(appContext, eventName, sessionTime, sessionId, extras));
    }

    /**
     * Like track, this path stores the request without an emptiness check on its name.
     */
    public void trackRequest(String eventName, Map<String, String> extras, String body, ResultCallback resultCallback) {
        dispatch(new PostbackRequest(appContext, eventName, sessionTime, sessionId, extras, body, resultCallback));
    }
}
