/*
 * Checks server migration. checkForMigration probes the configured address and, on a permanent
 * redirect, adopts the redirect target as the active URL. An ordinary OK answer leaves the URL as
 * it was. The tests wait for the outcome rather than reading it right after the call.
 */
package com.valtezo.app.data;

import android.app.Application;

import com.valtezo.app.TestSupport;
import com.valtezo.app.TestValteZoApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ServerConfigTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void permanentRedirectMovesTheActiveUrl() throws Exception {
        String target = TestValteZoApp.serverUrl();
        // Starts a second stub server on a system-chosen port (port 0) that answers with a
        // permanent redirect to the real test server. Its first output line carries its own
        // address from "http" onward.
        Process old = new ProcessBuilder("node", "stubs/server.js", "--port", "0", "--moved-to", target)
                .redirectErrorStream(true).start();
        try {
            String line = new BufferedReader(new InputStreamReader(old.getInputStream())).readLine();
            TestSupport.pointServerAt(line.substring(line.indexOf("http")).trim());
            ServerConfig.checkForMigration(app);
            TestSupport.idleUntil(() -> target.equals(ServerConfig.getActiveUrl(app)));
        } finally {
            old.destroy();
        }
    }

    @Test
    public void okAnswerChangesNothing() throws Exception {
        String url = TestValteZoApp.serverUrl() + "/api/offline-pack";
        TestSupport.pointServerAt(url);
        ServerConfig.checkForMigration(app);
        // A fixed wait gives the check time to run. The URL must still equal what was set.
        Thread.sleep(500);
        assertEquals(url, ServerConfig.getActiveUrl(app));
    }
}
