/*
 * Holds the offline question pack ({"classes": {classe: {"matieres": {slug: {"label",
 * "questions": [...]}}}}}) that SyncWorker downloads, saved as offline_pack.json in the app's files
 * dir and kept in memory, one instance per process. Every query builds fresh Question objects,
 * keeps only the playable ones, shuffles them and their options and returns at most the limit.
 */
package com.valtezo.app.data;

import android.content.Context;

import com.valtezo.app.model.Question;
import com.valtezo.app.model.Subject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionStore {

    private static final String FILE_NAME = "offline_pack.json";

    private static QuestionStore instance;

    private final Context app;
    private final File file;
    private volatile JSONObject pack;

    public static synchronized QuestionStore get(Context ctx) {
        // Une seule instance par application (donc par processus).
        Context app = ctx.getApplicationContext();
        if (instance == null || instance.app != app) instance = new QuestionStore(app);
        return instance;
    }

    private QuestionStore(Context app) {
        this.app = app;
        file = new File(app.getFilesDir(), FILE_NAME);
        pack = load(file);
    }

    /** Remplace le pack (mémoire + fichier). */
    public synchronized void save(JSONObject newPack) {
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(newPack.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return;
        }
        if (tmp.renameTo(file)) pack = newPack;
    }

    /** Classes du pack, dans l'ordre du pack. */
    public List<String> getClasses() {
        List<String> out = new ArrayList<>();
        JSONObject classes = pack.optJSONObject("classes");
        if (classes == null) return out;
        for (Iterator<String> it = classes.keys(); it.hasNext(); ) out.add(it.next());
        return out;
    }

    /** Matières d'une classe ; total = nombre de questions jouables. */
    public List<Subject> getSubjects(String classe) {
        List<Subject> out = new ArrayList<>();
        JSONObject matieres = matieres(classe);
        for (Iterator<String> it = matieres.keys(); it.hasNext(); ) {
            String slug = it.next();
            JSONObject m = matieres.optJSONObject(slug);
            if (m == null) continue;
            out.add(new Subject(slug, m.optString("label", prettify(slug)), classe,
                    playable(m).size()));
        }
        return out;
    }

    public List<Question> getQuestions(String classe, String matiere, int limit) {
        return pick(playable(matieres(classe).optJSONObject(matiere)), limit);
    }

    /** Toutes matières confondues. */
    public List<Question> getMixed(String classe, int limit) {
        List<Question> all = new ArrayList<>();
        JSONObject matieres = matieres(classe);
        for (Iterator<String> it = matieres.keys(); it.hasNext(); ) {
            all.addAll(playable(matieres.optJSONObject(it.next())));
        }
        return pick(all, limit);
    }

    /**
     * Toutes matières, en donnant plus de questions aux matières les moins réussies. Poids d'une
     * matière : 1,1 moins son taux de réussite (jamais jouée = 0 %). Les places sont attribuées une
     * à une à la matière de plus grand poids / (questions déjà prises + 1), tant qu'elle en a.
     */
    public List<Question> getAdaptive(String classe, int limit, SessionManager session) {
        JSONObject matieres = matieres(classe);
        List<List<Question>> pools = new ArrayList<>();
        List<Float> weights = new ArrayList<>();
        for (Iterator<String> it = matieres.keys(); it.hasNext(); ) {
            String slug = it.next();
            List<Question> pool = playable(matieres.optJSONObject(slug));
            if (pool.isEmpty()) continue;
            Collections.shuffle(pool);
            pools.add(pool);
            weights.add(1.1f - session.successRate(classe, slug));
        }
        int[] taken = new int[pools.size()];
        List<Question> out = new ArrayList<>();
        while (out.size() < limit) {
            int best = -1;
            float bestScore = -1f;
            for (int i = 0; i < pools.size(); i++) {
                if (taken[i] >= pools.get(i).size()) continue;
                float score = weights.get(i) / (taken[i] + 1);
                if (score > bestScore) { bestScore = score; best = i; }
            }
            if (best < 0) break;
            out.add(pools.get(best).get(taken[best]++));
        }
        return pick(out, limit);
    }

    /** "9e" → "9ème AF", "ns4" → "NS4", "prefac" → "Préfac". */
    public static String classeLabel(String code) {
        if (code == null || code.isEmpty()) return "—";
        switch (code) {
            case "9e": return "9ème AF";
            case "ns4": return "NS4";
            case "prefac": return "Préfac";
            default: return code;
        }
    }

    /** "sciences-sociales" → "Sciences sociales". */
    public static String prettify(String slug) {
        if (slug == null || slug.isEmpty()) return "";
        String s = slug.replace('-', ' ');
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    // ─── Interne ──────────────────────────────────────────────────

    private JSONObject matieres(String classe) {
        JSONObject classes = pack.optJSONObject("classes");
        JSONObject c = classes != null && classe != null ? classes.optJSONObject(classe) : null;
        JSONObject m = c != null ? c.optJSONObject("matieres") : null;
        return m != null ? m : new JSONObject();
    }

    /** Nouvelles questions jouables d'une matière (liste vide si absente). */
    private static List<Question> playable(JSONObject matiere) {
        List<Question> out = new ArrayList<>();
        JSONArray arr = matiere != null ? matiere.optJSONArray("questions") : null;
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            Question q = Question.fromJson(o);
            if (q.isPlayable()) out.add(q);
        }
        return out;
    }

    private static List<Question> pick(List<Question> all, int limit) {
        Collections.shuffle(all);
        List<Question> out = new ArrayList<>(all.subList(0, Math.max(0, Math.min(limit, all.size()))));
        for (Question q : out) q.shuffleOptions();
        return out;
    }

    private static JSONObject load(File f) {
        if (f.exists()) {
            try {
                return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // Fichier illisible : on repart d'un pack vide jusqu'à la prochaine synchro.
            }
        }
        return new JSONObject();
    }
}
