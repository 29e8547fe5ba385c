/*
 * Adapter for a leaderboard RecyclerView whose first item is always a header and whose other items
 * are the entries below the podium. setItems splits the incoming list into the podium's first
 * three and the remaining rows. setHeaderInfo changes the header's rank line and sync indicator.
 * onBindViewHolder maps position 0 to the header and position n to rows[n-1]. Both podium slots
 * and rows load avatars through loadAvatar: Glide is used when there is a URL, and an initials
 * image is shown when there is none or the load fails.
 */
package com.valtezo.app.ui;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.valtezo.app.R;
import com.valtezo.app.data.QuestionStore;
import com.valtezo.app.model.LeaderboardEntry;
import com.valtezo.app.util.InitialsAvatar;

import java.util.ArrayList;
import java.util.List;

public class RankAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ROW = 1;

    private final List<LeaderboardEntry> rows = new ArrayList<>();
    private List<LeaderboardEntry> top3 = new ArrayList<>();

    /**
     * Header values shown until setHeaderInfo is first called.
     */
    private String myRankLabel = "Gagne des points en réussissant tes quiz";
    private String syncStatusText = "";
    private int syncDotRes = R.drawable.bg_dot_grey;

    public void setItems(List<LeaderboardEntry> all) {
        // Example: with 5 entries, top3 holds the first 3, rows holds 2 and the item count is 3.
        // With 2 entries, top3 is empty, rows holds both and the podium is hidden. top3 is a
        // subList view of the passed list.
        top3 = all.size() >= 3 ? all.subList(0, 3) : new ArrayList<>();
        rows.clear();
        // The entries not on the podium are the rows below the header: all of them when there are
        // fewer than 3.
        rows.addAll(all.subList(top3.size(), all.size()));
        notifyDataSetChanged();
    }

    public void setHeaderInfo(String myRankLabel, String syncStatusText, int syncDotRes) {
        this.myRankLabel = myRankLabel;
        this.syncStatusText = syncStatusText;
        this.syncDotRes = syncDotRes;
        // Only the header at position 0 is rebound, and the rows are left untouched.
        notifyItemChanged(0);
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : TYPE_ROW;
    }

    @Override
    public int getItemCount() {
        // The +1 is the header, so the list shows a header even when there are no entries.
        return rows.size() + 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rank_header, parent, false);
            return new HeaderVH(v);
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rank, parent, false);
        return new RowVH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderVH) {
            bindHeader((HeaderVH) holder);
        } else {
            // Position 1 is the first row, hence the -1 offset.
            bindRow((RowVH) holder, rows.get(position - 1));
        }
    }

    private void bindHeader(HeaderVH h) {
        h.myRankText.setText(myRankLabel);
        h.syncStatus.setText(syncStatusText);
        h.syncDot.setBackgroundResource(syncDotRes);

        // The podium shows only when three entries were set, which setItems allows only for lists
        // of three or more.
        if (top3.size() < 3) {
            h.podium.setVisibility(View.GONE);
            return;
        }
        h.podium.setVisibility(View.VISIBLE);
        bindPodiumSlot(h.podium1, top3.get(0), R.id.podium1Avatar, R.id.podium1Name, R.id.podium1Points);
        bindPodiumSlot(h.podium2, top3.get(1), R.id.podium2Avatar, R.id.podium2Name, R.id.podium2Points);
        bindPodiumSlot(h.podium3, top3.get(2), R.id.podium3Avatar, R.id.podium3Name, R.id.podium3Points);
    }

    private void bindPodiumSlot(View root, LeaderboardEntry e, int avatarId, int nameId, int pointsId) {
        root.setVisibility(View.VISIBLE);
        ImageView avatar = root.findViewById(avatarId);
        // Entries with a null or empty name show as "Élève", and that name is also used for their
        // initials.
        String displayName = (e.nom != null && !e.nom.isEmpty()) ? e.nom : "Élève";
        loadAvatar(avatar, e.avatar, displayName);
        ((TextView) root.findViewById(nameId)).setText(displayName + (e.isMe ? " (toi)" : ""));
        ((TextView) root.findViewById(pointsId)).setText(e.points + " pts");
    }

    private void bindRow(RowVH h, LeaderboardEntry e) {
        // The shown rank is the entry's own rang, not its position in the adapter.
        h.pos.setText(String.valueOf(e.rang));
        h.name.setText(e.nom + (e.isMe ? "  (toi)" : ""));
        // A missing or empty classe leaves the field blank instead of passing it to classeLabel.
        h.classe.setText(e.classe != null && !e.classe.isEmpty() ? QuestionStore.classeLabel(e.classe) : "");
        h.points.setText(e.points + " pts");
        loadAvatar(h.avatar, e.avatar, e.nom);
    }

    private void loadAvatar(ImageView iv, String url, String name) {
        // Entries without a URL get an initials avatar and no network request; a recycled view's
        // earlier request is cleared first, so it can't land over the initials.
        if (url == null || url.isEmpty()) {
            Glide.with(iv.getContext()).clear(iv);
            InitialsAvatar.applyTo(iv, name);
            return;
        }
        Glide.with(iv.getContext())
                .load(url)
                .circleCrop()
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean first) {
                        InitialsAvatar.applyTo(iv, name);
                        // Returning true tells Glide the failure is handled, so it does not touch
                        // the target and the initials remain.
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean first) {
                        // Returning false lets Glide put the loaded image into the view as usual.
                        return false;
                    }
                })
                .into(iv);
    }

    /**
     * Holds the header views. The three podium slots are looked up inside the included podium
     * layout.
     */
    static class HeaderVH extends RecyclerView.ViewHolder {
        TextView myRankText;
        TextView syncStatus;
        View syncDot;
        View podium;
        View podium1, podium2, podium3;

        HeaderVH(View v) {
            super(v);
            myRankText = v.findViewById(R.id.myRankText);
            syncStatus = v.findViewById(R.id.rankSyncStatus);
            syncDot = v.findViewById(R.id.rankSyncDot);
            podium = v.findViewById(R.id.podiumInclude);
            podium1 = podium.findViewById(R.id.podium1);
            podium2 = podium.findViewById(R.id.podium2);
            podium3 = podium.findViewById(R.id.podium3);
        }
    }

    /**
     * Holds the views of one leaderboard row below the podium.
     */
    static class RowVH extends RecyclerView.ViewHolder {
        TextView pos, name, classe, points;
        ImageView avatar;

        RowVH(View v) {
            super(v);
            pos = v.findViewById(R.id.rankPos);
            name = v.findViewById(R.id.rankName);
            classe = v.findViewById(R.id.rankClasse);
            points = v.findViewById(R.id.rankPoints);
            avatar = v.findViewById(R.id.rankAvatar);
        }
    }
}
