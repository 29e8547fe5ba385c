/*
 * RecyclerView adapter that shows subjects by label and reports taps through OnPick. It keeps its
 * own list, which setItems replaces as a whole; callers' later changes to their list do not show
 * until setItems is called again.
 */
package com.valtezo.app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valtezo.app.R;
import com.valtezo.app.model.Subject;

import java.util.ArrayList;
import java.util.List;

public class SubjectAdapter extends RecyclerView.Adapter<SubjectAdapter.VH> {

    public interface OnPick { void onPick(Subject s); }

    private final List<Subject> items = new ArrayList<>();
    private final OnPick listener;

    public SubjectAdapter(OnPick listener) { this.listener = listener; }

    public void setItems(List<Subject> list) {
        items.clear();
        // A null list just empties the adapter instead of failing.
        if (list != null) items.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int vt) {
        return new VH(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_subject, parent, false));
    }

    @Override
    public void onBindViewHolder(VH h, int pos) {
        Subject s = items.get(pos);
        h.name.setText(s.label);
        // The count view is always hidden; only the label is shown.
        h.count.setVisibility(View.GONE);
        // The click captures this row's Subject, and a null listener makes taps do nothing.
        h.itemView.setOnClickListener(v -> { if (listener != null) listener.onPick(s); });
    }

    @Override
    public int getItemCount() { return items.size(); }

    static class VH extends RecyclerView.ViewHolder {
        TextView name, count;
        VH(View v) { super(v); name = v.findViewById(R.id.subjName); count = v.findViewById(R.id.subjCount); }
    }
}
