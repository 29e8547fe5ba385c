/*
 * Shows the profile tab: settings switches saved in SessionManager, rows leading to other screens,
 * and the account's identity, points, online status, avatar and local-account state. onCreateView
 * builds the view once and wires the switches and rows. onResume re-reads the session every time
 * the fragment is shown, so edits made in ProfileEditActivity appear on return. Logging out,
 * logging in as a guest, and resolving an account conflict all go through goAuth. goAuth restarts
 * the task on AuthActivity.
 */
package com.valtezo.app.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.valtezo.app.BuildConfig;
import com.valtezo.app.R;
import com.valtezo.app.data.LocalAccountStore;
import com.valtezo.app.data.ServerConfig;
import com.valtezo.app.data.SessionManager;
import com.valtezo.app.reminder.ReminderScheduler;

public class ProfileFragment extends Fragment {

    /**
     * Created in onCreateView and reused by onResume and the click handlers.
     */
    private SessionManager session;
    /**
     * Kept so onResume and the helpers can look up views after inflation.
     */
    private View root;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_profile, container, false);
        session = new SessionManager(requireContext());

        SwitchMaterial switchDark = root.findViewById(R.id.switchDarkMode);
        // Each switch gets its stored state before its listener is attached, so the initial
        // setChecked does not write back or trigger side effects.
        switchDark.setChecked(session.isDarkMode());
        switchDark.setOnCheckedChangeListener((b, isChecked) -> {
            session.setDarkMode(isChecked);
            // Sets the app-wide night mode, then recreates the host activity so the new theme
            // applies at once.
            AppCompatDelegate.setDefaultNightMode(isChecked
                    ? AppCompatDelegate.MODE_NIGHT_YES
                    : AppCompatDelegate.MODE_NIGHT_NO);
            if (getActivity() != null) getActivity().recreate();
        });

        SwitchMaterial switchSound = root.findViewById(R.id.switchSound);
        switchSound.setChecked(session.isSoundEnabled());
        switchSound.setOnCheckedChangeListener((b, v) -> session.setSoundEnabled(v));

        SwitchMaterial switchSync = root.findViewById(R.id.switchAutoSync);
        switchSync.setChecked(session.isAutoSync());
        switchSync.setOnCheckedChangeListener((b, v) -> session.setAutoSync(v));

        SwitchMaterial switchReminders = root.findViewById(R.id.switchReminders);
        switchReminders.setChecked(session.isRemindersEnabled());
        switchReminders.setOnCheckedChangeListener((b, v) -> {
            session.setRemindersEnabled(v);
            // Reminder scheduling follows the switch: on schedules every reminder, off cancels
            // them all.
            if (v) ReminderScheduler.scheduleAll(requireContext());
            else ReminderScheduler.cancelAll(requireContext());
        });

        root.findViewById(R.id.rowAbout)
                .setOnClickListener(v -> startActivity(new Intent(requireContext(), AboutActivity.class)));
        root.findViewById(R.id.rowContact)
                .setOnClickListener(v -> startActivity(new Intent(requireContext(), ContactActivity.class)));
        root.findViewById(R.id.rowLogout).setOnClickListener(v -> confirmLogout());

        root.findViewById(R.id.rowEditProfile).setOnClickListener(v -> {
            // Guests are sent to sign-in instead of the edit screen.
            if (!session.isLoggedIn()) { goAuth(); return; }
            startActivity(new Intent(requireContext(), ProfileEditActivity.class));
        });

        ((TextView) root.findViewById(R.id.versionText)).setText("Quiz Ayiti v" + BuildConfig.VERSION_NAME);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((TextView) root.findViewById(R.id.profName)).setText(session.getName());
        ((TextView) root.findViewById(R.id.profEmail)).setText(session.getEmail());
        ((TextView) root.findViewById(R.id.profPoints))
                .setText(session.getPoints() + " points");
        ((TextView) root.findViewById(R.id.logoutLabel))
                .setText(session.isLoggedIn() ? "Se déconnecter" : "Se connecter");
        loadAvatar();
        // Shown online only for a logged-in session that also reports being online; guests always
        // get the grey dot.
        boolean online = session.isLoggedIn() && session.isOnline();
        View dot = root.findViewById(R.id.profOnlineDot);
        TextView label = root.findViewById(R.id.profOnlineLabel);
        // Null checks let layouts without the status views still work.
        if (dot != null) dot.setBackgroundResource(online ? R.drawable.bg_dot_green : R.drawable.bg_dot_grey);
        if (label != null) label.setText(statusLabel(online));
        renderLocalAccountBanner();
    }

    /**
     * Section "compte local / à vérifier". Affiche l'état du LocalAccount
     * correspondant au compte actuellement chargé, retrouvé par son localAccountId.
     */
    private void renderLocalAccountBanner() {
        View banner = root.findViewById(R.id.localAccountBanner);
        if (banner == null) return;
        String localId = session.getLocalAccountId();
        // A session with no local account id never shows the banner.
        if (localId == null || localId.isEmpty()) {
            banner.setVisibility(View.GONE);
            return;
        }
        LocalAccountStore store = new LocalAccountStore(requireContext());
        // An id with no stored account hides the banner as well.
        LocalAccountStore.LocalAccount acc = store.findByLocalId(localId);
        if (acc == null) {
            banner.setVisibility(View.GONE);
            return;
        }
        TextView title = root.findViewById(R.id.localAccountTitle);
        TextView msg = root.findViewById(R.id.localAccountMessage);
        View btnResolve = root.findViewById(R.id.btnResolveLocalAccount);
        // Only "pending", "syncing" and "conflict" show the banner; any other status hides it.
        // Only a conflict shows the resolve button, which leads to the sign-in screen.
        switch (acc.status) {
            case "pending":
                banner.setVisibility(View.VISIBLE);
                title.setText("Compte en attente de synchronisation");
                msg.setText("Tu joues normalement, tes points sont comptés. Ce compte sera créé sur le serveur dès qu'une connexion Internet sera disponible.");
                btnResolve.setVisibility(View.GONE);
                break;
            case "syncing":
                banner.setVisibility(View.VISIBLE);
                title.setText("Synchronisation en cours");
                msg.setText("Ton compte est en train d'être créé sur le serveur.");
                btnResolve.setVisibility(View.GONE);
                break;
            case "conflict":
                banner.setVisibility(View.VISIBLE);
                title.setText("Action requise");
                // Uses the stored conflict message when there is one, and a generic email-in-use
                // text otherwise.
                msg.setText(acc.conflictMessage != null ? acc.conflictMessage
                        : "Cette adresse email est déjà utilisée par un autre compte.");
                btnResolve.setVisibility(View.VISIBLE);
                btnResolve.setOnClickListener(v -> goAuth());
                break;
            default:
                banner.setVisibility(View.GONE);
                break;
        }
    }

    private String statusLabel(boolean online) {
        if (!session.isLoggedIn()) return "Invité";
        if (online) return "En ligne";
        // Chooses the offline text from the days left before re-verification. For example, 3 gives
        // "Hors-ligne — reconnexion dans 3 j", 0 or less asks to reconnect, and more than 5 gives
        // plain "Hors-ligne".
        int days = session.daysUntilReverify();
        if (days <= 0) return "Reconnecte-toi dès que possible";
        if (days <= 5) return "Hors-ligne — reconnexion dans " + days + " j";
        return "Hors-ligne";
    }

    private void loadAvatar() {
        final ImageView avatar = root.findViewById(R.id.profAvatar);
        if (avatar == null) return;
        // A relative path is joined to the active server URL, adding a slash if needed. For
        // example, "uploads/a.png" becomes "<active url>/uploads/a.png", and a full http or https
        // URL is used unchanged.
        String raw = session.getAvatar();
        // A null or blank avatar keeps the default icon and skips the network load.
        if (raw == null || raw.trim().isEmpty()) {
            resetAvatarToDefault(avatar);
            return;
        }
        // Un chemin relatif est rendu absolu sur le serveur actif.
        String url = (raw.startsWith("http://") || raw.startsWith("https://"))
                ? raw : ServerConfig.getActiveUrl(requireContext()) + (raw.startsWith("/") ? raw : "/" + raw);
        // Le fond et le padding de l'icône par défaut sont retirés avant le chargement ;
        // en cas d'échec du téléchargement, on revient à l'icône par défaut.
        avatar.setPadding(0, 0, 0, 0);
        avatar.setBackground(null);
        // Glide.with(this) ties the request to the fragment's lifecycle, and circleCrop shows the
        // photo as a circle.
        Glide.with(this)
                .load(url)
                .circleCrop()
                .placeholder(R.drawable.bg_circle_blue)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Once the fragment is detached there is no activity to post to. Returning
                        // false then leaves Glide's usual failure handling.
                        if (getActivity() == null) return false;
                        // Posted to the UI thread because the view is changed outside Glide's own
                        // target update.
                        requireActivity().runOnUiThread(() -> resetAvatarToDefault(avatar));
                        // Returning true marks the failure as handled, so Glide does not put its
                        // placeholder over the restored default icon.
                        return true;
                    }
                    // Returning false lets Glide set the loaded drawable on the view.
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                   DataSource dataSource, boolean isFirstResource) { return false; }
                })
                .into(avatar);
    }

    /** Réapplique l'icône profil par défaut sur fond rond bleu, avec son padding. */
    private void resetAvatarToDefault(ImageView avatar) {
        avatar.setImageResource(R.drawable.ic_user);
        avatar.setBackgroundResource(R.drawable.bg_circle_blue);
        // Converts 16 dp to pixels; at density 2.0 this gives 32 px on each side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        avatar.setPadding(pad, pad, pad, pad);
    }

    private void confirmLogout() {
        // Guests see this row labelled "Se connecter", so it goes straight to sign-in without a
        // dialog.
        if (!session.isLoggedIn()) { goAuth(); return; }
        new AlertDialog.Builder(requireContext())
                .setTitle("Se déconnecter ?")
                .setMessage("Tes questions restent disponibles hors-ligne.")
                .setPositiveButton("Se déconnecter", (d, w) -> {
                    // The session is cleared before the switch to the auth screen.
                    session.logout();
                    goAuth();
                })
                .setNegativeButton("Annuler", null)
                .show();
    }

    private void goAuth() {
        Intent i = new Intent(requireContext(), AuthActivity.class);
        // NEW_TASK with CLEAR_TASK removes the current screens, so back from AuthActivity cannot
        // return to this profile. finish then closes the host activity too.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        requireActivity().finish();
    }
}
