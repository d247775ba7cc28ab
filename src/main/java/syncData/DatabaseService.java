/*
 * Opens the local SQLite database of cached network calls and reads its network_cache table, where
 * each row pairs a key with a JSON text value. onCreate builds the table when the database is
 * first created. printAllData dumps every row to the log, and getFailNetworkCals turns up to ten
 * rows into JSON objects for the sync loop. Each read opens the database and closes its cursor and
 * the database before returning, so no handle stays open between calls.
 */
package syncData;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads network call information from the network_cache table.
 */

public class DatabaseService extends SQLiteOpenHelper {

    private static final String DB_NAME = "_network_cache_storage";
    private static final String TABLE_NAME = "network_cache";
    private static final String COL1 = "id";
    private static final String COL2 = "key";
    private static final String COL3 = "value";
    private static final String TAG = "cacheDataSync";

    public DatabaseService(final Context context) {
        // Uses schema version 1 and the default cursor factory; onCreate runs only when the
        // database file does not exist yet.
        super(context, DB_NAME, null, 1);
        Log.e(TAG, "=== DatabaseService : Constructor ===");
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        Log.e(TAG, "=== DatabaseService : onCreate ===");
        // The column order id, key, value fixes the indexes 0, 1 and 2 that both readers use with
        // SELECT *.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + COL1 + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COL2 + " TEXT, " + COL3 + " TEXT)");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) { }

    public void printAllData() {

        final SQLiteDatabase db = this.getReadableDatabase();
        final Cursor data = db.rawQuery("SELECT * FROM " + TABLE_NAME, null);

        Log.e(TAG, "################################### Print All Data ###################################");

        while(data.moveToNext()){
            Log.e(TAG, "--------------------------------------------------------------------------- : ");
            Log.e(TAG, "" + data.getColumnName(0) + " : " + data.getString(0));
            Log.e(TAG, "" + data.getColumnName(1) + " : " + data.getString(1));
            Log.e(TAG, "" + data.getColumnName(2) + " : " + data.getString(2));
            Log.e(TAG, "--------------------------------------------------------------------------- : ");
        }

        data.close();
        db.close();

        Log.e(TAG, "#######################################################################################");

    }

    public ArrayList<JSONObject> getFailNetworkCals() {

        final ArrayList<JSONObject> failNetworkCalsList = new ArrayList<>();
        final SQLiteDatabase db = this.getReadableDatabase();
        // Rows come in ascending key text order, at most ten per call, so the same first ten keys
        // come back on each call until some of them are deleted.
        final String selectQuery = "SELECT * FROM " + TABLE_NAME + " ORDER BY key ASC LIMIT 10";
        final Cursor resultData = db.rawQuery(selectQuery, null);
        String value;
        String key;
        JSONObject jsonVal;

        while(resultData.moveToNext()){

            value = resultData.getString(2);
            key = resultData.getString(1);

            try {
                // A value that is not valid JSON is logged and skipped, so the list can hold fewer
                // entries than rows read; the row's key column is copied in as _key so the caller
                // can match rows.
                jsonVal = new JSONObject(value);
                jsonVal.put("_key", key);
                failNetworkCalsList.add(jsonVal);
            } catch (final JSONException e) {
                Log.e(TAG, "EXCEPTION : getFailNetworkCals : " + e.getMessage());
            }

        }

        if (resultData != null) {
            resultData.close();
        }
        db.close();

        return failNetworkCalsList;

    }
}
