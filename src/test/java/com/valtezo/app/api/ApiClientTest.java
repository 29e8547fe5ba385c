/*
 * Checks ApiClient against stubs/server.js: the onError text for a server refusal and for an
 * unreachable server, and that only a successful call carrying a token moves the session's
 * reverify countdown.
 */
package com.valtezo.app.api;

import android.app.Application;

import com.valtezo.app.TestSupport;
import com.valtezo.app.data.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One-slot holder the callback writes into; null means no answer yet.
     */
    private final String[] result = new String[1];

    private final ApiClient.Callback cb = new ApiClient.Callback() {
        @Override public void onSuccess(JSONObject data) { result[0] = "ok"; }
        @Override public void onError(String message) { result[0] = message; }
    };

    /**
     * Runs the main looper until cb has answered, then clears the slot so the next request in the
     * same test can be awaited.
     */
    private String await() {
        TestSupport.idleUntil(() -> result[0] != null);
        String r = result[0];
        result[0] = null;
        return r;
    }

    @Test
    public void errorsGiveTheServerMessageOrTheUnreachableText() throws Exception {
        // The email is registered first, so posting it again through ApiClient gets the server's
        // duplicate refusal.
        String email = TestSupport.register("Rose", "9e").getJSONObject("user").getString("email");
        ApiClient.post("/api/register", new JSONObject().put("name", "Rose").put("email", email)
                .put("password", "secret1").put("password_confirmation", "secret1").put("classe", "9e"), null, cb);
        assertEquals("Cette adresse email est déjà utilisée.", await());

        // Nothing listens at the new address, so the message comes from the client, not from a
        // server.
        TestSupport.serverDown();
        ApiClient.get("/api/offline-pack", null, cb);
        assertEquals("Impossible de joindre le serveur. Vérifie ta connexion Internet.", await());
    }

    @Test
    public void onlyAnAuthenticatedSuccessMarksTheSessionVerified() throws Exception {
        SessionManager session = new SessionManager(app);
        ApiClient.get("/api/offline-pack", null, cb);
        assertEquals("ok", await());
        assertEquals(0, session.daysUntilReverify());
        ApiClient.get("/api/me", TestSupport.register("Rose", "9e").getString("token"), cb);
        assertEquals("ok", await());
        assertEquals(30, session.daysUntilReverify());
    }
}
