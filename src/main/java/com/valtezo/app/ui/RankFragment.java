/*
 * Shows the leaderboard tab: a RecyclerView driven by RankAdapter, a message line for empty or
 * logged-out states, and pull-to-refresh. load runs when the view is created and again on every
 * resume, and goes through LeaderboardCache.loadThenRefresh. A swipe calls
 * LeaderboardCache.refresh instead. Both callbacks pass their results to renderItems and
 * renderHeader. renderHeader turns the rank, data timestamp and cache/error flags into the
 * header's rank text, sync text and dot colour. It also remembers the rank text for the offline
 * swipe case.
 */
package com.valtezo.app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valtezo.app.R;
import com.valtezo.app.data.LeaderboardCache;
import com.valtezo.app.data.SessionManager;
import com.valtezo.app.model.LeaderboardEntry;
import com.valtezo.app.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class RankFragment extends Fragment {

    private RankAdapter adapter;
    private TextView message;
    private SessionManager session;
    private SwipeRefreshLayout swipe;
    private View root;
    /**
     * Holds the last computed rank line, so an offline swipe can change the sync text without
     * losing the rank.
     */
    private String lastMyRankLabel = "Gagne des points en réussissant tes quiz";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_rank, container, false);
        session = new SessionManager(requireContext());
        message = root.findViewById(R.id.rankMessage);
        swipe = root.findViewById(R.id.swipeRank);

        RecyclerView list = root.findViewById(R.id.listRank);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new RankAdapter();
        list.setAdapter(adapter);

        swipe.setOnRefreshListener(this::forceRefresh);

        load();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every return to the tab. On first display, load runs from both onCreateView
        // and here.
        load();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // root doubles as a flag: the load callbacks check it to skip work once the view is gone.
        root = null;
    }

    private void load() {
        // Logged-out users get an empty list, the default header and a sign-in prompt, and no
        // leaderboard request is made.
        if (!session.isLoggedIn()) {
            adapter.setItems(new ArrayList<>());
            adapter.setHeaderInfo("Gagne des points en réussissant tes quiz", "", R.drawable.bg_dot_grey);
            message.setVisibility(View.VISIBLE);
            message.setText("Connecte-toi pour voir le classement et y apparaître.");
            return;
        }

        LeaderboardCache.loadThenRefresh(requireContext(), (items, myRank, updatedAt, fromCache, error) -> {
            // Ignores callbacks that arrive after the view was dropped; onDestroyView clears root.
            if (root == null) return;
            renderItems(items);
            renderHeader(myRank, updatedAt, fromCache, error, items.length());
            // Stops the swipe spinner, whether the refresh came from a swipe or from load.
            swipe.setRefreshing(false);
        });
    }

    private void forceRefresh() {
        if (!session.isLoggedIn()) {
            swipe.setRefreshing(false);
            return;
        }
        // Checked before refreshing so that, offline, only the sync text changes and the current
        // list stays shown.
        if (!NetworkUtils.isOnline(requireContext())) {
            swipe.setRefreshing(false);
            adapter.setHeaderInfo(currentMyRankLabel(), "Hors-ligne", R.drawable.bg_dot_grey);
            return;
        }
        LeaderboardCache.refresh(requireContext(), (items, myRank, updatedAt, fromCache, error) -> {
            if (root == null) return;
            renderItems(items);
            renderHeader(myRank, updatedAt, fromCache, error, items.length());
            swipe.setRefreshing(false);
        });
    }

    private void renderItems(JSONArray arr) {
        List<LeaderboardEntry> all = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            // Rank is the array position plus one. A null element is skipped, but its position is
            // still used up.
            if (o != null) all.add(LeaderboardEntry.fromJson(o, i + 1));
        }
        adapter.setItems(all);
        // The message shows only when the list is empty, and its text depends on whether the
        // device is online.
        message.setVisibility(all.isEmpty() ? View.VISIBLE : View.GONE);
        if (all.isEmpty()) {
            message.setText(NetworkUtils.isOnline(requireContext())
                ? "Aucun classement pour le moment."
                : "Connexion Internet requise pour afficher le classement.");
        }
    }

    private String currentMyRankLabel() {
        return lastMyRankLabel;
    }

    private void renderHeader(int myRank, long updatedAt, boolean fromCache, String error, int listSize) {
        // Example: myRank 4 with 350 points gives "Ton rang : #4 — 350 points". A rank of 0 or
        // less shows the points only.
        lastMyRankLabel = myRank > 0
            ? "Ton rang : #" + myRank + " — " + session.getPoints() + " points"
            : "Tu as " + session.getPoints() + " points";

        String syncLine;
        int dotRes;
        // An updatedAt of 0 means there is no data timestamp. An empty list then gets a blank sync
        // line, and a non-empty one shows offline.
        if (updatedAt == 0L) {
            syncLine = listSize == 0 ? "" : "Hors-ligne";
            dotRes = R.drawable.bg_dot_grey;
        } else {
            // Example: 45 minutes gives "il y a 45 min", and 125 minutes becomes 2 hours, giving
            // "il y a 2 h".
            long ageMin = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - updatedAt);
            String agoLabel;
            if (ageMin < 1) agoLabel = "à l'instant";
            else if (ageMin < 60) agoLabel = "il y a " + ageMin + " min";
            else agoLabel = "il y a " + TimeUnit.MINUTES.toHours(ageMin) + " h";

            // Cached data gets a grey dot, with the offline wording when an error came back. Fresh
            // data gets a green dot and "À jour".
            if (fromCache) {
                dotRes = R.drawable.bg_dot_grey;
                syncLine = error != null
                    ? "Hors-ligne — dernière mise à jour " + agoLabel
                    : "Mis à jour " + agoLabel;
            } else {
                dotRes = R.drawable.bg_dot_green;
                syncLine = "À jour";
            }
        }
        adapter.setHeaderInfo(lastMyRankLabel, syncLine, dotRes);
    }
}
