/*
 * Sets up app-wide state once per process: it initialises ApiClient, applies the saved dark or
 * light mode, marks the session verified after each successful authentication, checks for a server
 * migration and stores the push token. It then listens for any network with internet access. Each
 * time such a network becomes available, it reruns a fixed chain of syncs, at most once per
 * minute.
 */
package com.valtezo.app;

import android.app.Application;

public class ValteZoApp extends Application {

    /**
     * Time of the last chain run in epoch milliseconds. Starting at 0 lets the first available
     * network always pass the throttle.
     */
    private long lastTriggeredAt = 0;
    private static final long MIN_INTERVAL_MS = 60_000; // évite le spam

    @Override
    public void onCreate() {
        super.onCreate();
        com.valtezo.app.api.ApiClient.init(this);
        // Applique le mode sombre / clair mémorisé, sans relancer l'app.
        boolean dark = new com.valtezo.app.data.SessionManager(this).isDarkMode();
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(
                dark ? androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
                     : androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO);

        // Marque la session comme confirmée à chaque authentification réussie.
        com.valtezo.app.api.ApiClient.setAuthSuccessListener(() ->
                new com.valtezo.app.data.SessionManager(this).markVerified());

        // Voir ServerConfig#checkForMigration.
        com.valtezo.app.data.ServerConfig.checkForMigration(this);

        // Récupère le jeton push et l'enregistre.
        com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    // Success alone is not enough: a null token is neither stored nor synced.
                    if (task.isSuccessful() && task.getResult() != null) {
                        new com.valtezo.app.data.SessionManager(this)
                                .setFcmToken(task.getResult());
                        com.valtezo.app.fcm.FcmTokenSync.syncIfNeeded(this);
                    }
                });

        // Relance les synchronisations quand le réseau revient.
        watchConnectivity();
    }

    private void watchConnectivity() {
        android.net.ConnectivityManager cm =
                (android.net.ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Without the service no callback is registered, so none of the reconnect syncs below will
        // ever run.
        if (cm == null) return;

        android.net.NetworkRequest request = new android.net.NetworkRequest.Builder()
                .addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();

        cm.registerNetworkCallback(request, new android.net.ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(android.net.Network network) {
                long now = System.currentTimeMillis();
                // Throttle example: with a run at 0 ms, a network appearing at 30 000 ms is
                // skipped because 30 000 < 60 000. One appearing at 61 000 ms runs and becomes the
                // new reference. Skipped events are not retried later.
                if (now - lastTriggeredAt < MIN_INTERVAL_MS) return;
                lastTriggeredAt = now;

                // 1) vérification de l'adresse du serveur
                com.valtezo.app.data.ServerConfig.checkForMigration(ValteZoApp.this.getApplicationContext());

                // 2) envoi des données en attente
                com.valtezo.app.data.PendingSync.flush(ValteZoApp.this.getApplicationContext());

                // 3) synchronisation des comptes
                com.valtezo.app.data.AccountSyncWorker.syncAll(ValteZoApp.this.getApplicationContext(), null);

                // 4) sync token
                com.valtezo.app.fcm.FcmTokenSync.syncIfNeeded(ValteZoApp.this.getApplicationContext());

                // 5) sync auto
                if (new com.valtezo.app.data.SessionManager(ValteZoApp.this.getApplicationContext()).isAutoSync()) {
                    // Runs only when automatic sync is enabled in the session.
                    com.valtezo.app.data.SyncWorker.syncNow(ValteZoApp.this.getApplicationContext());
                }

                // 6) leaderboard
                if (new com.valtezo.app.data.SessionManager(ValteZoApp.this.getApplicationContext()).isLoggedIn()) {
                    // Runs only for a logged-in session. The second argument is passed as null.
                    com.valtezo.app.data.LeaderboardCache.refresh(ValteZoApp.this.getApplicationContext(), null);
                }
            }
        });
    }
}
