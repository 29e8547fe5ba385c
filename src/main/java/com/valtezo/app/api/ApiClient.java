/*
 * Sends the app's HTTP requests to the active server (ServerConfig) on a background executor and
 * hands each answer back on the main thread, so screens can touch their views in the callbacks.
 * A 2xx answer gives its body as a JSONObject ({} when empty); anything else gives one French
 * message. After a 2xx answer to a request that carried a token, the auth-success listener runs.
 */
package com.valtezo.app.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valtezo.app.Config;
import com.valtezo.app.data.ServerConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Static only. init must run first for requests to use the stored server URL; before that,
 * Config.SERVER_URL is used. Each public method builds a BodyWriter and hands it to send, which
 * does the I/O off the main thread and posts the result back through onMain.
 */
public final class ApiClient {

    /**
     * Both methods are called on the main thread; for every outcome that send handles, exactly one
     * of them runs.
     */
    public interface Callback {
        void onSuccess(JSONObject data);
        void onError(String message);
    }

    /** Writes a request body into the open connection. */
    private interface BodyWriter { void write(OutputStream out) throws IOException; }

    /**
     * Four daemon threads run at most four requests at once; extra requests wait in the queue.
     * Callbacks can therefore arrive in a different order from the calls. Being daemon threads,
     * they don't keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "api-client");
        t.setDaemon(true);
        return t;
    });

    /**
     * Only the application context is kept, so no screen is held. A later setAuthSuccessListener
     * replaces the earlier listener.
     */
    private static Context appContext;
    private static Runnable authSuccessListener;

    private ApiClient() {}

    public static void init(Context ctx) {
        appContext = ctx.getApplicationContext();
    }

    /** Appelé (sur le thread principal) après chaque réponse 2xx à une requête authentifiée. */
    public static void setAuthSuccessListener(Runnable listener) {
        authSuccessListener = listener;
    }

    public static void get(String path, String token, Callback cb) {
        send("GET", path, token, null, null, cb);
    }

    /**
     * A null body is sent as "{}". The bytes are built on the caller's thread before the request
     * is queued.
     */
    public static void post(String path, JSONObject body, String token, Callback cb) {
        byte[] bytes = (body != null ? body : new JSONObject()).toString()
                .getBytes(StandardCharsets.UTF_8);
        send("POST", path, token, "application/json; charset=utf-8", out -> out.write(bytes), cb);
    }

    /** Envoi multipart/form-data : les champs texte puis un fichier (ex. la photo de profil). */
    public static void postMultipart(String path, Map<String, String> fields, String fileField,
                                     File file, String token, Callback cb) {
        // The boundary is this prefix plus the 32 hex digits of a random UUID. The same value is
        // used in the header and in every part delimiter.
        String boundary = "----ValteZo" + UUID.randomUUID().toString().replace("-", "");
        send("POST", path, token, "multipart/form-data; boundary=" + boundary, out -> {
            // For fields {a:"1"}, this writes "--B\r\nContent-Disposition: form-data;
            // name=\"a\"\r\n\r\n1\r\n" before the file part. A null value is written as an empty
            // field.
            StringBuilder head = new StringBuilder();
            if (fields != null) {
                for (Map.Entry<String, String> f : fields.entrySet()) {
                    head.append("--").append(boundary).append("\r\n")
                        .append("Content-Disposition: form-data; name=\"").append(f.getKey()).append("\"\r\n\r\n")
                        .append(f.getValue() != null ? f.getValue() : "").append("\r\n");
                }
            }
            // The MIME type is guessed from the file name's extension, for example "photo.jpg"
            // gives image/jpeg; an unknown extension falls back to application/octet-stream.
            String type = URLConnection.guessContentTypeFromName(file.getName());
            head.append("--").append(boundary).append("\r\n")
                .append("Content-Disposition: form-data; name=\"").append(fileField)
                .append("\"; filename=\"").append(file.getName()).append("\"\r\n")
                .append("Content-Type: ").append(type != null ? type : "application/octet-stream")
                .append("\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            // The file is streamed straight into the connection. If reading it fails, the
            // IOException reaches send and is reported as a connection error.
            Files.copy(file.toPath(), out);
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }, cb);
    }

    private static void send(String method, String path, String token, String contentType,
                             BodyWriter body, Callback cb) {
        // Computed on the caller's thread. A null or empty token sends no Authorization header and
        // never triggers the auth-success listener.
        final boolean withToken = token != null && !token.isEmpty();
        EXECUTOR.execute(() -> {
            HttpURLConnection conn = null;
            int code;
            String text;
            try {
                // The base URL is read per request, so a URL change saved by ServerConfig applies
                // to the next request. The path is appended as is and should start with "/", since
                // getActiveUrl drops any trailing slash.
                String base = appContext != null ? ServerConfig.getActiveUrl(appContext) : Config.SERVER_URL;
                conn = (HttpURLConnection) new URL(base + path).openConnection();
                conn.setRequestMethod(method);
                conn.setConnectTimeout(Config.TIMEOUT_MS);
                conn.setReadTimeout(Config.TIMEOUT_MS);
                conn.setRequestProperty("Accept", "application/json");
                if (withToken) conn.setRequestProperty("Authorization", "Bearer " + token);
                if (body != null) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", contentType);
                    // Closing the stream before getResponseCode completes the request body.
                    try (OutputStream out = conn.getOutputStream()) { body.write(out); }
                }
                code = conn.getResponseCode();
                // Codes from 400 up read the error stream, which can be null; readAll turns null
                // into "".
                text = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            } catch (IOException e) {
                deliverError(cb, "Impossible de joindre le serveur. Vérifie ta connexion Internet.");
                return;
            } finally {
                // Runs on every path, including after IOException; the body text has already been
                // read by then.
                if (conn != null) conn.disconnect();
            }

            if (code >= 200 && code < 300) {
                JSONObject data;
                try {
                    // An empty or whitespace body, such as a 204 reply, becomes {}. A body that
                    // isn't a JSON object, such as "[1]", fails here.
                    data = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
                } catch (Exception e) {
                    deliverError(cb, "Réponse du serveur illisible.");
                    return;
                }
                // The listener and onSuccess run in the same main-thread task, with the listener
                // first. The listener is copied to a local so a concurrent replacement can't
                // change it between the check and the call.
                onMain(() -> {
                    Runnable listener = authSuccessListener;
                    if (withToken && listener != null) listener.run();
                    cb.onSuccess(data);
                });
            } else {
                deliverError(cb, errorMessage(code, text));
            }
        });
    }

    /** Le "message" du corps, à défaut son "error", sinon un texte avec le code HTTP. */
    private static String errorMessage(int code, String text) {
        // For example, {"message":"m"} gives "m", and {"error":"e"} gives "e". An HTML or empty
        // body, or one with neither key, falls through to the HTTP-code text, for example code
        // 502.
        try {
            JSONObject o = new JSONObject(text);
            String m = o.optString("message", "");
            if (m.isEmpty()) m = o.optString("error", "");
            if (!m.isEmpty()) return m;
        } catch (Exception ignored) {}
        return "Erreur du serveur (code HTTP " + code + ").";
    }

    private static void deliverError(Callback cb, String message) {
        onMain(() -> cb.onError(message));
    }

    private static void onMain(Runnable r) {
        // Posts from the same thread keep their order on the main looper.
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Reads the whole body into memory, closes the stream and decodes it as UTF-8.
     */
    private static String readAll(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream is = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = is.read(chunk)) != -1) buf.write(chunk, 0, n);
            return buf.toString("UTF-8");
        }
    }
}
