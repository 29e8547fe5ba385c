/*
 * Background sync through WorkManager: schedule() keeps one periodic run every
 * Config.SYNC_INTERVAL_HOURS and syncNow() queues one run at once, both only with a connected
 * network. Each run sends the queued scores (PendingSync), downloads the offline pack into
 * QuestionStore (then stores the sync time) and, for an account known to the server, refreshes
 * the points from /api/me. The requests are asynchronous: doWork returns without waiting.
 */
package com.valtezo.app.data;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.valtezo.app.Config;
import com.valtezo.app.api.ApiClient;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class SyncWorker extends Worker {

    private static final String PERIODIC_WORK = "valtezo_sync_periodic";
    private static final String NOW_WORK = "valtezo_sync_now";

    public SyncWorker(@NonNull Context ctx, @NonNull WorkerParameters params) {
        super(ctx, params);
    }

    /** Synchronisation périodique ; conservée si elle est déjà planifiée. */
    public static void schedule(Context ctx) {
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(
                SyncWorker.class, Config.SYNC_INTERVAL_HOURS, TimeUnit.HOURS)
                .setConstraints(networkConstraint())
                .build();
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                PERIODIC_WORK, ExistingPeriodicWorkPolicy.KEEP, req);
    }

    /** Synchronisation immédiate (dès qu'un réseau est là). */
    public static void syncNow(Context ctx) {
        OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(SyncWorker.class)
                .setConstraints(networkConstraint())
                .build();
        WorkManager.getInstance(ctx).enqueueUniqueWork(NOW_WORK, ExistingWorkPolicy.KEEP, req);
    }

    private static Constraints networkConstraint() {
        return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    }

    @NonNull
    @Override
    public Result doWork() {
        final Context ctx = getApplicationContext();
        final SessionManager session = new SessionManager(ctx);

        // 1) scores en attente
        PendingSync.flush(ctx);

        // 2) pack hors-ligne
        ApiClient.get(Config.EP_OFFLINE_PACK, session.getToken(), new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject data) {
                // Une réponse sans classes ne remplace pas le pack existant.
                if (data.optJSONObject("classes") == null) return;
                QuestionStore.get(ctx).save(data);
                session.setLastSync(System.currentTimeMillis());
            }
            @Override public void onError(String message) { /* réessayé à la prochaine synchro */ }
        });

        // 3) points du compte serveur
        if (session.isLoggedIn() && !session.isLocalAccountPending()) {
            ApiClient.get(Config.EP_ME, session.getToken(), new ApiClient.Callback() {
                @Override public void onSuccess(JSONObject data) {
                    JSONObject user = data.optJSONObject("user");
                    if (user != null && user.has("points")) session.setPoints(user.optInt("points"));
                }
                @Override public void onError(String message) { }
            });
        }
        return Result.success();
    }
}
