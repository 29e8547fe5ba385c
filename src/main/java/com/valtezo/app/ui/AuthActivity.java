/*
 * Lets a user log in or register with email and password, sign in through Google, or skip ahead as
 * a guest. One form serves both login and registration: registerMode decides which fields are
 * shown, what is validated, what goes in the request body and which endpoint is called. Online
 * email requests and Google ID tokens are posted through ApiClient, and their successful replies
 * meet in handleAuth, which stores the session and opens MainActivity. Offline registration
 * instead creates a device-only account that is later synced, while offline login is refused.
 * setBusy shows the spinner and locks the submit button while a request runs.
 */
package com.valtezo.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;
import com.valtezo.app.Config;
import com.valtezo.app.R;
import com.valtezo.app.api.ApiClient;
import com.valtezo.app.data.AccountSyncWorker;
import com.valtezo.app.data.LocalAccountStore;
import com.valtezo.app.data.PasswordHasher;
import com.valtezo.app.data.SessionManager;
import com.valtezo.app.util.NetworkUtils;

import org.json.JSONObject;

/**
 * Écran de connexion / inscription.
 * Deux méthodes : 1) email + mot de passe  2) compte Google.
 * Aucun compte n'est exigé : "Continuer sans compte".
 */
public class AuthActivity extends AppCompatActivity {

    /**
     * False means the login form; only toggleMode flips it, and submit reads it to pick
     * validation, body fields and endpoint, and to choose between a local account and a refusal
     * when offline.
     */
    private boolean registerMode = false;

    private EditText inputName, inputEmail, inputPassword;
    private LinearLayout fieldName, fieldClasse;
    private MaterialButton btnSubmit;
    private TextView authTitle, authSub, btnToggleMode;
    private ProgressBar loading;

    private GoogleSignInClient googleClient;
    private ActivityResultLauncher<Intent> googleLauncher;
    private SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        session = new SessionManager(this);

        inputName = findViewById(R.id.inputName);
        inputEmail = findViewById(R.id.inputEmail);
        inputPassword = findViewById(R.id.inputPassword);
        fieldName = findViewById(R.id.fieldName);
        fieldClasse = findViewById(R.id.fieldClasse);
        btnSubmit = findViewById(R.id.btnSubmit);
        authTitle = findViewById(R.id.authTitle);
        authSub = findViewById(R.id.authSub);
        btnToggleMode = findViewById(R.id.btnToggleMode);
        loading = findViewById(R.id.authLoading);

        setupGoogle();

        btnSubmit.setOnClickListener(v -> submit());
        btnToggleMode.setOnClickListener(v -> toggleMode());
        findViewById(R.id.btnGoogle).setOnClickListener(v -> startGoogle());
        findViewById(R.id.btnGuest).setOnClickListener(v -> {
            // Guest mode stores no credentials; goMain also finishes this screen, so pressing back
            // from the main screen does not return here.
            session.continueAsGuest();
            goMain();
        });

        // Accès aux comptes locaux (créés hors-ligne) — affiché seulement s'il y en a.
        TextView btnLocalAccounts = findViewById(R.id.btnLocalAccounts);
        // Counts device-created accounts that are not yet synced; with 0 the shortcut keeps its
        // layout visibility, with 1 it reads "1 compte…", with 3 it reads "3 comptes…".
        int unsynced = new LocalAccountStore(this).listUnsynced().size();
        if (unsynced > 0) {
            btnLocalAccounts.setVisibility(View.VISIBLE);
            btnLocalAccounts.setText(unsynced == 1
                    ? "1 compte sur cet appareil"
                    : unsynced + " comptes sur cet appareil");
            btnLocalAccounts.setOnClickListener(v ->
                    startActivity(new Intent(this, LocalAccountsActivity.class)));
        }
    }

    /**
     * Flips the flag and updates every mode-dependent view in one place, so the name and class
     * fields appear only in registration mode and titles and button labels always match the
     * current mode.
     */
    private void toggleMode() {
        registerMode = !registerMode;
        fieldName.setVisibility(registerMode ? View.VISIBLE : View.GONE);
        fieldClasse.setVisibility(registerMode ? View.VISIBLE : View.GONE);
        authTitle.setText(registerMode ? "Créer un compte" : "Bienvenue sur Quiz Ayiti");
        authSub.setText(registerMode ? "Rejoins les élèves qui révisent sur Quiz Ayiti"
                                     : "Connecte-toi pour sauvegarder ta progression");
        btnSubmit.setText(registerMode ? "Créer mon compte" : "Se connecter");
        btnToggleMode.setText(registerMode ? "Déjà un compte ? Se connecter"
                                           : "Pas encore de compte ? Créer un compte");
    }

    private void submit() {
        String email = inputEmail.getText().toString().trim();
        String pass = inputPassword.getText().toString();
        // The email check only requires a non-empty value containing an @, and the password needs
        // at least 6 characters, so "a@b" with "12345" fails on the password length.
        if (TextUtils.isEmpty(email) || !email.contains("@")) { toast("Entre une adresse email valide."); return; }
        if (pass.length() < 6) { toast("Le mot de passe doit faire au moins 6 caractères."); return; }

        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
            body.put("password", pass);
            // Name and class are read only in registration; the confirmation field repeats the
            // same password because the form has a single password input.
            if (registerMode) {
                String name = inputName.getText().toString().trim();
                if (name.length() < 2) { toast("Entre ton nom complet."); return; }
                body.put("name", name);
                body.put("classe", selectedClasse());
                body.put("password_confirmation", pass);
            }
        } catch (Exception ignored) {}

        // Busy is turned on before the connectivity check, so the offline branch below has to turn
        // it off itself before returning.
        setBusy(true);
        String path = registerMode ? Config.EP_REGISTER : Config.EP_LOGIN;

        // Aucun réseau : à l'inscription, le compte est créé sur l'appareil ;
        // la connexion, elle, exige Internet.
        if (!NetworkUtils.isOnline(this)) {
            setBusy(false);
            if (registerMode) {
                createLocalAccount(email, pass);
            } else {
                toast("Connexion Internet requise pour se connecter la première fois.");
            }
            return;
        }

        // No token is passed because the user is not authenticated yet; a success reply goes to
        // handleAuth, and an error clears busy and shows the server's message.
        ApiClient.post(path, body, null, new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject data) { handleAuth(data); }
            @Override public void onError(String message) {
                setBusy(false);
                toast(message);
            }
        });
    }

    /** Crée un compte entièrement sur l'appareil. */
    private void createLocalAccount(String email, String pass) {
        String name = inputName.getText().toString().trim();
        if (name.length() < 2) { toast("Entre ton nom complet."); return; }
        String classe = selectedClasse();

        LocalAccountStore store = new LocalAccountStore(this);
        if (store.findByEmail(email) != null) {
            toast("Un compte avec cet email existe déjà sur cet appareil.");
            return;
        }

        // PasswordHasher produces a hash and salt, and only these two go into the store alongside
        // name, email and class.
        PasswordHasher.Hashed h = PasswordHasher.hash(pass);
        LocalAccountStore.LocalAccount acc =
                store.create(name, email, h.hash, h.salt, classe);
        // A null result from create is reported with the same duplicate-email message as the
        // findByEmail check above.
        if (acc == null) {
            toast("Un compte avec cet email existe déjà sur cet appareil.");
            return;
        }

        // The plain password is handed to AccountSyncWorker under the new local id, for use when
        // the account is later sent to the server.
        AccountSyncWorker.rememberPasswordForSync(acc.localId, pass);

        // A local login is saved without a server token, and points start at 0 for the new
        // account.
        session.saveLocalLogin(acc.localId, name, email, classe);
        session.setPoints(0);
        toast("Compte créé sur cet appareil. Il sera synchronisé dès que tu auras Internet.");
        goMain();
    }

    /**
     * Reads the class radio buttons: "ns4" or "prefac" when checked, otherwise "9e", which is also
     * what an empty selection yields.
     */
    private String selectedClasse() {
        RadioButton ns4 = findViewById(R.id.rbNs4);
        RadioButton prefac = findViewById(R.id.rbPrefac);
        if (ns4.isChecked()) return "ns4";
        if (prefac.isChecked()) return "prefac";
        return "9e";
    }

    // ─── Google Sign-In ───────────────────────────────────────────
    private void setupGoogle() {
        // ID client OAuth 2.0 de type « application Web ».
        GoogleSignInOptions opts = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(Config.GOOGLE_WEB_CLIENT_ID)
                .requestEmail().requestProfile().build();
        googleClient = GoogleSignIn.getClient(this, opts);

        // The launcher is registered from onCreate through setupGoogle, because
        // registerForActivityResult must be called before the activity is started.
        googleLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
                try {
                    GoogleSignInAccount acc = task.getResult(ApiException.class);
                    if (acc != null) sendGoogleToken(acc);
                } catch (ApiException e) {
                    setBusy(false);
                    // Sign-in failures surface as ApiException; busy is cleared and the status
                    // code is mapped to a readable message by googleError.
                    toast(googleError(e.getStatusCode()));
                }
            });
    }

    private void startGoogle() {
        setBusy(true);
        // Signing out of any cached account first means getSignInIntent shows the account picker
        // again instead of silently reusing the previous choice.
        googleClient.signOut().addOnCompleteListener(t -> googleLauncher.launch(googleClient.getSignInIntent()));
    }

    /**
     * The class comes from the current radio selection even in login mode, and the avatar is added
     * only when the account has a photo URL.
     */
    private void sendGoogleToken(GoogleSignInAccount acc) {
        JSONObject body = new JSONObject();
        try {
            body.put("id_token", acc.getIdToken());
            body.put("email", acc.getEmail());
            body.put("name", acc.getDisplayName());
            body.put("classe", selectedClasse());
            if (acc.getPhotoUrl() != null) body.put("avatar", acc.getPhotoUrl().toString());
        } catch (Exception ignored) {}

        ApiClient.post(Config.EP_GOOGLE, body, null, new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject data) { handleAuth(data); }
            @Override public void onError(String message) {
                setBusy(false);
                toast("Connexion Google : " + message);
            }
        });
    }

    /**
     * Known status codes get a specific message; any other code falls to the default and is shown
     * by its number in parentheses.
     */
    private String googleError(int code) {
        switch (code) {
            case GoogleSignInStatusCodes.SIGN_IN_CANCELLED: return "Connexion annulée.";
            case GoogleSignInStatusCodes.DEVELOPER_ERROR:   return "Configuration Google invalide (erreur 10) : SHA-1 ou nom de package incorrect.";
            case GoogleSignInStatusCodes.SIGN_IN_FAILED:    return "Échec Google. Vérifie l'empreinte SHA-1 dans Google Cloud Console.";
            case GoogleSignInStatusCodes.NETWORK_ERROR:     return "Pas de connexion Internet.";
            default:    return "Erreur Google (" + code + ").";
        }
    }

    /** Traite la réponse {token, user:{...}} commune aux deux méthodes. */
    private void handleAuth(JSONObject data) {
        setBusy(false);
        // Le jeton est lu sous "token", à défaut sous "access_token".
        String token = data.optString("token", data.optString("access_token", ""));
        JSONObject u = data.optJSONObject("user");
        if (token.isEmpty()) { toast("Réponse du serveur incomplète (jeton manquant)."); return; }

        // A missing user object falls back to name "Élève", class "9e", empty email and avatar,
        // and 0 points.
        String name = u != null ? u.optString("name", "Élève") : "Élève";
        String email = u != null ? u.optString("email", "") : "";
        String classe = u != null ? u.optString("classe", "9e") : "9e";
        String avatar = u != null ? u.optString("avatar", "") : "";
        int points = u != null ? u.optInt("points", 0) : 0;

        // The server's points total replaces any local value before the main screen opens.
        session.saveLogin(token, name, email, classe, avatar);
        session.setPoints(points);
        goMain();
    }

    private void goMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes this screen from the back stack.
        finish();
    }

    /**
     * Only the submit button is disabled; the Google, guest and mode toggle buttons stay
     * clickable.
     */
    private void setBusy(boolean busy) {
        loading.setVisibility(busy ? View.VISIBLE : View.GONE);
        btnSubmit.setEnabled(!busy);
    }

    private void toast(String m) { Toast.makeText(this, m, Toast.LENGTH_LONG).show(); }
}
