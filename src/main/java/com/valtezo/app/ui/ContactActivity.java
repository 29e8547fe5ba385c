/*
 * Shows a contact form prefilled with the session's name and email, requires all four fields, and
 * posts them with the session token to the contact endpoint. While the request runs the send
 * button is disabled and labelled "Envoi…". Success thanks the user and closes the screen; failure
 * restores the button and shows the server's message.
 */
package com.valtezo.app.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.valtezo.app.Config;
import com.valtezo.app.R;
import com.valtezo.app.api.ApiClient;
import com.valtezo.app.data.SessionManager;

import org.json.JSONObject;

public class ContactActivity extends AppCompatActivity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_contact);
        ((TextView) findViewById(R.id.topTitle)).setText("Nous contacter");
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        SessionManager session = new SessionManager(this);
        final EditText name = findViewById(R.id.contactName);
        final EditText email = findViewById(R.id.contactEmail);
        final EditText subject = findViewById(R.id.contactSubject);
        final EditText message = findViewById(R.id.contactMessage);
        name.setText(session.getName());
        email.setText(session.getEmail());

        final MaterialButton send = findViewById(R.id.btnSendContact);
        send.setOnClickListener(v -> {
            String n = name.getText().toString().trim();
            String e = email.getText().toString().trim();
            String s = subject.getText().toString().trim();
            String m = message.getText().toString().trim();
            // Fields are trimmed first, so a field holding only spaces counts as empty.
            if (TextUtils.isEmpty(n) || TextUtils.isEmpty(e) || TextUtils.isEmpty(s) || TextUtils.isEmpty(m)) {
                toast("Remplis tous les champs."); return;
            }
            // The email check only requires an @ somewhere in the value.
            if (!e.contains("@")) { toast("Adresse email invalide."); return; }
            // Disabling the button during the request keeps repeated taps from sending the message
            // several times.
            send.setEnabled(false);
            send.setText("Envoi…");
            JSONObject body = new JSONObject();
            try {
                body.put("nom", n); body.put("email", e); body.put("sujet", s); body.put("message", m);
            } catch (Exception ignored) {}
            // The session token goes along as stored; the body carries the trimmed field values
            // under nom, email, sujet and message.
            ApiClient.post(Config.EP_CONTACT, body, session.getToken(), new ApiClient.Callback() {
                @Override public void onSuccess(JSONObject d) { toast("Message envoyé. Merci !"); finish(); }
                @Override public void onError(String msg) {
                    // Restoring the original label and enabling the button lets the user edit the
                    // form and try again.
                    send.setEnabled(true); send.setText("Envoyer le message");
                    toast("Envoi impossible : " + msg);
                }
            });
        });
    }
    private void toast(String m) { Toast.makeText(this, m, Toast.LENGTH_LONG).show(); }
}
