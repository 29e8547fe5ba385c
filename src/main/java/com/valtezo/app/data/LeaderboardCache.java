/*
 * Keeps the last leaderboard in SharedPreferences so a screen can show it at once and then replace
 * it with a server copy. loadThenRefresh reports the cached list first with fromCache true, then
 * refresh fetches from the server. On success the new list, rank and receive time are saved and
 * reported; on error the cached values are reported again along with the message. When the session
 * is not logged in or its local account is pending, refresh returns without calling the callback.
 */
package com.valtezo.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.valtezo.app.Config;
import com.valtezo.app.api.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeaderboardCache {

    public interface RefreshCallback {
        void onDone(JSONArray items, int myRank, long updatedAt, boolean fromCache, String errorMessage);
    }

    private static final String PREF = "valtezo_leaderboard_cache";
    private static final String KEY_DATA = "data";
    private static final String KEY_UPDATED_AT = "updated_at";
    private static final String KEY_MY_RANK = "my_rank";

    /**
     * The callback can run twice: once at once with cached data, and again when the request ends.
     */
    public static void loadThenRefresh(Context ctx, RefreshCallback callback) {
        JSONArray items = getCachedItems(ctx);
        // An updatedAt of 0 means nothing was ever saved.
        long updatedAt = prefs(ctx).getLong(KEY_UPDATED_AT, 0);
        int myRank = prefs(ctx).getInt(KEY_MY_RANK, 0);
        if (callback != null) {
            callback.onDone(items, myRank, updatedAt, true, null);
        }
        refresh(ctx, callback);
    }

    public static void refresh(Context ctx, RefreshCallback callback) {
        SessionManager session = new SessionManager(ctx);
        if (!session.isLoggedIn() || session.isLocalAccountPending()) {
            // pas connecté ou compte local pas encore synchronisé : le cache existant reste, pas d'appel réseau
            return;
        }

        ApiClient.get(Config.EP_LEADERBOARD, session.getToken(), new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject data) {
                // The list is read from "items", then "data", then "leaderboard". If none is
                // present, an empty array is saved and replaces the cache.
                JSONArray fresh = data.optJSONArray("items");
                if (fresh == null) fresh = data.optJSONArray("data");
                if (fresh == null) fresh = data.optJSONArray("leaderboard");
                if (fresh == null) fresh = new JSONArray();
                int myRank = data.optInt("my_rank", 0);
                // The device clock at receipt is stored, not a server time.
                long updatedAt = System.currentTimeMillis();
                save(ctx, fresh, myRank, updatedAt);
                if (callback != null) callback.onDone(fresh, myRank, updatedAt, false, null);
            }

            @Override public void onError(String message) {
                if (callback != null) {
                    callback.onDone(getCachedItems(ctx), prefs(ctx).getInt(KEY_MY_RANK, 0),
                            prefs(ctx).getLong(KEY_UPDATED_AT, 0), true, message);
                }
            }
        });
    }

    private static void save(Context ctx, JSONArray items, int myRank, long updatedAt) {
        prefs(ctx).edit()
                .putString(KEY_DATA, items.toString())
                .putInt(KEY_MY_RANK, myRank)
                .putLong(KEY_UPDATED_AT, updatedAt)
                .apply();
    }

    private static JSONArray getCachedItems(Context ctx) {
        // Missing or unparsable stored text gives an empty array.
        try { return new JSONArray(prefs(ctx).getString(KEY_DATA, "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    private LeaderboardCache() {}
}
