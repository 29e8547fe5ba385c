/*
 * Holds the address of the server the app talks to. The active URL is kept in the
 * SharedPreferences file "valtezo_server" under the key "active_url"; without it Config.SERVER_URL
 * is used. checkForMigration asks the active URL without following redirects: a permanent
 * redirect (301 or 308) to another origin makes that origin the new active URL.
 */
package com.valtezo.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.valtezo.app.Config;

import java.net.HttpURLConnection;
import java.net.URL;

public final class ServerConfig {

    private static final String PREF = "valtezo_server";
    private static final String KEY_ACTIVE_URL = "active_url";

    private ServerConfig() {}

    /** L'adresse active, toujours sans "/" final. */
    public static String getActiveUrl(Context ctx) {
        String url = prefs(ctx).getString(KEY_ACTIVE_URL, null);
        if (url == null || url.trim().isEmpty()) url = Config.SERVER_URL;
        url = url.trim();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }

    /** Vérifie en arrière-plan si le serveur a déménagé (redirection permanente). */
    public static void checkForMigration(Context ctx) {
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL current = new URL(getActiveUrl(app));
                conn = (HttpURLConnection) current.openConnection();
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(Config.TIMEOUT_MS);
                conn.setReadTimeout(Config.TIMEOUT_MS);
                int code = conn.getResponseCode();
                if (code != 301 && code != 308) return;
                String location = conn.getHeaderField("Location");
                if (location == null || location.isEmpty()) return;
                // Un Location relatif est résolu sur l'adresse actuelle.
                String target = origin(new URL(current, location));
                if (!target.equals(origin(current))) {
                    prefs(app).edit().putString(KEY_ACTIVE_URL, target).apply();
                }
            } catch (Exception ignored) {
                // Serveur injoignable ou réponse invalide : rien ne change.
            } finally {
                if (conn != null) conn.disconnect();
            }
        }, "server-migration-check").start();
    }

    /** scheme://host[:port] */
    private static String origin(URL u) {
        return u.getProtocol() + "://" + u.getHost() + (u.getPort() != -1 ? ":" + u.getPort() : "");
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
}
