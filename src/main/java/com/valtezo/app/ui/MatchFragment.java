/*
 * Shows the server's match lobby in a WebView, only for accounts already registered on the server.
 * onCreateView shows one of three panels: an explanation for guests or accounts pending sync, the
 * offline panel, or the swipe-refresh container holding the WebView. Every load goes through
 * attemptLoad, which checks connectivity, switches to the connected panel and opens a bridge URL
 * that carries the session token. Page errors, refreshes without a network and the retry button
 * move between these panels. onResume retries while the offline panel is showing, and MainActivity
 * calls handleBack so Back first walks the WebView's history.
 */
package com.valtezo.app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valtezo.app.Config;
import com.valtezo.app.R;
import com.valtezo.app.data.ServerConfig;
import com.valtezo.app.data.SessionManager;
import com.valtezo.app.util.NetworkUtils;
import com.valtezo.app.util.OfflineStateHelper;

/**
 * Live "Match" tab: shows the server's match page inside a WebView.
 */
public class MatchFragment extends Fragment {

    private View root;
    private SessionManager session;
    private WebView web;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle state) {
        root = inflater.inflate(R.layout.fragment_match, container, false);
        session = new SessionManager(requireContext());

        final View guestState = root.findViewById(R.id.matchGuestState);
        final View offlineState = root.findViewById(R.id.offlineState);
        final SwipeRefreshLayout swipe = root.findViewById(R.id.swipeMatch);
        web = root.findViewById(R.id.matchWebView);
        final ProgressBar progress = root.findViewById(R.id.matchProgress);

        // Match needs an account already registered on the server; guests
        // and accounts still waiting for their sync (see
        // SessionManager.isLocalAccountPending) get an explanation instead.
        if (!session.isLoggedIn() || session.isLocalAccountPending()) {
            offlineState.setVisibility(View.GONE);
            swipe.setVisibility(View.GONE);
            guestState.setVisibility(View.VISIBLE);

            android.widget.TextView title = root.findViewById(R.id.matchGuestTitle);
            android.widget.TextView subtitle = root.findViewById(R.id.matchGuestSubtitle);
            Button loginBtn = root.findViewById(R.id.btnMatchLogin);
            // A pending account is already signed in locally, so it gets no login button, only a
            // wait message.
            if (session.isLocalAccountPending()) {
                title.setText("Ton compte se synchronise");
                subtitle.setText("Le Match en ligne sera disponible dès que ton compte sera créé sur le serveur — automatique, dès que tu as Internet. Continue de jouer normalement en attendant.");
                loginBtn.setVisibility(View.GONE);
            } else {
                title.setText("Connecte-toi pour défier d'autres élèves");
                subtitle.setText("Les matchs en ligne sont réservés aux comptes connectés.");
                loginBtn.setVisibility(View.VISIBLE);
                loginBtn.setOnClickListener(v -> startActivity(new Intent(requireContext(), AuthActivity.class)));
            }
            // Returning here skips setupWebView and attemptLoad, so no page is ever requested for
            // these users.
            return root;
        }
        guestState.setVisibility(View.GONE);

        // Tapping retry on the offline state reruns a normal load attempt.
        View retryBtn = root.findViewById(R.id.btnOfflineRetry);
        if (retryBtn != null) retryBtn.setOnClickListener(v -> attemptLoad());

        setupWebView(progress);

        swipe.setOnRefreshListener(() -> {
            // Without a network the refresh does not reload; the spinner stops and the offline
            // panel replaces the page.
            if (!NetworkUtils.isOnline(requireContext())) {
                swipe.setRefreshing(false);
                showNoNetwork();
                return;
            }
            web.reload();
            // The spinner is hidden after a fixed 1200 ms, whether or not the reload has finished.
            swipe.postDelayed(() -> swipe.setRefreshing(false), 1200);
        });

        // The connection is checked first; without Internet the offline
        // state is shown instead of a blank page.
        attemptLoad();
        return root;
    }

    /**
     * Loads the lobby page, but only if the network is reachable;
     * otherwise shows the no-network state.
     */
    private void attemptLoad() {
        if (!NetworkUtils.isOnline(requireContext())) { showNoNetwork(); return; }
        // The connected panel is shown before loading, so a previously shown offline panel is
        // hidden while the page loads.
        showConnected();
        loadLobby(session);
    }

    /** Shows the no-network state and hides the page. */
    private void showNoNetwork() {
        View offlineState = root.findViewById(R.id.offlineState);
        SwipeRefreshLayout swipe = root.findViewById(R.id.swipeMatch);
        OfflineStateHelper.showNoNetwork(offlineState);
        if (swipe != null) swipe.setVisibility(View.GONE);
    }

    /** Shows the server-unavailable state when the page failed to load. */
    private void showServerUnavailable() {
        View offlineState = root.findViewById(R.id.offlineState);
        SwipeRefreshLayout swipe = root.findViewById(R.id.swipeMatch);
        OfflineStateHelper.showServerUnavailable(offlineState);
        if (swipe != null) swipe.setVisibility(View.GONE);
    }

    private void showConnected() {
        View offlineState = root.findViewById(R.id.offlineState);
        SwipeRefreshLayout swipe = root.findViewById(R.id.swipeMatch);
        if (offlineState != null) offlineState.setVisibility(View.GONE);
        if (swipe != null) swipe.setVisibility(View.VISIBLE);
    }

    /** Assumes root is already inflated (only ever called from the same onCreateView flow as the view lookups above). */
    private void setupWebView(final ProgressBar progress) {
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String url) {
                if (progress != null) progress.setVisibility(View.GONE);
            }

            @Override public void onReceivedError(WebView v, int code, String desc, String failingUrl) {
                // A load error is shown as the server being unreachable.
                showServerUnavailable();
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView v, int newProgress) {
                if (progress == null) return;
                progress.setProgress(newProgress);
                // The bar is visible below 100 and hidden at 100; onPageFinished also hides it.
                progress.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void loadLobby(SessionManager session) {
        // Joins the active server URL with /app/bridge, the URL-encoded token and to=match; for
        // example, a space in the token becomes %20.
        String url = ServerConfig.getActiveUrl(requireContext())
                + Config.MATCH_BRIDGE_PATH + "?token=" + Uri.encode(session.getToken()) + "&to=match";
        web.loadUrl(url);
    }

    /** Returns whether this back press was handled by walking this WebView's own history (used by MainActivity.onBackPressed). */
    public boolean handleBack() {
        // Only a shown WebView (its parents visible too) with history consumes Back; otherwise it
        // returns false and MainActivity handles the press.
        if (web != null && web.isShown() && web.canGoBack()) {
            web.goBack();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the offline state is showing, retry the load when the tab
        // is re-entered.
        if (root != null && session != null && session.isLoggedIn()
                && root.findViewById(R.id.offlineState).getVisibility() == View.VISIBLE) {
            attemptLoad();
        }
    }
}
