package com.valtezo.app;

import android.os.Looper;

import android.widget.EditText;

import com.valtezo.app.data.LocalAccountStore;
import com.valtezo.app.data.SessionManager;
import com.valtezo.app.ui.AuthActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the tests: waiting for the app's server answers, and server-side setup. */
public final class TestSupport {

    private TestSupport() {}

    /** Runs the main looper (where ApiClient delivers its callbacks) until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("condition not reached in 10 s");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Points the app's server setting (ServerConfig's stored URL) at an address. */
    public static void pointServerAt(String url) {
        RuntimeEnvironment.getApplication().getSharedPreferences("valtezo_server", 0).edit()
                .putString("active_url", url).commit();
    }

    /** Points it at a local port where nothing listens: the server can't be reached. */
    public static void serverDown() {
        try (ServerSocket s = new ServerSocket(0)) {
            pointServerAt("http://127.0.0.1:" + s.getLocalPort());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A request straight to stubs/server.js, for setup and checks outside the app. */
    public static JSONObject call(String method, String path, JSONObject body, String token) {
        try {
            HttpURLConnection c = (HttpURLConnection)
                    new URL(TestValteZoApp.serverUrl() + path).openConnection();
            c.setRequestMethod(method);
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            return new JSONObject(buf.toString("UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Registers a new pupil on the server (unique email) and returns {token, user}. */
    public static JSONObject register(String name, String classe) {
        try {
            String email = "eleve" + System.nanoTime() + "@example.ht";
            return call("POST", "/api/register", new JSONObject()
                    .put("name", name).put("email", email).put("password", "secret1")
                    .put("password_confirmation", "secret1").put("classe", classe), null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The points the server holds for an account. */
    public static int serverPoints(String token) {
        return call("GET", "/api/me", null, token).optJSONObject("user").optInt("points");
    }

    /** Signs up through AuthActivity without internet; returns the new local account. */
    public static LocalAccountStore.LocalAccount signUpOffline(String email) {
        TestValteZoApp.setOnline(false);
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        auth.findViewById(R.id.btnToggleMode).performClick();
        ((EditText) auth.findViewById(R.id.inputName)).setText("Anne Joseph");
        ((EditText) auth.findViewById(R.id.inputEmail)).setText(email);
        ((EditText) auth.findViewById(R.id.inputPassword)).setText("secret1");
        auth.findViewById(R.id.btnSubmit).performClick();
        return new LocalAccountStore(RuntimeEnvironment.getApplication()).findByEmail(email);
    }

    /** A new server account, logged in on this device as the app's sign-in does; returns its token. */
    public static String signIn(String name, String classe) {
        JSONObject auth = register(name, classe);
        JSONObject u = auth.optJSONObject("user");
        new SessionManager(RuntimeEnvironment.getApplication()).saveLogin(auth.optString("token"),
                u.optString("name"), u.optString("email"), u.optString("classe"), "");
        return auth.optString("token");
    }
}
