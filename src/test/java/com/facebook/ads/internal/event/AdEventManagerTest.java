/*
 * Exercises AdEventManager end to end under Robolectric: events are tracked into the real
 * EventDatabase, inspected through buildPayload and flushed by tasks on the main looper, which the
 * helpers advance in virtual time. Flush tests serve the port of the events URL with either a
 * Python script process or an in-process HttpServer. They switch connectivity through the shadowed
 * ConnectivityManager. Waits mix looper idling with real sleeps so that background work can
 * finish.
 */
package com.facebook.ads.internal.event;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Looper;
import android.os.SystemClock;

import com.facebook.ads.internal.SdkConfig;
import com.facebook.ads.internal.database.EventDatabase;
import com.facebook.ads.internal.server.ServerUrls;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AdEventManagerTest {

    /**
     * A single extras entry, which appears as {"k":"v"} in stored data.
     */
    private static final Map<String, String> EXTRAS = Map.of("k", "v");
    /**
     * The events URL property must be set for the test JVM and must include an explicit port,
     * which the servers below bind.
     */
    private static final int PORT = URI.create(System.getProperty(ServerUrls.EVENTS_URL_PROPERTY)).getPort();
    private Application app;
    private AdEventManager manager;

    /** Each test starts with no manager, as a new process does. */
    @Before
    public void startManager() throws Exception {
        // The private static field is cleared by reflection so that getInstance builds a new
        // manager; being static, it would otherwise carry over between tests.
        Field instance = AdEventManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        manager = AdEventManager.getInstance(app);
    }

    // Start and storage

    @Test
    public void getInstanceGivesOneManagerWithOneSession() throws Exception {
        // A different Context object still yields the same manager.
        assertSame(manager, AdEventManager.getInstance(new ContextWrapper(app)));
        manager.trackClick("a", null);
        manager.trackView("b", null);
        JSONArray events = manager.buildPayload().getJSONArray("events");
        assertEquals(events.getJSONObject(0).get("session_id"), events.getJSONObject(1).get("session_id"));
    }

    @Test
    public void everyTrackingCallStoresItsEvent() throws Exception {
        List<Boolean> stored = new ArrayList<>();
        // The ping's listener and the postback's callback both add to stored, so it collects
        // exactly two outcomes.
        manager.track("t", stored::add);
        manager.trackEvent("t", EXTRAS);
        manager.trackClick("c", EXTRAS);
        manager.trackImpression("i", EXTRAS);
        manager.trackError("e", EXTRAS);
        manager.trackView("v", EXTRAS);
        manager.trackCustom("cu", EXTRAS);
        manager.trackLead("l", EXTRAS);
        manager.trackRequest("p", EXTRAS, "body", stored::add);

        JSONObject payload = manager.buildPayload();
        JSONArray events = payload.getJSONArray("events");
        String types = "";
        for (int i = 0; i < events.length(); i++) {
            types += events.getJSONObject(i).get("type") + " ";
        }
        // Payload events keep insertion order, and each request class maps to its own type string.
        assertEquals("ping event click impression error view custom lead postback ", types);
        // The ping has no extras, so its data is the empty object.
        assertEquals("{}", events.getJSONObject(0).get("data").toString());
        // Postback data holds the extras followed by the body field.
        assertEquals("{\"k\":\"v\",\"body\":\"body\"}", events.getJSONObject(8).get("data").toString());
        // The ping and the event both use token "t" and share one row, so nine events need eight
        // tokens.
        assertEquals(events.getJSONObject(0).get("token_id"), events.getJSONObject(1).get("token_id"));
        assertEquals(8, payload.getJSONObject("tokens").length());
        assertEquals(List.of(true, true), stored);
    }

    @Test
    public void emptyNamesAreDroppedAndFailedInsertsReported() throws Exception {
        List<Boolean> stored = new ArrayList<>();
        manager.trackEvent("", EXTRAS);
        manager.trackClick(null, EXTRAS);
        manager.trackImpression("", EXTRAS);
        manager.trackError("", EXTRAS);
        manager.trackView("", EXTRAS);
        manager.trackCustom("", EXTRAS);
        manager.trackLead("", EXTRAS);
        // Empty or null names of the plain types store nothing. A ping and a postback with null
        // names report false to their callbacks.
        manager.track(null, stored::add);
        manager.trackRequest(null, EXTRAS, "body", stored::add);
        assertNull(manager.buildPayload());
        assertEquals(List.of(false, false), stored);

        // A postback with an empty name and a null body and callback is still stored.
        manager.trackRequest("", EXTRAS, null, null);
        assertEquals(1, manager.buildPayload().getJSONArray("events").length());
    }

    @Test
    public void immediateRequestsFlushSoon() {
        manager.trackClick("c", null);
        // A click alone puts the flush 60000 ms ahead, the default offline delay.
        assertEquals(SystemClock.uptimeMillis() + 60000, nextTaskAt());
        manager.track("p", null);
        // A ping then brings the next task to 1000 ms ahead, the default retry delay.
        assertEquals(SystemClock.uptimeMillis() + 1000, nextTaskAt());
    }

    @Test
    public void onFlushedPrunesOldEventsAndUnusedTokens() throws Exception {
        manager.trackClick("old", null);
        ContentValues old = new ContentValues();
        // The first click's row is aged by 8 days, past the 7-day retention; the update has no
        // where clause, but that row is the only one at this point.
        old.put("time", System.currentTimeMillis() / 1000.0 - 8 * 24 * 60 * 60);
        new EventDatabase(app).getWritableDatabase().update("events", old, null, null);
        manager.trackClick("new", null);

        // Pruning drops the aged row, after which token "old", id 1, has no event left and is
        // removed too.
        manager.onFlushed();
        JSONObject payload = manager.buildPayload();
        assertEquals(1, payload.getJSONArray("events").length());
        // The tokens map is keyed by row id, so "new" keeps id 2.
        assertEquals("{\"2\":\"new\"}", payload.get("tokens").toString());
    }

    // Flush

    @Test
    public void trackedEventsReachTheEventsServiceAndLeaveTheStore() throws Exception {
        // Starts the Python service script on the events port; python3 and the script path must
        // resolve from the working directory.
        Process service = new ProcessBuilder("python3", "stubs/events_service.py", "" + PORT).start();
        try {
            BufferedReader output = new BufferedReader(new InputStreamReader(service.getInputStream()));
            // Blocks until the script writes its first line, before any event is tracked.
            output.readLine();
            setConnected(true);
            manager.trackClick("ad-1", null);
            manager.trackImpression("ad-1", null);
            // Advances the looper a minute at a time until buildPayload finds nothing left.
            await(true, () -> manager.buildPayload() == null);
            // The script's next output line must mention the token that was sent.
            assertTrue(output.readLine().contains("ad-1"));
        } finally {
            service.destroy();
        }
    }

    @Test
    public void failedSendsKeepTheRowsAndAreRetriedWithBackoff() throws Exception {
        // Each answer is a status, then a body, served in the order of sends. A 500, an empty 200,
        // a non-array 200 and an ack with code 1500 all leave the row; the ack with code 2000
        // removes it.
        String[] answers = {"500 []", "200 ", "200 {}", "200 [{\"id\":1,\"code\":1500}]", "200 [{\"id\":1,\"code\":2000}]"};
        List<Long> sentAt = new Vector<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            // The answer is picked by how many sends came before this one.
            String[] answer = answers[sentAt.size()].split(" ", 2);
            sentAt.add(System.currentTimeMillis());
            // -1 tells HttpServer there is no body; otherwise the length is declared before
            // writing.
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), answer[1].isEmpty() ? -1 : answer[1].length());
            exchange.getResponseBody().write(answer[1].getBytes());
            exchange.close();
        });
        server.start();
        try {
            setConnected(true);
            manager.trackClick("ad-1", null);
            for (int sends = 1; sends <= 4; sends++) {
                int expected = sends;
                await(true, () -> sentAt.size() >= expected);
                // After each of the first four sends, the event is still stored.
                assertEquals(1, manager.buildPayload().getJSONArray("events").length());
            }
            // The fifth answer acknowledges the event and empties the store.
            await(true, () -> manager.buildPayload() == null);
            // 2 s before the second send, 4 s before the third; then the counters reset.
            assertTrue(sentAt.get(1) - sentAt.get(0) >= 2000);
            assertTrue(sentAt.get(2) - sentAt.get(1) >= 4000);
            assertTrue(sentAt.get(3) - sentAt.get(2) < 2000);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void offlineNothingIsSentAndTheFlushWaits() throws Exception {
        // Offline from the start, so the first flush finds no connection.
        setConnected(false);
        manager.trackClick("ad-1", null);
        // Runs the first flush, scheduled 60000 ms after the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // Idles without moving the clock until a task is scheduled in the future, meaning the
        // flush has rescheduled itself.
        await(false, () -> nextTaskAt() > SystemClock.uptimeMillis());
        // After the offline delay: a failed send would be retried after 1 s.
        assertEquals(SystemClock.uptimeMillis() + 60000, nextTaskAt());
        // Nothing was sent, so the event is still stored.
        assertEquals(1, manager.buildPayload().getJSONArray("events").length());
    }

    @Test
    public void debugEventsAreSentAndDeletedOnlyInDebugMode() throws Exception {
        ContentValues row = new ContentValues();
        row.put("type", "debug");
        // A bare debug row, which gets id 1, written straight into the table.
        new EventDatabase(app).getWritableDatabase().insert("debug_events", null, row);
        // Acknowledges row 1 with dbtype 1; in debug mode this deletes the debug row, as the last
        // assertion shows.
        JSONArray ack = new JSONArray("[{\"id\":1,\"code\":1,\"dbtype\":1}]");
        // With debug off, debug rows are left out, and as no events exist, the payload is null.
        assertNull(manager.buildPayload());
        // With debug off, this ack leaves the row, which the next payload still holds.
        manager.handleResponses(ack);

        // commit writes synchronously, so SdkConfig's next read sees debug on.
        app.getSharedPreferences(SdkConfig.PREFS_NAME, 0).edit().putBoolean("debug_enabled", true).commit();
        assertEquals(1, manager.buildPayload().getJSONArray("debug").length());
        manager.handleResponses(ack);
        assertNull(manager.buildPayload());
    }

    // URL requests

    @Test
    public void urlRequestsReachTheServer() throws Exception {
        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port. Each request is recorded as method, path, body
        // and the values of its X-Ad header.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes()) + " " + exchange.getRequestHeaders().get("X-Ad"));
            // 204 with -1 means no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            manager.sendGet(url + "/get");
            // poll returns null after 9 s, so a lost request fails the assertion instead of
            // hanging; a GET has an empty body, and the absent header prints as null.
            assertEquals("GET /get  null", received.poll(9, SECONDS));
            manager.sendWithParams(url + "/params", Map.of("a", "1 2"));
            // The space is form-encoded as "+".
            assertEquals("POST /params a=1+2 null", received.poll(9, SECONDS));
            manager.sendWithHeaders(url + "/headers", Map.of("b", "3"), Map.of("X-Ad", "yes"));
            // The header values arrive as a list, which prints in brackets.
            assertEquals("POST /headers b=3 [yes]", received.poll(9, SECONDS));
        } finally {
            server.stop(0);
        }
    }

    private void setConnected(boolean on) {
        // Installs a Wi-Fi NetworkInfo as the active network, either connected or disconnected.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                on ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                on ? State.CONNECTED : State.DISCONNECTED));
    }

    private static long nextTaskAt() {
        // The uptime in ms of the next task queued on the main looper, comparable with
        // SystemClock.uptimeMillis.
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
    }

    /** Runs the main looper, a minute a step if it advances, until the condition holds. */
    private static void await(boolean advance, BooleanSupplier condition) throws InterruptedException {
        // 20 s of real time, not looper time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idleFor with zero runs only the tasks already due, without moving the clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(advance ? 1 : 0));
            // The sleep gives background threads time to finish their sends and inserts.
            Thread.sleep(50);
        }
    }
}
