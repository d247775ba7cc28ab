/*
 * Drives the cacheDataSync plugin end to end. Each test seeds network_cache through CordovaHost,
 * calls an action, and waits for the SQL the plugin sends back through sqlite_listener. It then
 * checks that SQL, what StandInServer received and the rows left. setUp registers the listener
 * before any test calls start_sync, because only queries that reach it are run and counted.
 */
package syncData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CacheDataSyncTest {

    private CordovaHost host;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        host = new CordovaHost();
        server = new StandInServer(0);
        host.listen();
    }

    @After
    public void tearDown() {
        // Stopping the server releases its port between tests.
        server.stop();
    }

    /**
     * The id becomes the row key. Every row, default or event, posts to /topics/events on the
     * given port. w1.cc starts empty so the sync pass can be seen stamping it with a positive o.
     */
    private JSONObject row(final String id, final String type, final String status, final long time, final int port)
            throws Exception {
        return new JSONObject().put("id", id).put("url", "http://localhost:" + port + "/topics/events")
                .put("message_type", type).put("status", status).put("last_update_time", time)
                .put("message_header", new JSONObject().put("Content-Type", "application/json"))
                .put("message", new JSONObject().put("msg_id", id).put("w1", new JSONObject().put("cc", new JSONObject())));
    }

    /**
     * The first answer must be exactly "start success " with its trailing space. After up to ten
     * seconds of waiting, exactly the given number of queries must have run.
     */
    private void startSync(final int queries, final JSONObject... rows) throws Exception {
        for (final JSONObject row : rows) {
            host.insert(row);
        }
        assertEquals("start success ", host.exec("start_sync").get(0).getStrMessage());
        host.awaitQueries(queries);
        assertEquals(queries, host.queries.size());
    }

    /**
     * key is matched as it is written in SQL, so quotes must come doubled: old''one for the row
     * old'one.
     */
    private void assertUpdate(final String query, final String status, final String key) {
        assertTrue(query, query.startsWith("UPDATE network_cache SET value = '{")
                && query.contains("\"status\":\"" + status + "\"") && query.endsWith("}' WHERE key = '" + key + "'"));
    }

    @Test
    public void coolMethodAnswersTheTextOrAnError() throws Exception {
        // getStatus returns an int, so statuses are compared by ordinal.
        final PluginResult answer = host.exec("coolMethod", "hello").get(0);
        assertEquals(PluginResult.Status.OK.ordinal(), answer.getStatus());
        assertEquals("hello", answer.getStrMessage());
        final PluginResult error = host.exec("coolMethod", "").get(0);
        assertEquals(PluginResult.Status.ERROR.ordinal(), error.getStatus());
        assertEquals("Expected one non-empty string argument.", error.getStrMessage());
    }

    @Test
    public void startSyncResendsDefaultCallsAndEvents() throws Exception {
        final JSONObject event = row("event-1", "event", "fail", 0, server.getPort());
        // The non-ASCII name is checked again after the post, to confirm it arrives unchanged.
        event.getJSONObject("message").put("name", "Zo\u00eb");
        startSync(4, row("call-1", "default", "fail", 0, server.getPort()), event);
        assertUpdate(host.queries.get(0), "in-progress", "call-1");
        assertUpdate(host.queries.get(1), "in-progress", "event-1");
        assertEquals("DELETE FROM network_cache WHERE key = 'call-1'", host.queries.get(2));
        assertEquals("DELETE FROM network_cache WHERE key = 'event-1'", host.queries.get(3));
        // Only the event is expected under the events topic. The default call carries msg_id and
        // gets an acknowledgement instead of being filed.
        final JSONObject record = server.getTopic("events").getJSONObject(0);
        assertTrue(record.getJSONObject("value").getJSONObject("w1").getJSONObject("cc").getLong("o") > 0);
        assertEquals("Zo\u00eb", record.getJSONObject("value").getString("name"));
        assertTrue(host.rows().isEmpty());
    }

    @Test
    public void refusedOrUnreachableCallsAreMarkedFail() throws Exception {
        final JSONObject refused = row("call-1", "default", "fail", 0, server.getPort());
        // Without msg_id the server answers 400. closed was bound and then stopped, so its port
        // refuses connections.
        refused.getJSONObject("message").remove("msg_id");
        final StandInServer closed = new StandInServer(0);
        closed.stop();
        startSync(4, refused, row("event-1", "event", "fail", 0, closed.getPort()));
        // Only the last two queries are checked. Both rows end as fail and stay in the table.
        assertUpdate(host.queries.get(2), "fail", "call-1");
        assertUpdate(host.queries.get(3), "fail", "event-1");
        assertEquals(2, host.rows().size());
    }

    @Test
    public void onlyFailedOrStaleRowsAreResentAndQuotesAreDoubled() throws Exception {
        final long now = new Date().getTime();
        // fresh was updated just now and is skipped. old'one has been in-progress for six minutes
        // and is resent, giving one UPDATE and one DELETE.
        startSync(2, row("fresh", "default", "in-progress", now, server.getPort()),
                row("old'one", "default", "in-progress", now - 6 * 60 * 1000, server.getPort()));
        assertUpdate(host.queries.get(0), "in-progress", "old''one");
        assertEquals("DELETE FROM network_cache WHERE key = 'old''one'", host.queries.get(1));
        assertEquals(1, host.rows().size());
        assertTrue(host.rows().get(0).startsWith("fresh = "));
    }

    @Test
    public void getFailNetworkCalsReadsTenJsonRowsInKeyOrder() throws Exception {
        for (int i = 11; i > 0; i--) {
            host.insert(new JSONObject().put("id", String.format("k%02d", i)));
        }
        host.db.execSQL("INSERT INTO network_cache (key, value) VALUES ('k00', 'not json')");
        final List<String> keys = new ArrayList<>();
        for (final JSONObject value : new DatabaseService(host.activity).getFailNetworkCals()) {
            keys.add(value.getString("_key"));
        }
        // The first ten rows by key are k00 to k09. k00 is not JSON and is dropped, leaving nine,
        // and k10 and k11 lie past the limit. Each returned object carries its row key as _key.
        assertEquals(Arrays.asList("k01", "k02", "k03", "k04", "k05", "k06", "k07", "k08", "k09"), keys);
    }
}
