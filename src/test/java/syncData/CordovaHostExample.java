/*
 * Runs the plugin once by hand. Rows come from the file named by -Drows, a JSON array of objects
 * that each need an id, and go into network_cache. A server on -Dport, default 8089, takes the
 * posts while coolMethod and start_sync are called and the leftover rows are printed.
 */
package syncData;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import server.StandInServer;

/**
 * Runs the plugin as a Cordova app would:
 * mvn -q test -Dtest=CordovaHostExample -Drows=rows.json -Dmessage=hello [-Dport=8089]
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaHostExample {

    @Test
    public void run() throws Exception {
        // Sends Android log output to the console.
        ShadowLog.stream = System.out;
        final CordovaHost host = new CordovaHost();
        final String rows = System.getProperty("rows");
        if (rows != null) {
            final JSONArray values = new JSONArray(new String(Files.readAllBytes(Paths.get(rows)), "UTF-8"));
            for (int i = 0; i < values.length(); i++) {
                host.insert(values.getJSONObject(i));
            }
        }
        final StandInServer server = new StandInServer(Integer.getInteger("port", 8089));
        try {
            host.listen();
            final PluginResult answer = host.exec("coolMethod", System.getProperty("message", "")).get(0);
            System.out.println("coolMethod: " + (answer.getStatus() == PluginResult.Status.OK.ordinal() ? "" : "error: ")
                    + answer.getStrMessage());
            System.out.println("start_sync: " + host.exec("start_sync").get(0).getStrMessage());
            // The wait is fixed because the number of queries the pass sends depends on the rows
            // given.
            Thread.sleep(5000);
            System.out.println("rows left in network_cache: " + host.rows());
        } finally {
            server.stop();
        }
    }
}
