/*
 * Pushes cached network calls from the local table to their servers on a one-minute timer and
 * reports each outcome as SQL text. Each tick reads up to ten rows through DatabaseService and
 * picks those marked fail or untouched for over five minutes. It marks them in-progress, then
 * sends events together in one batched POST and every other call in its own POST. Replies decide
 * whether a row is deleted or marked fail, but those changes are not run here: they go as UPDATE
 * or DELETE queries to cacheDataSync.sendToPlugin for its registered listener to run. Keys already
 * sent for deletion are remembered so later passes skip them.
 */
package syncData;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sync data from sqlite to server
 */

class Sync implements Runnable {

    /**
     * Used only for reads; every write goes through callback as a query.
     */
    private DatabaseService dbs = null;
    private cacheDataSync callback = null;
    private Context context = null;
    /**
     * Set for the length of one sync pass and cleared when the pass ends or fails, so a tick that
     * finds it set does nothing.
     */
    public boolean SYNC_IN_PROGRESS = false;
    LinkedList<String> successMessageKeyList= new LinkedList<String>();

    public Sync(
            final cacheDataSync callback,
            final Context context
    ) {
        this.callback = callback;
        this.context = context;
        dbs = new DatabaseService(context);
    }

    @Override
    public void run() {

        // The Timer's own thread runs the task 10 ms after start and then every 60000 ms, so this
        // method returns at once and frees the pool thread. Scheduling is fixed-delay, so a long
        // pass pushes back the next tick. Exceptions are caught because an uncaught one would end
        // the Timer thread and stop all later ticks.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {

                try {

                    startSyncNetworkCache();

                } catch (final Exception e) {
                    Log.e(cacheDataSync.TAG, "*** Exception *** " + e.getMessage());
                }

            }
        }, 10, 60 * 1000);

    }

    private void startSyncNetworkCache() {
        Log.e(cacheDataSync.TAG," === startSyncNetworkCache === 1.0.19 '=== SYNC_IN_PROGRESS : " + SYNC_IN_PROGRESS);
        if(!SYNC_IN_PROGRESS) {
            try{

                printDataList();
                syncNetworkCache();

            }catch (final Exception e) {
                Log.e(cacheDataSync.TAG," === EXCEPTION === : " + e.getMessage());
                // Clearing the flag here means a pass that throws, for example a JSONException
                // from a row missing a field, does not block every later tick.
                SYNC_IN_PROGRESS = false;
                e.printStackTrace();
            }
        }
    }

    /**
     *
     * @throws JSONException
     */
    private void syncNetworkCache() throws JSONException {

        SYNC_IN_PROGRESS = true;
        final ArrayList<JSONObject> failList  = dbs.getFailNetworkCals();
        long lastUpdateTime;
        long nowTime;
        long timeGap;
        int sendPost = 0;
        final ArrayList<JSONObject> events = new ArrayList<>();
        final ArrayList<JSONObject> defaultCalls = new ArrayList<>();

        for (final JSONObject obj : failList) {

            // Rows whose key was already sent for deletion are skipped, since only the listener
            // changes the table and the row can still be read back.
            if (isInSuccessMessageKeyList(obj.getString("_key")))
                continue;

            lastUpdateTime = obj.getLong("last_update_time");
            nowTime = new Date().getTime();
            timeGap = nowTime - lastUpdateTime;

            Log.e(cacheDataSync.TAG, " === TIME GAP === " + timeGap +" ===");
            Log.e(cacheDataSync.TAG, " === STATUS === " + obj.getString("status") + " ===");

            // A row is retried when its status is fail or its last update is over 300000 ms old.
            // For example, a row marked in-progress 120000 ms ago is left alone this pass, while
            // one at 400000 ms is sent again even though it is still in-progress.
            if (
                    obj.getString("status").equalsIgnoreCase("fail") ||  timeGap > 5 * 60 * 1000
            ) {

                if (obj.getString("message_type").equalsIgnoreCase("event")) {
                    events.add(obj);
                } else {
                    defaultCalls.add(obj);
                }
                // Marking a row in-progress also stamps last_update_time with the current time.
                // Once the listener applies that update, the row stays out of later passes for
                // five minutes unless a reply marks it fail.
                updateNetworkCallStatus(obj, "in-progress");

            } else {
                continue;
            }

        }

        sendPost += sendFailDefaultCallList(defaultCalls);
        sendPost += sendFailEvents(events);
        Log.e(cacheDataSync.TAG, "successMessageKeyList : " + successMessageKeyList);
        // Any successful post starts another pass after 15 s on this same thread to drain more
        // rows. The chain stops when a pass has no success, which is also where the flag is
        // cleared; an interrupt ends it too.
        if(sendPost > 0) {
            try {
                Thread.sleep(15000);
                syncNetworkCache();
            } catch (final InterruptedException e) {
                SYNC_IN_PROGRESS = false;
                Log.e(cacheDataSync.TAG, " === EXCEPTION Thread sleep=== : " + e.getMessage());
            }
        } else {
            SYNC_IN_PROGRESS = false;
        }
    }

    private int sendFailDefaultCallList(final ArrayList<JSONObject> defaultCalls) throws JSONException {
        int returnCount = 0;

        if (defaultCalls.size() > 0) {
            for (final JSONObject obj : defaultCalls) {
                // Each call is posted on its own, and the count grows by one for each call the
                // server acknowledges.
                if(sendPost(obj.getString("url"), obj.getJSONObject("message"), obj.getString("message_type"), obj.getJSONObject("message_header"), null, obj)){
                    returnCount++;
                }
            }
        }

        return returnCount;
    }

    /**
     * All selected events go out in one POST, so this returns 0 or 1 however many events there
     * are.
     */
    private int sendFailEvents(final ArrayList<JSONObject> events) throws JSONException {
        int returnCount = 0;
        final Date timeNow = new Date();

        if (events.size() > 0) {
            final JSONArray valueList = new JSONArray();
            JSONObject finalObject = new JSONObject();
            JSONObject header = new JSONObject();
            String url = "";

            for (final JSONObject obj : events) {
                final JSONObject tempObject = new JSONObject();
                final JSONObject message = obj.getJSONObject("message");
                final JSONObject w1Value = message.getJSONObject("w1");
                final JSONObject cValue = w1Value.getJSONObject("cc");
                // The nested w1.cc object of each stored message is edited in place so it carries
                // the send time under o.
                cValue.put("o", timeNow.getTime());
                w1Value.put("cc", cValue);
                message.put("w1", w1Value);
                tempObject.put("value", message);
                tempObject.put("key", String.valueOf(getRandom()));
                // url and header are overwritten on each loop, so the batch uses those of the last
                // event in the list.
                url = obj.getString("url");
                header = obj.getJSONObject("message_header");
                valueList.put(tempObject);
            }

            finalObject.put("records", valueList);

            Log.e(cacheDataSync.TAG, " === startSyncNetworkCache sendPost === msg ===" + finalObject);

            if(sendPost(url, finalObject,"event", header, events, null)) {
                returnCount++;
            }
        }

        return returnCount;

    }

    private int getRandom() {
        final Random rand = new Random();
        // Yields 1 to 4 inclusive, used as the per-record key in the event batch.
        return rand.nextInt(4)+1;
    }

    private void printDataList() {

        dbs.printAllData();

    }

    /**
     * Returns true only when processResponse accepts the reply. An IOException, including a failed
     * connection or an error status on reading, counts as a null reply, so the rows are marked
     * fail. A malformed URL returns false without changing any row status, and a reply that is not
     * valid JSON throws JSONException to the caller.
     */
    private boolean sendPost(
            final String baseUrl,
            final JSONObject obj,
            final String message_type,
            final JSONObject message_header,
            final ArrayList<JSONObject> events,
            final JSONObject defaultObj) throws JSONException {

        try {

            // connection
            final URL url = new URL(baseUrl);
            final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");

            // Add headers
            Iterator<String> iterator = message_header.keys();
            String key = null;
            String value = null;

            // Every key of message_header becomes a request header with its string value.
            while (iterator.hasNext()) {
                key = iterator.next();
                value = message_header.getString(key);
                urlConnection.setRequestProperty(key, value);
            }

            urlConnection.setDoOutput(true);

            final DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.write(obj.toString().getBytes("UTF-8"));
            wr.flush();
            wr.close();

            final InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            final String jsonResponse = readStream(in);

            final JSONObject jsonObject = new JSONObject(jsonResponse);
            return processResponse(jsonObject, obj, message_type, events, defaultObj);

        } catch (final MalformedURLException e) {
            Log.e(cacheDataSync.TAG," === jsonResponse === 1 ===" + e);
            e.printStackTrace();
        } catch (final IOException e) {
            Log.e(cacheDataSync.TAG," === jsonResponse === 2 ===" + e);
            e.printStackTrace();

            return processResponse(null, obj, message_type, events, defaultObj);
        }

        return false;
    }

    private String readStream(final InputStream is) {
        try {
            final ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // Reads byte by byte until end of stream and decodes with the platform default
            // charset. A read error gives an empty string, which then fails JSON parsing in
            // sendPost.
            int i = is.read();
            while (i != -1) {
                bo.write(i);
                i = is.read();
            }
            return bo.toString();
        } catch (final IOException e) {
            return "";
        }
    }

    private boolean processResponse(
            final JSONObject jr,
            final JSONObject obj,
            final String message_type,
            final ArrayList<JSONObject> events,
            final JSONObject defaultObj) throws JSONException {

        // Chooses the handler by message_type: event uses the batch list, and any other type uses
        // the single stored row.
        if(message_type.equalsIgnoreCase("event"))
            return processEventResponse(jr, obj, events);
        else
            return processDefaultResponse(jr, obj, defaultObj);
    }

    /**
     * Check the first offset's error and remove the sent events from db on success.
     * @param jr
     * @param obj
     * @param events
     * @return boolean
     * @throws JSONException
     */
    private boolean processEventResponse(
            final JSONObject jr,
            final JSONObject obj,
            final ArrayList<JSONObject> events
    ) throws JSONException {

        if (jr == null || jr.get("offsets") == null) {

            Log.e(cacheDataSync.TAG," === processEventResponse : offset = null ===" + obj);
            Log.e(cacheDataSync.TAG," === processEventResponse : ERR ===");
            updateEventListStatus(events, "fail");
            return false;
        }

        final JSONArray resArray = jr.getJSONArray("offsets");
        final JSONObject errObj = resArray.getJSONObject(0);
        // Only the first offset is checked, and the whole batch follows it: every event is deleted
        // when its error field reads as the text null, and otherwise every event is marked fail.
        if(errObj != null && errObj.getString("error").equalsIgnoreCase("null")){
            Log.e(cacheDataSync.TAG," === processEventResponse : success ===");
            updateEventListStatus(events, "remove");
            return true;
        }
        else {
            Log.e(cacheDataSync.TAG," === processEventResponse : ERR ===");
            updateEventListStatus(events, "fail");
            return false;
        }
    }

    /**
     * Check the acknowledgement and remove the successful request from db.
     * @param jr
     * @param obj
     * @param defaultObj
     * @return boolean
     * @throws JSONException
     */
    private boolean processDefaultResponse(
            final JSONObject jr,
            final JSONObject obj,
            final JSONObject defaultObj
    ) throws JSONException {

        Log.e(cacheDataSync.TAG," === processDefaultResponse : response ===" + jr);
        if(jr == null || jr.getString("msg_id") == null){
            updateNetworkCallStatus(defaultObj, "fail");
            return false;
        }

        // On success the row named by the reply's msg_id is deleted; any other acknowledgement
        // marks the sent row fail.
        if (jr.getString("acknowledgement").equalsIgnoreCase("success")) {
            removeNetworkRecord(jr.getString("msg_id"));
            return true;
        } else {
            updateNetworkCallStatus(defaultObj, "fail");
            return false;
        }

    }

    /**
     *
     * @param value
     * @param status
     * @throws JSONException
     */
    private void updateEventListStatus(
            final ArrayList<JSONObject> value,
            final String status
    ) throws JSONException {

        for (final JSONObject j : value) {
            if (status.equalsIgnoreCase("remove")) {

                Log.e(cacheDataSync.TAG," === updateEventListStatus : remove ===value : " + j);

                // Deletion matches the stored JSON's id field against the key column.
                removeNetworkRecord(j.getString("id"));
            } else {
                updateNetworkCallStatus(j, status);
            }
        }

    }

    /*
     * Remove record from table
     */

    public void removeNetworkRecord(final String key) {

        try {

            // The key is recorded before the query is sent, so the next pass skips it even if the
            // listener has not yet run the delete or sending fails.
            addToSuccessMessageKeyList(key);

            Log.e(cacheDataSync.TAG, "removeNetworkRecords key : " + key);
            // Quotes are doubled so the value stays inside the SQL literal
            final String requestQuery = "DELETE FROM network_cache WHERE key = '" +
                    key.replace("'", "''") +
                    "'";
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("query", requestQuery);

            // cacheDataSync.sendToPlugin hands the query to the JavaScript listener; no SQL runs
            // here.
            callback.sendToPlugin(jsonObject);

        } catch (final Exception e) {
            Log.e(cacheDataSync.TAG, "EXCEPTION : removeNetworkRecords -" + e.getLocalizedMessage());
        }

    }

    /**
     * Update table
     *
     * @param networkCall
     */

    public void updateNetworkCallStatus(
            final JSONObject networkCall,
            final String status) {

        try{

            // The stored JSON's id field serves as the row key in the WHERE clause.
            final String key = networkCall.getString("id");

            Log.e(cacheDataSync.TAG, "updateNetworkCallStatus key : " +
                    key + " status : " + status + " value : " + networkCall);

            // networkCall is changed in place, so the caller's object also carries the new status
            // and time. The whole object, including the _key field added on read, becomes the new
            // value text.
            networkCall.put("status", status);
            networkCall.put("last_update_time", new Date().getTime());

            // Quotes are doubled so the values stay inside the SQL literals
            final String requestQuery = "UPDATE network_cache SET value = '" +
                    networkCall.toString().replace("'", "''") +
                    "' WHERE key = '" +
                    key.replace("'", "''") +
                    "'";
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("query", requestQuery);

            callback.sendToPlugin(jsonObject);

        } catch (final Exception e) {
            Log.e(cacheDataSync.TAG, "updateNetworkCallStatus Exception : " + e.getMessage());
        }

    }

    private void addToSuccessMessageKeyList(String key){
        // Dropping the oldest key when the size exceeds 200 keeps at most 201 keys: at 201 one is
        // removed, then the new one is added.
        if(successMessageKeyList.size() > 200)
            successMessageKeyList.removeFirst();

        successMessageKeyList.addLast(key);
    }

    private boolean isInSuccessMessageKeyList(String key){
        // A linear search over at most 201 entries.
        if(successMessageKeyList.contains(key))
            return true;
        return false;
    }

}
