/*
 * Lets the user edit their profile, or only pick a class when opened as a mandatory step, and
 * submits it to the profile endpoint. onCreate wires the views, prefills them from SessionManager
 * and, when mandatory, locks the identity fields. save validates the form and collects the fields.
 * It sends them as multipart when a picked photo could be copied to the cache, and as JSON
 * otherwise. On success applyResult writes the returned user into the session, and the screen
 * finishes with RESULT_OK.
 */
package com.valtezo.app.ui;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.valtezo.app.Config;
import com.valtezo.app.R;
import com.valtezo.app.api.ApiClient;
import com.valtezo.app.data.SessionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Édition du profil (Modifier le profil). Envoie à /api/profile la classe et,
 * hors mode obligatoire, l'identité (first/last/username/email/phone/bio) et la
 * localisation (country/city). Si une photo a été choisie, l'envoi se fait en
 * multipart avec le champ avatar. En cas d'erreur, le message s'affiche en
 * rouge et l'écran reste ouvert.
 *
 * Mode obligatoire (EXTRA_MANDATORY=true) : seul le choix de classe est exigé ;
 * prénom, nom, nom d'utilisateur et email sont désactivés, et aucun autre champ
 * n'est envoyé.
 */
public class ProfileEditActivity extends AppCompatActivity {

    /**
     * Boolean extra; when it is absent the screen runs in normal edit mode.
     */
    public static final String EXTRA_MANDATORY = "mandatory";

    private EditText inFirst, inLast, inUsername, inEmail, inPhone, inBio, inCountry, inCity;
    private RadioGroup groupClasse;
    private ImageView avatarView;
    private TextView errorText;
    private ProgressBar progress;
    private MaterialButton btnSave;

    private SessionManager session;
    private boolean mandatory;
    private Uri pickedImageUri;

    /**
     * Registered as a field so the launcher exists before the activity starts. A cancelled pick
     * returns null and keeps any earlier choice and preview.
     */
    private final ActivityResultLauncher<String> pickImage =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                if (uri == null) return;
                pickedImageUri = uri;
                avatarView.setImageURI(uri);
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);
        session = new SessionManager(this);
        mandatory = getIntent().getBooleanExtra(EXTRA_MANDATORY, false);

        TextView title = findViewById(R.id.topTitle);
        title.setText(mandatory ? "Choisis ton niveau" : "Modifier le profil");

        View back = findViewById(R.id.btnBack);
        // INVISIBLE keeps the button's space in the layout. Leaving by back is also blocked in
        // onBackPressed.
        if (mandatory) back.setVisibility(View.INVISIBLE);
        else back.setOnClickListener(v -> finish());

        avatarView = findViewById(R.id.editAvatar);
        inFirst = findViewById(R.id.inputFirstName);
        inLast = findViewById(R.id.inputLastName);
        inUsername = findViewById(R.id.inputUsername);
        inEmail = findViewById(R.id.inputEmail);
        inPhone = findViewById(R.id.inputPhone);
        inBio = findViewById(R.id.inputBio);
        inCountry = findViewById(R.id.inputCountry);
        inCity = findViewById(R.id.inputCity);
        groupClasse = findViewById(R.id.groupClasse);
        errorText = findViewById(R.id.editError);
        progress = findViewById(R.id.editProgress);
        btnSave = findViewById(R.id.btnSaveProfile);

        findViewById(R.id.rowChangeAvatar).setOnClickListener(v -> pickImage.launch("image/*"));

        prefill();
        // Locking comes after prefill, so the disabled fields still show the stored values.
        if (mandatory) lockExceptClasse();
        btnSave.setOnClickListener(v -> save());
    }

    private void prefill() {
        inFirst.setText(session.getFirstName());
        inLast.setText(session.getLastName());
        inUsername.setText(session.getUsername());
        inEmail.setText(session.getEmail());
        inPhone.setText(session.getPhone());
        inBio.setText(session.getBio());
        inCountry.setText(session.getCountry());
        inCity.setText(session.getCity());
        // When the session still needs a class, no radio button is checked and the user must
        // choose. A stored code other than the three known ones also leaves none checked.
        String c = session.needsClasseSelection() ? "" : session.getClasse();
        if ("ns4".equals(c)) groupClasse.check(R.id.rbNs4);
        else if ("prefac".equals(c)) groupClasse.check(R.id.rbPrefac);
        else if ("9e".equals(c)) groupClasse.check(R.id.rb9e);
    }

    /**
     * Phone, bio, country and city stay editable here, but save does not send them in mandatory
     * mode.
     */
    private void lockExceptClasse() {
        findViewById(R.id.inputFirstName).setEnabled(false);
        findViewById(R.id.inputLastName).setEnabled(false);
        findViewById(R.id.inputUsername).setEnabled(false);
        findViewById(R.id.inputEmail).setEnabled(false);
    }

    /**
     * Maps the checked button to the class code sent to the server; with no button checked it
     * returns null.
     */
    private String selectedClasse() {
        int id = groupClasse.getCheckedRadioButtonId();
        if (id == R.id.rb9e) return "9e";
        if (id == R.id.rbNs4) return "ns4";
        if (id == R.id.rbPrefac) return "prefac";
        return null;
    }

    private void save() {
        String classe = selectedClasse();
        // A class is required in both modes.
        if (classe == null) { showError("Choisis ton niveau pour continuer."); return; }
        if (!mandatory) {
            // Trimming makes whitespace-only username or email count as empty.
            if (inUsername.getText().toString().trim().isEmpty() || inEmail.getText().toString().trim().isEmpty()) {
                showError("Le nom d'utilisateur et l'email sont obligatoires.");
                return;
            }
        }
        // The button stays disabled while a request is in flight, which stops a second submit.
        // Both callbacks enable it again.
        errorText.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        btnSave.setEnabled(false);

        // In mandatory mode the map holds only the class, so the JSON body is just {"classe":
        // "ns4"} for that choice.
        Map<String, String> fields = new HashMap<>();
        fields.put("classe", classe);
        if (!mandatory) {
            fields.put("first_name", inFirst.getText().toString().trim());
            fields.put("last_name", inLast.getText().toString().trim());
            fields.put("username", inUsername.getText().toString().trim());
            fields.put("email", inEmail.getText().toString().trim());
            fields.put("phone", inPhone.getText().toString().trim());
            fields.put("bio", inBio.getText().toString().trim());
            fields.put("country", inCountry.getText().toString().trim());
            fields.put("city", inCity.getText().toString().trim());
        }

        // copyToCache returns null on failure, so a failed copy falls back to the JSON request and
        // no avatar is sent.
        File imageFile = pickedImageUri != null ? copyToCache(pickedImageUri) : null;

        ApiClient.Callback cb = new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                progress.setVisibility(View.GONE);
                btnSave.setEnabled(true);
                // optJSONObject yields null when the response has no "user" object, and
                // applyResult then changes nothing. The screen still closes with RESULT_OK.
                applyResult(data.optJSONObject("user"));
                setResult(RESULT_OK);
                finish();
            }
            @Override
            public void onError(String message) {
                progress.setVisibility(View.GONE);
                btnSave.setEnabled(true);
                showError(message);
            }
        };
        if (imageFile != null) {
            ApiClient.postMultipart(Config.EP_PROFILE, fields, "avatar", imageFile, session.getToken(), cb);
        } else {
            JSONObject body = new JSONObject(fields);
            ApiClient.post(Config.EP_PROFILE, body, session.getToken(), cb);
        }
    }

    /** Persiste la réponse du serveur (classe + identité + points) dans la SessionManager. */
    private void applyResult(JSONObject user) {
        if (user == null) return;
        // Falls back to the class currently checked when the server omits "classe".
        session.setClasse(user.optString("classe", selectedClasse()));
        // Any key the server omits is stored as an empty string, replacing the old session value.
        session.saveProfileDetails(
                user.optString("first_name", ""),
                user.optString("last_name", ""),
                user.optString("username", ""),
                user.optString("phone", ""),
                user.optString("bio", ""),
                user.optString("country", ""),
                user.optString("city", "")
        );
        // Points are written only when present, so a missing key does not reset them to 0.
        if (user.has("points")) session.setPoints(user.optInt("points"));
    }

    private File copyToCache(Uri uri) {
        try {
            // A fixed name, so each upload overwrites the same cache file.
            File out = new File(getCacheDir(), "avatar_upload.jpg");
            try (InputStream in = getContentResolver().openInputStream(uri);
                 FileOutputStream fos = new FileOutputStream(out)) {
                byte[] buf = new byte[8192];
                int n;
                while (in != null && (n = in.read(buf)) != -1) fos.write(buf, 0, n);
            }
            return out;
        } catch (Exception e) { return null; }
    }

    private void showError(String msg) {
        errorText.setText(msg);
        errorText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // In mandatory mode back does nothing, so the screen can only close after a successful
        // save.
        if (mandatory) return; // retour bloqué en mode obligatoire
        super.onBackPressed();
    }
}
