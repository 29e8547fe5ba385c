/*
 * Shows a static about screen: it sets the shared top bar title, wires the back button to close
 * the activity, and displays the build's version name read from BuildConfig.
 */
package com.valtezo.app.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valtezo.app.BuildConfig;
import com.valtezo.app.R;

public class AboutActivity extends AppCompatActivity {
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.topTitle)).setText("À propos");
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.aboutVersion)).setText("Version " + BuildConfig.VERSION_NAME);
    }
}
