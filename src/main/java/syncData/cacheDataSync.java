/*
 * Exposes the sync as a Cordova plugin: JavaScript registers a listener, starts the sync, and then
 * receives the SQL queries that Sync wants run. start_sync hands a new Sync to the Cordova thread
 * pool, and Sync calls sendToPlugin to push each UPDATE or DELETE to the stored listener callback.
 * Queries sent before a listener is registered are only logged.
 */
package syncData;

import android.content.Context;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class cacheDataSync extends CordovaPlugin {

    public static final String TAG = "cacheDataSync";
    private CallbackContext sqliteCallback;

    @Override
    public boolean execute(final String action,
                           final JSONArray args,
                           final CallbackContext callbackContext) throws JSONException {
        // Unknown actions still return true without answering the callback, and sqlite_listener
        // only stores its callback without answering.
        if (action.equals("coolMethod")) {
            final String message = args.getString(0);
            this.coolMethod(message, callbackContext);
            return true;
        } else if (action.equals("start_sync")) {
            this.start(callbackContext);
        } else if (action.equals("sqlite_listener")) {
            this.registerSqliteListener(callbackContext);
        }
        return true;
    }

    private void coolMethod(final String message, final CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }


    private void registerSqliteListener(final CallbackContext callbackContext) {
        Log.e(TAG, " === registerSqliteListener ===  : " + callbackContext);
        this.sqliteCallback = callbackContext;
    }

    public void sendToPlugin(final JSONObject jsonObject) {
        try {
            Log.e(TAG, jsonObject.toString() + " *** cacheDataSync.deleteListener.isFinished ***  - " + this.sqliteCallback.isFinished());
            final PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObject);
            // Keeping the callback lets the same listener context receive every later query
            // instead of only the first.
            result.setKeepCallback(true);
            this.sqliteCallback.sendPluginResult(result);
        } catch (final Exception e) {
            Log.e(TAG, "EXCEPTION : sendToPlugin " + e.getLocalizedMessage());
        }
    }

    private void start(final CallbackContext callbackContext) {
        Log.e(TAG, "start method" );
        final Context context = this.cordova.getActivity().getApplicationContext();
        // Each start_sync call creates another Sync with its own timer. Success is reported once
        // the task is queued, not after any sync has run.
        this.cordova.getThreadPool().execute(new Sync(this, context));
        callbackContext.success("start success " );

    }

}
