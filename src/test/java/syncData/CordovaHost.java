/*
 * Reads plugin.xml into Cordova's ConfigXmlParser and initialises a real CordovaWebViewImpl with
 * those plugin entries, so Cordova's own PluginManager creates the plugin. exec and listen both
 * hand the plugin a Callback that keeps results in memory. Tests seed and inspect network_cache
 * through db, and the listener runs the plugin's queries on that same db.
 */
package syncData;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.xmlpull.v1.XmlPullParser;

/**
 * Plays the Cordova app: the real Cordova host classes load the plugin named in plugin.xml,
 * and the app's side calls its actions and runs the queries that it sends on the app's database.
 */
class CordovaHost {

    final Activity activity;
    final CordovaWebViewImpl webView;
    final CordovaPlugin plugin;
    final SQLiteDatabase db;
    /**
     * It is synchronized because awaitQueries reads it on the test thread while queries may arrive
     * from the plugin's threads. A query is added only after it ran without error.
     */
    final List<String> queries = Collections.synchronizedList(new ArrayList<>());

    CordovaHost() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ConfigXmlParser config = new ConfigXmlParser();
        final XmlPullParser xml = Xml.newPullParser();
        // The path is relative, so the process must run from the folder that holds plugin.xml.
        xml.setInput(new FileReader("plugin.xml"));
        config.parse(xml);
        webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, config.getPreferences()));
        webView.init(new CordovaInterfaceImpl(activity), config.getPluginEntries(), config.getPreferences());
        // The name must match the plugin entry in plugin.xml.
        plugin = webView.getPluginManager().getPlugin("cacheDataSync");
        db = new DatabaseService(activity).getWritableDatabase();
    }

    /** cordova.exec(success, error, "cacheDataSync", action, args): the results that reach the callback. */
    List<PluginResult> exec(final String action, final Object... args) throws Exception {
        final Callback callback = new Callback();
        // Results are collected, not awaited. Callers take get(0) at once, so they rely on the
        // action answering before execute returns.
        plugin.execute(action, new JSONArray(args), callback);
        return callback.results;
    }

    /** The app's sqlite_listener callback: runs each query that it gets. */
    void listen() throws Exception {
        plugin.execute("sqlite_listener", new JSONArray(), new Callback() {
            @Override
            public void sendPluginResult(final PluginResult result) {
                try {
                    // The message is expected to be a JSON object whose query field holds the SQL.
                    final String query = new JSONObject(result.getMessage()).getString("query");
                    System.out.println("query: " + query);
                    // The query runs before it is recorded, so any query that awaitQueries counts
                    // has already changed the table.
                    db.execSQL(query);
                    queries.add(query);
                } catch (final Exception e) {
                    // sendPluginResult cannot throw checked exceptions, so a bad message or
                    // failing SQL is rethrown unchecked to the code that sent the result.
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Stores the whole JSON text under its id. A missing id throws JSONException, and
     * insertOrThrow throws rather than returning -1.
     */
    void insert(final JSONObject value) throws Exception {
        final ContentValues row = new ContentValues();
        row.put("key", value.getString("id"));
        row.put("value", value.toString());
        db.insertOrThrow("network_cache", null, row);
    }

    List<String> rows() {
        final List<String> rows = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT key, value FROM network_cache ORDER BY key", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + " = " + cursor.getString(1));
            }
        }
        return rows;
    }

    /** Waits up to ten seconds for the sync pass to send that many queries. */
    void awaitQueries(final int count) throws InterruptedException {
        // Waits at most 100 times 100 ms and returns quietly on timeout, so the caller must check
        // the count itself.
        for (int i = 0; i < 100 && queries.size() < count; i++) {
            Thread.sleep(100);
        }
    }

    private class Callback extends CallbackContext {
        final List<PluginResult> results = Collections.synchronizedList(new ArrayList<>());

        Callback() {
            // Needs webView, so a Callback can only be built once the constructor has set it.
            super("cacheDataSync", webView);
        }

        @Override
        public void sendPluginResult(final PluginResult result) {
            results.add(result);
        }
    }
}
