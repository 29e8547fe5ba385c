/*
 * Lists accounts created on this device that the server does not know yet, and lets the user sign
 * in as one of them offline. onCreate reads the unsynced list once from LocalAccountStore and
 * hands it to the inner adapter; tapping a row calls promptPassword. That method either explains a
 * conflict or asks for the account's password. A matching password leads to activateAccount, which
 * writes a local login into SessionManager, passes the password to AccountSyncWorker and restarts
 * the app at MainActivity in a fresh task. The list is not reloaded while the activity stays open,
 * so status changes appear only on the next visit.
 */
package com.valtezo.app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valtezo.app.R;
import com.valtezo.app.data.LocalAccountStore;
import com.valtezo.app.data.PasswordHasher;
import com.valtezo.app.data.SessionManager;
import com.valtezo.app.util.InitialsAvatar;

import java.util.List;

/**
 * Lists the accounts stored on this device (see LocalAccountStore) that
 * have not been synced to the server yet. Tapping one asks for that
 * account's password and, on a match, signs in locally as that account
 * and opens the main app; AccountSyncWorker takes care of the sync.
 */
public class LocalAccountsActivity extends AppCompatActivity {

    private LocalAccountStore store;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_accounts);
        ((TextView) findViewById(R.id.topTitle)).setText("Comptes sur cet appareil");
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        store = new LocalAccountStore(this);

        RecyclerView list = findViewById(R.id.localAccountsList);
        list.setLayoutManager(new LinearLayoutManager(this));
        // Read once here; an empty result shows the placeholder view in place of rows.
        List<LocalAccountStore.LocalAccount> accounts = store.listUnsynced();
        list.setAdapter(new Adapter(accounts));

        findViewById(R.id.localAccountsEmpty).setVisibility(
                accounts.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void promptPassword(LocalAccountStore.LocalAccount acc) {
        // A conflicted account only gets an explanation and never a password prompt, so it cannot
        // be signed into from this screen; a generic message is used when conflictMessage is null.
        if ("conflict".equals(acc.status)) {
            new AlertDialog.Builder(this)
                    .setTitle("Ce compte a un problème")
                    .setMessage(acc.conflictMessage != null
                            ? acc.conflictMessage
                            : "Cette adresse email est déjà utilisée par un autre compte.")
                    .setPositiveButton("Compris", null)
                    .show();
            return;
        }

        EditText input = new EditText(this);
        // Combining the text class with the password variation masks the typed characters.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setHint("Mot de passe");

        new AlertDialog.Builder(this)
                .setTitle(acc.name)
                .setMessage(acc.email)
                .setView(wrapWithPadding(input))
                .setPositiveButton("Continuer", (d, w) -> {
                    String pass = input.getText().toString();
                    // The typed text is checked against the account's stored salt and hash. On a
                    // mismatch only a toast appears; the dialog closes on the button press, so the
                    // user must tap the row again to retry.
                    if (!PasswordHasher.verify(pass, acc.salt, acc.passwordHash)) {
                        Toast.makeText(this, "Mot de passe incorrect.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    activateAccount(acc, pass);
                })
                .setNegativeButton("Annuler", null)
                .show();
    }

    private void activateAccount(LocalAccountStore.LocalAccount acc, String plaintextPassword) {
        SessionManager session = new SessionManager(this);
        // Replaces the current session with this account's identity and copies its locally earned
        // points, so the home screen shows them.
        session.saveLocalLogin(acc.localId, acc.name, acc.email, acc.classe);
        session.setPoints(acc.points);
        // Hands the password to AccountSyncWorker so it can log in with it
        // when this account gets synced.
        com.valtezo.app.data.AccountSyncWorker.rememberPasswordForSync(acc.localId, plaintextPassword);

        Intent i = new Intent(this, MainActivity.class);
        // CLEAR_TASK together with NEW_TASK drops the whole back stack, so Back from MainActivity
        // cannot return to this list; finish() removes this screen as well.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    private View wrapWithPadding(View view) {
        android.widget.FrameLayout wrap = new android.widget.FrameLayout(this);
        // 20 dp converted to pixels: at density 2.0 this gives 40 px on both sides, 20 px on top
        // and 0 at the bottom.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        wrap.setPadding(pad, pad / 2, pad, 0);
        view.setLayoutParams(new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        wrap.addView(view);
        return wrap;
    }

    /**
     * Keeps the list it was given and never reloads it, so rows reflect the statuses read in
     * onCreate.
     */
    private class Adapter extends RecyclerView.Adapter<Adapter.VH> {
        private final List<LocalAccountStore.LocalAccount> items;
        Adapter(List<LocalAccountStore.LocalAccount> items) { this.items = items; }

        @NonNull @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_local_account, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int position) {
            LocalAccountStore.LocalAccount a = items.get(position);
            h.name.setText(a.name);
            InitialsAvatar.applyTo(h.avatar, a.name);
            // "conflict" and "syncing" each have their own text; any other status shows the
            // waiting text with the account's points.
            switch (a.status) {
                case "conflict": h.status.setText("Action requise — appuie pour voir"); break;
                case "syncing":  h.status.setText("Synchronisation en cours…"); break;
                default:         h.status.setText("En attente de synchronisation — " + a.points + " points");
            }
            // The listener is rebound on every bind, so a recycled row opens the account now at
            // its position.
            h.itemView.setOnClickListener(v -> promptPassword(a));
        }

        @Override public int getItemCount() { return items.size(); }

        /**
         * Looks up the three row views once per inflated item, so binding needs no further
         * findViewById calls.
         */
        class VH extends RecyclerView.ViewHolder {
            TextView name, status;
            android.widget.ImageView avatar;
            VH(View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.laName);
                status = itemView.findViewById(R.id.laStatus);
                avatar = itemView.findViewById(R.id.laAvatar);
            }
        }
    }
}
