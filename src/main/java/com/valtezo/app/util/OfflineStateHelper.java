/*
 * Fills the shared offline panel (layout include_offline_state: icon, title, subtitle) with the
 * "no network" or the "server unavailable" message and shows it. Hiding it is left to the screens.
 */
package com.valtezo.app.util;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtezo.app.R;

public final class OfflineStateHelper {

    private OfflineStateHelper() {}

    public static void showNoNetwork(View offlineState) {
        show(offlineState, R.drawable.ic_no_connection,
                "Pas de connexion Internet",
                "Vérifie ton Wi-Fi ou tes données mobiles, puis réessaie.");
    }

    public static void showServerUnavailable(View offlineState) {
        show(offlineState, R.drawable.ic_server_unavailable,
                "Serveur indisponible",
                "Le serveur ne répond pas pour le moment. Réessaie dans quelques instants.");
    }

    private static void show(View offlineState, int icon, String title, String subtitle) {
        if (offlineState == null) return;
        ImageView iv = offlineState.findViewById(R.id.offlineIcon);
        TextView tvTitle = offlineState.findViewById(R.id.offlineTitle);
        TextView tvSubtitle = offlineState.findViewById(R.id.offlineSubtitle);
        if (iv != null) iv.setImageResource(icon);
        if (tvTitle != null) tvTitle.setText(title);
        if (tvSubtitle != null) tvSubtitle.setText(subtitle);
        offlineState.setVisibility(View.VISIBLE);
    }
}
