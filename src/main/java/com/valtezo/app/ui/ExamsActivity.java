package com.valtezo.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.valtezo.app.Config;
import com.valtezo.app.R;
import com.valtezo.app.api.ApiClient;
import com.valtezo.app.data.QuestionStore;
import com.valtezo.app.data.SessionManager;
import com.valtezo.app.model.ExamFile;
import com.valtezo.app.util.NetworkUtils;
import com.valtezo.app.util.OfflineStateHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Anciens examens — year-grouped, grouped by classe via tabs.
 * Only metadata lives here; the file itself is opened in ExamViewerActivity,
 * which keeps it inside the app.
 */
public class ExamsActivity extends AppCompatActivity {

    /**
     * One entry of the flat list: either a year header (title set) or an exam file (file set),
     * told apart by type.
     */
    private static class Row {
        /**
         * These values double as RecyclerView view types.
         */
        static final int HEADER = 0, FILE = 1;
        int type; String title; ExamFile file;
        Row(String t) { this.type = HEADER; this.title = t; }
        Row(ExamFile f) { this.type = FILE; this.file = f; }
    }

    private ProgressBar loading;
    private TextView emptyMsg;
    private View offlineState;
    private TabLayout tabs;
    private Adapter adapter;
    /**
     * A LinkedHashMap keeps classes in the server's key order, which is the tab order.
     */
    private final Map<String, List<Row>> byClasse = new LinkedHashMap<>();
    private final List<Row> rows = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exams);
        ((TextView) findViewById(R.id.topTitle)).setText("Anciens examens");
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        loading  = findViewById(R.id.examsLoading);
        emptyMsg = findViewById(R.id.examsEmpty);
        offlineState = findViewById(R.id.offlineState);
        tabs = findViewById(R.id.examsTabs);
        View retry = findViewById(R.id.btnOfflineRetry);
        // The retry button may be absent from the layout, so it is only wired when found.
        if (retry != null) retry.setOnClickListener(v -> load());

        RecyclerView list = findViewById(R.id.examsList);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new Adapter();
        list.setAdapter(adapter);
        load();
    }

    private void load() {
        if (!NetworkUtils.isOnline(this)) {
            loading.setVisibility(View.GONE);
            emptyMsg.setVisibility(View.GONE);
            OfflineStateHelper.showNoNetwork(offlineState);
            return;
        }
        offlineState.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        emptyMsg.setVisibility(View.GONE);
        String token = new SessionManager(this).getToken();
        // Both callbacks touch views directly, which assumes ApiClient calls back on the main
        // thread.
        ApiClient.get(Config.EP_EXAMS, token, new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject data) {
                loading.setVisibility(View.GONE);
                parse(data);
            }
            @Override public void onError(String m) {
                loading.setVisibility(View.GONE);
                OfflineStateHelper.showServerUnavailable(offlineState);
            }
        });
    }

    /**
     * Anything missing or of the wrong type is skipped, not treated as an error; a classe with no
     * usable year gets no tab.
     */
    private void parse(JSONObject data) {
        byClasse.clear();
        JSONObject classes = data.optJSONObject("classes");
        if (classes == null) { showEmpty(); return; }
        for (Iterator<String> it = classes.keys(); it.hasNext(); ) {
            String classe = it.next();
            JSONObject bloc = classes.optJSONObject(classe);
            if (bloc == null) continue;
            JSONArray annees = bloc.optJSONArray("annees");
            if (annees == null) continue;
            List<Row> out = new ArrayList<>();
            for (int i = 0; i < annees.length(); i++) {
                JSONObject an = annees.optJSONObject(i);
                if (an == null) continue;
                // An absent year gives an empty string, so the header reads "Session " alone.
                String annee = an.optString("annee");
                JSONArray fichiers = an.optJSONArray("fichiers");
                // Years without files get no header, so no header appears with nothing below it.
                if (fichiers == null || fichiers.length() == 0) continue;
                out.add(new Row("Session " + annee));
                for (int j = 0; j < fichiers.length(); j++) {
                    JSONObject f = fichiers.optJSONObject(j);
                    // The classe and year are passed in with the JSON, as the file object may not
                    // carry them.
                    if (f != null) out.add(new Row(ExamFile.fromJson(f, annee, classe)));
                }
            }
            if (!out.isEmpty()) byClasse.put(classe, out);
        }
        if (byClasse.isEmpty()) { showEmpty(); return; }

        // Tabs are rebuilt on each load, but the listener below is added again each time, so after
        // a retry several listeners react to a tab change.
        tabs.removeAllTabs();
        final List<String> keys = new ArrayList<>(byClasse.keySet());
        for (String c : keys) tabs.addTab(tabs.newTab().setText(
                QuestionStore.classeLabel(c)));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            // Tab positions match the order of keys, since the tabs were added from that same
            // list.
            @Override public void onTabSelected(TabLayout.Tab t) { showClasse(keys.get(t.getPosition())); }
            @Override public void onTabUnselected(TabLayout.Tab t) {}
            @Override public void onTabReselected(TabLayout.Tab t) {}
        });
        // Adding tabs may already select the first one; this call makes sure its rows are shown
        // either way.
        showClasse(keys.get(0));
    }

    private void showClasse(String classe) {
        rows.clear();
        List<Row> l = byClasse.get(classe);
        if (l != null) rows.addAll(l);
        // The whole list is replaced, so a full refresh is used instead of item-level
        // notifications.
        adapter.notifyDataSetChanged();
    }

    private void showEmpty() {
        emptyMsg.setVisibility(View.VISIBLE);
        emptyMsg.setText("Aucune annale disponible pour le moment.");
    }

    /** Opens the exam in the in-app viewer — never another app. */
    private void open(ExamFile f) {
        Intent i = new Intent(this, ExamViewerActivity.class);
        i.putExtra(ExamViewerActivity.EXTRA_URL, f.url);
        i.putExtra(ExamViewerActivity.EXTRA_TITLE, f.nom);
        i.putExtra(ExamViewerActivity.EXTRA_EXT, f.ext);
        startActivity(i);
    }

    static class HeaderVH extends RecyclerView.ViewHolder {
        TextView title;
        HeaderVH(View v) { super(v); title = v.findViewById(R.id.yearTitle); }
    }
    static class FileVH extends RecyclerView.ViewHolder {
        TextView name, meta;
        FileVH(View v) { super(v); name = v.findViewById(R.id.examName); meta = v.findViewById(R.id.examMeta); }
    }

    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override public int getItemViewType(int pos) { return rows.get(pos).type; }

        @NonNull @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup p, int type) {
            LayoutInflater inf = LayoutInflater.from(p.getContext());
            if (type == Row.HEADER)
                return new HeaderVH(inf.inflate(R.layout.item_exam_year, p, false));
            return new FileVH(inf.inflate(R.layout.item_exam_file, p, false));
        }

        @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
            Row r = rows.get(pos);
            if (r.type == Row.HEADER) {
                ((HeaderVH) holder).title.setText(r.title);
            } else {
                FileVH v = (FileVH) holder;
                v.name.setText(r.file.nom);
                v.meta.setText(r.file.ext.toUpperCase()
                        + (r.file.taille > 0 ? " · " + (r.file.taille / 1024) + " Ko" : ""));
                // The listener is set again on each bind because holders are reused for other
                // files.
                v.itemView.setOnClickListener(x -> open(r.file));
            }
        }

        @Override public int getItemCount() { return rows.size(); }
    }
}
