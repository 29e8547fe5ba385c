/*
 * Builds the home tab: cards that open the other activities, a greeting with the user's stats, a
 * last-sync line and an online badge. onCreateView inflates the view once and creates the session
 * and store. refresh re-reads every displayed value from SessionManager whenever the fragment
 * resumes and when pull-to-refresh settles. While the fragment is resumed and the user is logged
 * in, a Runnable on a main-thread Handler sends a heartbeat at once and then every 45 seconds, and
 * onPause removes it. Each heartbeat reply, whether success or error, redraws the badge from
 * locally stored session state.
 */
package com.valtezo.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valtezo.app.Config;
import com.valtezo.app.R;
import com.valtezo.app.api.ApiClient;
import com.valtezo.app.data.PendingSync;
import com.valtezo.app.data.QuestionStore;
import com.valtezo.app.data.SessionManager;
import com.valtezo.app.data.SyncWorker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class HomeFragment extends Fragment {

    /** Interval between two heartbeats while the user is logged in. */
    private static final long HEARTBEAT_INTERVAL_MS = 45_000L;

    /**
     * Set in onCreateView and cleared in onDestroyView; asynchronous callbacks check it for null
     * before touching any view.
     */
    private View root;
    private SessionManager session;
    private QuestionStore store;

    /**
     * Bound to the main looper, so every heartbeat run and the badge update that follows it
     * execute on the UI thread.
     */
    private final Handler heartbeatHandler = new Handler(Looper.getMainLooper());
    /**
     * Keeps the Runnable that was last posted, so stopHeartbeatLoop can remove exactly that
     * callback.
     */
    private Runnable heartbeatRunnable;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_home, container, false);
        session = new SessionManager(requireContext());
        store = QuestionStore.get(requireContext());

        // "qcm" and "exam" reach PickerActivity as its "mode" extra; the other cards start their
        // activity with no extras.
        root.findViewById(R.id.cardQcm).setOnClickListener(
                v -> openPicker("qcm"));
        root.findViewById(R.id.cardExam).setOnClickListener(
                v -> openPicker("exam"));
        root.findViewById(R.id.cardSimulation).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), SimulationActivity.class)));
        root.findViewById(R.id.cardExams).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), ExamsActivity.class)));
        root.findViewById(R.id.cardCartes).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), CartesActivity.class)));
        root.findViewById(R.id.cardGbAi).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), GbAiActivity.class)));
        root.findViewById(R.id.btnHomeGbAi).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), GbAiActivity.class)));
        root.findViewById(R.id.btnHomeSearch).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), SearchActivity.class)));

        root.findViewById(R.id.cardUpdate).setOnClickListener(v -> syncNow());

        // Pull-to-refresh: starts a sync and a heartbeat in a single tap.
        // The spinner stays up for a moment before the stats are re-read.
        SwipeRefreshLayout swipe = root.findViewById(R.id.swipeHome);
        swipe.setOnRefreshListener(() -> {
            syncNow();
            sendHeartbeat();
            // refresh runs after a fixed 2500 ms and does not wait for the sync or the heartbeat
            // to finish, so a result that arrives later shows only on the next refresh.
            swipe.postDelayed(() -> {
                swipe.setRefreshing(false);
                refresh();      // re-read points/streak/last-sync right away
            }, 2500);
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reading on every resume picks up values that changed while another activity was in
        // front.
        refresh();
        // For guests this only draws the badge; for logged-in users it starts the periodic
        // heartbeat.
        startHeartbeatLoop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        root = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume; without it the self-reposting Runnable would keep sending
        // heartbeats after the tab leaves the screen.
        stopHeartbeatLoop();
    }

    private void openPicker(String mode) {
        Intent i = new Intent(requireContext(), PickerActivity.class);
        i.putExtra("mode", mode);
        startActivity(i);
    }

    private void syncNow() {
        // The sync runs in the background; nothing to track here.
        SyncWorker.syncNow(requireContext());
        Toast.makeText(requireContext(),
                "Mise à jour lancée. Elle se poursuit en arrière-plan.",
                Toast.LENGTH_SHORT).show();
    }

    private void startHeartbeatLoop() {
        // Guests get no loop, only a badge update so the guest label is shown.
        if (!session.isLoggedIn()) { updateOnlineBadge(); return; }
        // Removing any earlier Runnable first keeps repeated resumes from stacking two loops,
        // which would double the ping rate.
        stopHeartbeatLoop();
        heartbeatRunnable = new Runnable() {
            @Override public void run() {
                sendHeartbeat();
                // The Runnable reposts itself after each send: the first run happens at once
                // through post, then one every HEARTBEAT_INTERVAL_MS (45 000 ms) until it is
                // removed.
                heartbeatHandler.postDelayed(this, HEARTBEAT_INTERVAL_MS);
            }
        };
        heartbeatHandler.post(heartbeatRunnable);
    }

    private void stopHeartbeatLoop() {
        if (heartbeatRunnable != null) heartbeatHandler.removeCallbacks(heartbeatRunnable);
    }

    /**
     * Pings /api/heartbeat so this user's "online" status stays current.
     * Failures show no message; the badge is simply refreshed.
     */
    private void sendHeartbeat() {
        // Guests and accounts whose local sign-up is still pending send nothing, and the badge is
        // left as it is.
        if (!session.isLoggedIn()) return;
        if (session.isLocalAccountPending()) return;

        ApiClient.post(Config.EP_HEARTBEAT, new JSONObject(), session.getToken(),
                new ApiClient.Callback() {
                    @Override public void onSuccess(JSONObject data) {
                        // The success time is stored in the session before the badge is redrawn
                        // from that session state.
                        session.setLastHeartbeat(System.currentTimeMillis());
                        if (root != null) updateOnlineBadge();
                    }
                    @Override public void onError(String message) {
                        if (root != null) updateOnlineBadge();
                    }
                });
    }

    /**
     * Shows a green dot when the logged-in user is considered online
     * (see SessionManager.isOnline()), grey otherwise. Reads local state
     * only; never makes its own request.
     */
    private void updateOnlineBadge() {
        if (root == null) return;
        View dot = root.findViewById(R.id.onlineDot);
        TextView label = root.findViewById(R.id.onlineLabel);
        // A guest is never shown as online. The label has three cases: online, offline for a
        // logged-in user who is not online, and "Invité" for guests.
        boolean online = session.isLoggedIn() && session.isOnline();
        if (dot != null) dot.setBackgroundResource(online ? R.drawable.bg_dot_green : R.drawable.bg_dot_grey);
        if (label != null) label.setText(online
                ? getString(R.string.online_label)
                : (session.isLoggedIn() ? getString(R.string.offline_label) : "Invité"));
    }

    private void refresh() {
        if (root == null) return;
        ((TextView) root.findViewById(R.id.homeHello))
                .setText("Bonjou, " + firstName() + " !");
        ((TextView) root.findViewById(R.id.statPoints))
                .setText(String.valueOf(session.getPoints()));
        ((TextView) root.findViewById(R.id.statClasse))
                .setText(QuestionStore.classeLabel(session.getClasse()));
        // touchStreak is called before getStreak on every refresh, so whatever it changes is
        // already included in the number shown.
        session.touchStreak();
        ((TextView) root.findViewById(R.id.statStreak))
                .setText(String.valueOf(session.getStreak()));

        // Flashcards are shown only for the 9e classe.
        root.findViewById(R.id.cardCartes).setVisibility(
                "9e".equals(session.getClasse()) ? View.VISIBLE : View.GONE);

        // Push anything queued locally.
        PendingSync.flush(requireContext());

        // A stored value of 0 reads as never synced; any other value is formatted as
        // day/month/year and 24-hour time in the French locale.
        TextView last = root.findViewById(R.id.lastSyncText);
        long t = session.getLastSync();
        last.setText(t == 0 ? "jamais synchronisé"
                : "dernière : " + new SimpleDateFormat("dd/MM/yyyy HH:mm",
                Locale.FRANCE).format(new Date(t)));

        updateOnlineBadge();
    }

    /**
     * A null or blank name gives "Invité". Otherwise the name is trimmed and split on runs of
     * whitespace, so "  A  B " gives "A".
     */
    private String firstName() {
        String n = session.getName();
        if (n == null || n.trim().isEmpty()) return "Invité";
        // Greet with the first word of the stored name.
        return n.trim().split("\\s+")[0];
    }
}
