/*
 * Lets the user pick a simulation level, then loads the server's simulation page in an embedded
 * WebView. chooseLevel checks login, then local-account pending state, then the network, before
 * building a bridge URL from the session token and the level. The screen switches by visibility
 * between four states: picker, loading page, no network and server unavailable. pendingLevel keeps
 * the last choice so the retry button can repeat it. Back walks the WebView history first, then
 * returns to the picker, then closes.
 */
package com.valtezo.app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valtezo.app.Config;
import com.valtezo.app.R;
import com.valtezo.app.data.ServerConfig;
import com.valtezo.app.data.SessionManager;
import com.valtezo.app.util.NetworkUtils;
import com.valtezo.app.util.OfflineStateHelper;

/**
 * Simulation IA (9e, NS4, concours).
 *
 * On ouvre la page de simulation du serveur via un jeton : cette partie
 * de l'app nécessite une connexion.
 */
public class SimulationActivity extends AppCompatActivity {

    private WebView web;
    private ProgressBar progress;
    private ScrollView picker;
    private View offlineState;
    private SessionManager session;
    /**
     * Set before any check, so it holds the last level tapped even when login, account sync or the
     * network blocked it.
     */
    private String pendingLevel;
    /** Set when a level is loaded: its first page drops the history of the levels before it. */
    private boolean newLevel;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_simulation);
        session = new SessionManager(this);

        TextView title = findViewById(R.id.topTitle);
        if (title != null) title.setText("Simulation IA");
        View back = findViewById(R.id.btnBack);
        if (back != null) back.setOnClickListener(v -> handleBack());

        picker = findViewById(R.id.simPickerScroll);
        offlineState = findViewById(R.id.offlineState);
        progress = findViewById(R.id.simProgress);
        web = findViewById(R.id.simWebView);
        setupWebView();

        findViewById(R.id.simCard9e).setOnClickListener(v -> chooseLevel("simulation-9e"));
        findViewById(R.id.simCardNs4).setOnClickListener(v -> chooseLevel("simulation-ns4"));
        findViewById(R.id.simCardConcours).setOnClickListener(v -> chooseLevel("simulation-prefac"));

        View retry = findViewById(R.id.btnOfflineRetry);
        if (retry != null) retry.setOnClickListener(v -> {
            if (pendingLevel != null) chooseLevel(pendingLevel);
        });
    }

    private void chooseLevel(String level) {
        pendingLevel = level;
        // The login redirect does not resume the simulation; the user taps the level again after
        // signing in.
        if (!session.isLoggedIn()) {
            Intent i = new Intent(this, AuthActivity.class);
            startActivity(i);
            return;
        }
        if (session.isLocalAccountPending()) {
            Toast.makeText(this,
                    "Disponible dès que ton compte sera synchronisé avec le serveur (automatique).",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Offline is detected before loading, so the no-network state appears without waiting for
        // a WebView error.
        if (!NetworkUtils.isOnline(this)) { showNoNetwork(); return; }

        showLoading();
        // The token and the level are URL-encoded so reserved characters cannot break the query
        // string.
        String url = ServerConfig.getActiveUrl(this)
                + Config.MATCH_BRIDGE_PATH + "?token=" + Uri.encode(session.getToken())
                + "&to=" + Uri.encode(level);
        newLevel = true;
        web.loadUrl(url);
    }

    private void setupWebView() {
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
                if (newLevel) { view.clearHistory(); newLevel = false; }
            }
            // Any error reported through this callback replaces the page with the
            // server-unavailable state, hiding the WebView.
            @Override public void onReceivedError(WebView view, int code, String desc, String failingUrl) {
                showServerUnavailable();
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int p) {
                progress.setProgress(p);
                // Progress reaching 100 hides the bar, and onPageFinished hides it as well.
                progress.setVisibility(p >= 100 ? View.GONE : View.VISIBLE);
            }
        });
    }

    // ── États d'affichage ──

    private void showLoading() {
        picker.setVisibility(View.GONE);
        offlineState.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
        progress.setVisibility(View.VISIBLE);
    }

    private void showNoNetwork() {
        picker.setVisibility(View.GONE);
        web.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        // The offline view's content and visibility are left to OfflineStateHelper.
        OfflineStateHelper.showNoNetwork(offlineState);
    }

    private void showServerUnavailable() {
        picker.setVisibility(View.GONE);
        web.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        OfflineStateHelper.showServerUnavailable(offlineState);
    }

    private void showPicker() {
        offlineState.setVisibility(View.GONE);
        web.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
        picker.setVisibility(View.VISIBLE);
    }

    private void handleBack() {
        // When the page can go back, Back moves through its history. A visible page with no
        // history, or an error view, returns to the picker. Only from the picker does Back close
        // the activity.
        if (web.getVisibility() == View.VISIBLE && web.canGoBack()) web.goBack();
        else if (web.getVisibility() == View.VISIBLE || offlineState.getVisibility() == View.VISIBLE) showPicker();
        else finish();
    }

    @Override
    public void onBackPressed() { handleBack(); }
}
