/*
 * Models a multiple-choice question built from JSON. fromJson fills in the statement, the
 * explanation and the option list. isPlayable says whether the question can be shown, and
 * correctIndex finds the right answer in the current option order. shuffleOptions reorders the
 * list in place, so call correctIndex after any shuffle rather than keeping a value from before
 * it.
 */
package com.valtezo.app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Question implements Serializable {

    public static class Option implements Serializable {
        public String texte;
        public boolean correct;

        public Option(String texte, boolean correct) {
            this.texte = texte;
            this.correct = correct;
        }
    }

    public int id;
    public String enonce;
    public String explication;
    public List<Option> options = new ArrayList<>();

    public static Question fromJson(JSONObject o) {
        Question q = new Question();
        // A missing id gives 0.
        q.id = o.optInt("id");
        q.enonce = o.optString("enonce", "");
        q.explication = o.optString("explication", "");

        JSONArray arr = o.optJSONArray("options");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject op = arr.optJSONObject(i);
                // Entries that are not objects are skipped, so there may be fewer options than
                // elements in the JSON array.
                if (op == null) continue;
                q.options.add(new Option(
                        op.optString("texte", ""),
                        op.optBoolean("correct", false)));
            }
        }
        return q;
    }

    /** Question valide côté UI : a au moins 2 options et une réponse correcte. */
    public boolean isPlayable() {
        if (options.size() < 2) return false;
        // Example: options [false, true] give true; a single [true] option already fails the size
        // check above.
        for (Option op : options) if (op.correct) return true;
        return false;
    }

    /** Index de la(des) bonne(s) réponse(s) — premier correct si plusieurs. */
    public int correctIndex() {
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).correct) return i;
        }
        return -1;
    }

    public void shuffleOptions() {
        Collections.shuffle(options);
    }
}
