package com.valtezo.app.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valtezo.app.Config;
import com.valtezo.app.R;
import com.valtezo.app.api.ApiClient;
import com.valtezo.app.data.SessionManager;
import com.valtezo.app.util.NetworkUtils;
import com.valtezo.app.util.OfflineStateHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GB AI chat.
 *
 * Backend: POST /api/gb-ai/chat { messages: [{role, content}, ...] }
 * Response: { reply }
 *
 * The whole conversation is sent with every request.
 */
public class GbAiActivity extends AppCompatActivity {

    /**
     * One chat bubble; isUser picks the side and the role sent to the backend.
     */
    private static final class Msg {
        final boolean isUser;
        final String text;
        Msg(boolean isUser, String text) { this.isUser = isUser; this.text = text; }
    }

    private final List<Msg> messages = new ArrayList<>();
    private Adapter adapter;
    private RecyclerView thread;
    private View welcome;
    private View offlineState;
    private EditText input;
    private ImageButton sendBtn;
    private SessionManager session;
    /**
     * Blocks a second send while a reply is pending, so the history stays in user/assistant turns.
     */
    private boolean busy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gbai);

        session = new SessionManager(this);

        ((TextView) findViewById(R.id.topTitle)).setText("GB AI");
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        thread   = findViewById(R.id.gbaiThread);
        welcome  = findViewById(R.id.gbaiWelcome);
        offlineState = findViewById(R.id.offlineState);
        input    = findViewById(R.id.gbaiInput);
        sendBtn  = findViewById(R.id.gbaiSend);

        thread.setLayoutManager(new LinearLayoutManager(this));
        adapter = new Adapter();
        thread.setAdapter(adapter);

        View retry = findViewById(R.id.btnOfflineRetry);
        if (retry != null) retry.setOnClickListener(v -> checkConnectivity());

        sendBtn.setOnClickListener(v -> sendCurrentInput());
        bindSuggestion(R.id.gbaiSuggestion1);
        bindSuggestion(R.id.gbaiSuggestion2);
        bindSuggestion(R.id.gbaiSuggestion3);

        checkConnectivity();
    }

    /** Tapping a suggestion card fills the input & sends it in one move. */
    private void bindSuggestion(int viewId) {
        View row = findViewById(viewId);
        if (row == null) return;
        row.setOnClickListener(v -> {
            // Expects the card to be a ViewGroup whose first child is a TextView holding the
            // suggestion text.
            CharSequence text = ((TextView) ((ViewGroup) row).getChildAt(0)).getText();
            input.setText(text);
            sendCurrentInput();
        });
    }

    private void checkConnectivity() {
        if (!NetworkUtils.isOnline(this)) {
            OfflineStateHelper.showNoNetwork(offlineState);
            findViewById(R.id.gbaiContent).setVisibility(View.GONE);
            return;
        }
        offlineState.setVisibility(View.GONE);
        findViewById(R.id.gbaiContent).setVisibility(View.VISIBLE);
    }

    private void sendCurrentInput() {
        String text = input.getText().toString().trim();
        // Empty input or a pending request makes the tap do nothing, and the typed text is kept.
        if (TextUtils.isEmpty(text) || busy) return;
        // Offline, the input is kept and the offline screen is shown in place of the chat.
        if (!NetworkUtils.isOnline(this)) { checkConnectivity(); return; }

        // The user message is added before the call so it is part of the history sent.
        input.setText("");
        addMessage(true, text);
        callGbAi();
    }

    private void addMessage(boolean isUser, String text) {
        messages.add(new Msg(isUser, text));
        adapter.notifyItemInserted(messages.size() - 1);
        thread.scrollToPosition(messages.size() - 1);

        // The welcome view gives way to the thread on the first message only.
        if (welcome.getVisibility() == View.VISIBLE) {
            welcome.setVisibility(View.GONE);
            thread.setVisibility(View.VISIBLE);
        }
    }

    private void callGbAi() {
        busy = true;
        sendBtn.setEnabled(false);

        JSONArray history = new JSONArray();
        try {
            // Every message is sent, error texts included, since they are stored as assistant
            // messages too.
            for (Msg m : messages) {
                JSONObject o = new JSONObject();
                o.put("role", m.isUser ? "user" : "assistant");
                o.put("content", m.text);
                history.put(o);
            }
        } catch (JSONException ignored) {}

        JSONObject body = new JSONObject();
        try { body.put("messages", history); } catch (JSONException ignored) {}

        // A token is only sent for a logged-in account that is not pending; otherwise the request
        // goes without one.
        String token = (session.isLoggedIn() && !session.isLocalAccountPending())
            ? session.getToken() : null;

        ApiClient.post(Config.EP_GBAI_CHAT, body, token, new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject data) {
                busy = false;
                sendBtn.setEnabled(true);
                String reply = data.optString("reply", "").trim();
                // A reply that is missing or blank becomes a fixed apology, so each user turn
                // still gets one answer.
                addMessage(false, TextUtils.isEmpty(reply) ? "Désolé, je n'ai pas pu répondre." : reply);
            }
            @Override public void onError(String message) {
                busy = false;
                sendBtn.setEnabled(true);
                // The failure text goes into the thread as an assistant message and is sent with
                // later requests.
                addMessage(false, "GB AI est momentanément indisponible. Réessaie dans un instant.");
            }
        });
    }

    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_USER = 0, TYPE_AI = 1;

        @Override public int getItemViewType(int position) {
            return messages.get(position).isUser ? TYPE_USER : TYPE_AI;
        }

        @NonNull @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            int layout = (viewType == TYPE_USER) ? R.layout.item_gbai_user : R.layout.item_gbai_ai;
            View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            return new VH(v);
        }

        @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((VH) holder).text.setText(messages.get(position).text);
        }

        @Override public int getItemCount() { return messages.size(); }

        class VH extends RecyclerView.ViewHolder {
            TextView text;
            VH(View v) { super(v); text = v.findViewById(R.id.msgText); }
        }
    }
}
