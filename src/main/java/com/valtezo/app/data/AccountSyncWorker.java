package com.valtezo.app.data;

import android.content.Context;

import com.valtezo.app.Config;
import com.valtezo.app.api.ApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Synchronise les comptes locaux pending avec le serveur.
 *
 * Stratégie :
 *   Pour chaque compte pending, on appelle POST /api/register
 *   - succès avec token         → LocalAccount.synced + migrate points + token
 *   - erreur "email déjà pris"  → LocalAccount.conflict
 *   - autre erreur              → reste pending, retry au prochain sync
 *
 * CRITIQUE SÉCURITÉ :
 *   On a besoin du MOT DE PASSE EN CLAIR pour appeler /api/register.
 *
 *   Solution : on garde un mapping volatile localAccountId → password
 *              en mémoire uniquement, juste le temps du sync.
 *              Si le processus redémarre, ce mapping est perdu.
 */
public class AccountSyncWorker {

    // Mapping éphémère localAccountId → mot de passe en clair
    // (jamais persisté, jamais loggé, juste utilisé pendant le sync)
    private static final Map<String, String> pendingPlaintextPasswords = new HashMap<>();

    /**
     * Stocke temporairement le mot de passe en clair pour un compte local.
     * Le mot de passe est retiré du mapping après un sync réussi.
     */
    public static void rememberPasswordForSync(String localId, String plaintextPassword) {
        // The map is static and unsynchronised, so it lives only as long as the process. Calls
        // here and in the sync callbacks must not run concurrently from different threads.
        pendingPlaintextPasswords.put(localId, plaintextPassword);
    }

    /**
     * Tente de synchroniser tous les comptes pending.
     *
     * Le listener est appelé pour chaque compte traité : synced = true si le compte
     * a été créé côté serveur, missingPassword = true si le mot de passe n'était
     * plus en mémoire et que le compte n'a pas pu être envoyé.
     */
    public static void syncAll(final Context ctx, final SyncResultListener listener) {
        // Each call opens its own store over the application context, so the callbacks below can
        // still write status after the caller's Context goes away.
        final LocalAccountStore store = new LocalAccountStore(ctx);
        // Only "pending" rows are taken. Rows left in "syncing" after a crash before a callback
        // are never listed again here.
        List<LocalAccountStore.LocalAccount> pending = store.listPending();

        for (final LocalAccountStore.LocalAccount acc : pending) {
            // Récupère le mot de passe en clair depuis le mapping éphémère
            String plainPwd = pendingPlaintextPasswords.get(acc.localId);
            // A missing password is reported with missingPassword = true. The account keeps its
            // "pending" status and is retried on every later sync.
            if (plainPwd == null) {
                // On n'a pas le mot de passe en mémoire → impossible de syncer automatiquement
                if (listener != null) {
                    listener.onAccountResult(acc, false, true);
                }
                continue;
            }

            // The request is asynchronous. Results arrive in any order after this loop ends, and
            // calling syncAll again before they do will not resend these accounts, because they
            // are now "syncing".
            syncOne(ctx, store, acc, plainPwd, listener);
        }
    }

    /** Sync d'un seul compte. */
    private static void syncOne(final Context ctx,
                                 final LocalAccountStore store,
                                 final LocalAccountStore.LocalAccount acc,
                                 final String plainPwd,
                                 final SyncResultListener listener) {
        // The status is set before the request so that a second syncAll cannot pick up the same
        // account while the request is in flight.
        store.markSyncing(acc.localId);

        JSONObject body = new JSONObject();
        try {
            body.put("name", acc.name);
            body.put("email", acc.email);
            body.put("password", plainPwd);
            body.put("password_confirmation", plainPwd);
            body.put("classe", acc.classe);
        } catch (Exception ignored) {}

        // The null token means the request is sent without authentication, because the account
        // does not exist on the server yet.
        ApiClient.post(Config.EP_REGISTER, body, null, new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                // Le serveur a créé le compte → on récupère le token
                String token = data.optString("token",
                        data.optString("access_token", ""));
                JSONObject user = data.optJSONObject("user");
                int serverPoints = user != null ? user.optInt("points", 0) : 0;

                // An empty token counts as a failure, even if the server answered successfully.
                if (!token.isEmpty()) {
                    // 1) Migre les points accumulés localement
                    if (acc.points > 0) {
                        // This call is fire-and-forget. The account is marked synced even if the
                        // point upload fails, so those points are not sent again.
                        pushLocalPoints(token, acc.points);
                    }
                    // 2) Marque le compte local comme synced
                    store.markSynced(acc.localId);
                    // 3) Vide le mot de passe du mapping éphémère
                    pendingPlaintextPasswords.remove(acc.localId);
                    // 4) Si l'utilisateur est actuellement connecté sur ce compte,
                    //    on bascule la session sur le nouveau token serveur
                    SessionManager session = new SessionManager(ctx);
                    // The session is only switched when the account being synced is the one
                    // currently logged in locally.
                    if (acc.localId.equals(session.getLocalAccountId())) {
                        session.promoteLocalAccountToReal(token,
                                user != null ? user.optString("avatar", "") : "");
                        // The session gets the local points rather than serverPoints, which are
                        // read above but not used here.
                        session.setPoints(acc.points);
                    }
                    if (listener != null) {
                        listener.onAccountResult(acc, true, false);
                    }
                } else {
                    // Pas de token retourné = comportement inattendu, on garde pending
                    store.markPending(acc.localId);
                    if (listener != null) {
                        listener.onAccountResult(acc, false, false);
                    }
                }
            }

            @Override
            public void onError(String error) {
                // Détection du conflit "email déjà utilisé"
                boolean emailTaken = (error != null && error.toLowerCase().contains("email")
                        && (error.toLowerCase().contains("taken")
                            || error.toLowerCase().contains("déjà")
                            || error.toLowerCase().contains("existe")));
                // Conflict detection relies on the error text. It needs "email" together with
                // "taken", "déjà" or "existe", case-insensitive; anything else goes back to
                // "pending".
                if (emailTaken) {
                    store.markConflict(acc.localId,
                        "Cette adresse email est déjà utilisée par un autre compte. " +
                        "Connecte-toi avec ce compte, ou modifie l'email de ton profil local.");
                } else {
                    // Erreur réseau ou autre → on retentera plus tard
                    store.markPending(acc.localId);
                }
                if (listener != null) {
                    listener.onAccountResult(acc, false, false);
                }
            }
        });
    }

    /** Pousse les points locaux au serveur via POST /api/score. */
    private static void pushLocalPoints(String token, int points) {
        JSONObject body = new JSONObject();
        try { body.put("points", points); } catch (Exception ignored) {}
        ApiClient.post(Config.EP_SCORE, body, token, new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject data) { /* silencieux */ }
            @Override public void onError(String err) { /* silencieux */ }
        });
    }

    /**
     * For each account, exactly one call is made: from the loop when the password is missing,
     * otherwise from one of the request callbacks.
     */
    public interface SyncResultListener {
        /** Appelé pour chaque compte traité. */
        void onAccountResult(LocalAccountStore.LocalAccount account, boolean synced, boolean missingPassword);
    }

    private AccountSyncWorker() {}
}
