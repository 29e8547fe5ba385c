/*
 * Sends the stored FCM token to /api/fcm-token and marks it synced on success. syncIfNeeded reads
 * all its state from SessionManager and returns early whenever a precondition fails. Otherwise it
 * posts asynchronously through ApiClient using the session's auth token. Only the success callback
 * sets the synced flag, so any early return or error leaves the token unsynced and the next call
 * tries again.
 */
package com.valtezo.app.fcm;

import android.content.Context;

import com.valtezo.app.Config;
import com.valtezo.app.api.ApiClient;
import com.valtezo.app.data.SessionManager;
import com.valtezo.app.util.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pousse le token FCM au backend /api/fcm-token.
 * Saute si déjà syncé, si user pas connecté, ou si pas de réseau.
 * Silencieux en cas d'échec.
 */
public final class FcmTokenSync {

    public static void syncIfNeeded(Context ctx) {
        SessionManager session = new SessionManager(ctx);
        String token = session.getFcmToken();
        if (token == null || token.isEmpty()) return;
        if (session.isFcmTokenSynced()) return;
        if (!session.isLoggedIn()) return;
        if (session.isLocalAccountPending()) return;     // pas de token FCM pour comptes locaux
        if (!NetworkUtils.isOnline(ctx)) return;

        JSONObject body = new JSONObject();
        // On JSONException nothing is sent and the token stays unsynced.
        try { body.put("fcm_token", token); } catch (JSONException e) { return; }

        ApiClient.post(Config.EP_FCM_TOKEN, body, session.getToken(), new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject data) {
                session.markFcmTokenSynced();
            }
            @Override public void onError(String message) {
                // Silencieux — non marqué comme syncé, donc réessayé au prochain appel.
            }
        });
    }

    private FcmTokenSync() {}
}
