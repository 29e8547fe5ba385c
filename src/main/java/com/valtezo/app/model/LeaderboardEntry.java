/*
 * Maps one leaderboard row from JSON, using a default for every missing field.
 */
package com.valtezo.app.model;

import org.json.JSONObject;

public class LeaderboardEntry {

    public int rang;
    public String nom;
    public String classe;
    public String avatar;
    public int points;
    public boolean isMe;

    public static LeaderboardEntry fromJson(JSONObject o, int fallbackRank) {
        LeaderboardEntry e = new LeaderboardEntry();
        // The caller's fallbackRank is used only when the JSON has no rang.
        e.rang = o.optInt("rang", fallbackRank);
        // Tries nom first, then name, then the literal "Élève".
        e.nom = o.optString("nom", o.optString("name", "Élève"));
        e.classe = o.optString("classe", "");
        e.avatar = o.optString("avatar", "");
        e.points = o.optInt("points", 0);
        e.isMe = o.optBoolean("is_me", false);
        return e;
    }
}
