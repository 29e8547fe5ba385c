/*
 * Creates the question store and schedules sync right away. After a fixed 1100 ms delay on the
 * main thread, it opens MainActivity when hasEntered() is true, or AuthActivity otherwise.
 * finish() removes the splash so Back cannot return to it.
 */
package com.valtezo.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.valtezo.app.R;
import com.valtezo.app.data.QuestionStore;
import com.valtezo.app.data.SessionManager;
import com.valtezo.app.data.SyncWorker;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_splash);

        // Initialise le magasin de questions + planifie la synchronisation
        QuestionStore.get(this);
        SyncWorker.schedule(this);

        SessionManager session = new SessionManager(this);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Intent next;
            if (session.hasEntered()) {
                next = new Intent(this, MainActivity.class);
            } else {
                next = new Intent(this, AuthActivity.class);
            }
            startActivity(next);
            finish();
        }, 1100);
    }
}
