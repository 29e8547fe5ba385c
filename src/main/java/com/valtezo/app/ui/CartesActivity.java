/*
 * Hosts a map quiz bundled as an HTML page in the app's assets inside a WebView, and reacts when
 * the page's JavaScript reports a finished quiz through the AndroidBridge object. Each report
 * credits points and per-subject stats locally first, then, for logged-in accounts that are not
 * pending local ones, posts the score to the server. A failed post, or a failure while building
 * the request, queues the same record in PendingSync for a later retry.
 */
package com.valtezo.app.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valtezo.app.Config;
import com.valtezo.app.R;
import com.valtezo.app.api.ApiClient;
import com.valtezo.app.data.PendingSync;
import com.valtezo.app.data.SessionManager;

import org.json.JSONObject;

public class CartesActivity extends AppCompatActivity {

    private SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cartes);
        session = new SessionManager(this);

        TextView title = findViewById(R.id.topTitle);
        // Title and back button are looked up defensively; if the layout lacks them they are
        // simply skipped.
        if (title != null) title.setText("Cartes — 9ème AF");
        View back = findViewById(R.id.btnBack);
        if (back != null) back.setOnClickListener(v -> onBackPressed());

        ProgressBar progress = findViewById(R.id.cartesProgress);
        WebView web = findViewById(R.id.cartesWebView);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setAllowFileAccess(true);
        s.setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient());
        // Pont JS → natif
        web.addJavascriptInterface(new AndroidBridge(), "AndroidBridge");
        if (progress != null) {
            web.setWebChromeClient(new WebChromeClient() {
                @Override public void onProgressChanged(WebView view, int newProgress) {
                    progress.setProgress(newProgress);
                    // The bar follows page load progress and hides once it reaches 100.
                    progress.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
                }
            });
        }
        web.loadUrl("file:///android_asset/cartes/index.html");
    }

    /**
     * Crédite localement tout de suite (10 pts/bonne réponse) puis synchronise.
     * En cas d'échec, l'envoi est mis en file (PendingSync).
     */
    private void creditAndSync(int correct, int total) {
        // 10 points per correct answer: 7 correct out of 10 gives 70 points, added to the local
        // total right away.
        final int points = correct * 10;
        session.addPoints(points);
        session.recordSubject("9e", "cartes", correct, total);
        // Guests and local accounts still waiting for sync stop here, so their points stay only on
        // the device.
        if (!session.isLoggedIn() || session.isLocalAccountPending()) return;
        try {
            JSONObject body = new JSONObject();
            body.put("points", points);
            body.put("correct", correct);
            body.put("total", total);
            body.put("classe", "9e");
            body.put("matiere", "cartes");
            ApiClient.post(Config.EP_SCORE, body, session.getToken(), new ApiClient.Callback() {
                @Override public void onSuccess(JSONObject d) {
                    // When the reply includes a points total, it replaces the local one.
                    if (d.has("points")) session.setPoints(d.optInt("points"));
                }
                @Override public void onError(String m) {
                    PendingSync.enqueue(CartesActivity.this, "9e", "cartes", correct, total, points);
                }
            });
        } catch (Exception e) {
            PendingSync.enqueue(CartesActivity.this, "9e", "cartes", correct, total, points);
        }
    }

    /** Pont appelé depuis le JavaScript de la page. */
    private class AndroidBridge {
        @JavascriptInterface
        public void onQuizFinished(int score, int total) {
            // JavascriptInterface methods run on a WebView background thread, so the crediting is
            // posted to the UI thread.
            runOnUiThread(() -> creditAndSync(score, total));
        }
    }
}
