package com.lorlabex.tools.widget.recyclerview;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter over its own copy of a list, whose holders report clicks to one OnItemClickListener.
 */
public abstract class KGAdapter<T, VH extends KGHolder<?>> extends RecyclerView.Adapter<VH> {
    protected final List<T> data = new ArrayList<>();
    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /** Copies the list (null empties it). */
    public void updateAllData(List<T> list) {
        data.clear();
        if (list != null) data.addAll(list);
    }

    public List<T> getData() {
        return data;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /** Binds the whole item, or each payload through onBindPayload. */
    @Override
    public void onBindViewHolder(VH holder, int position, List<Object> payloads) {
        holder.setOnItemClickListener(listener);
        if (payloads.isEmpty()) onBindViewHolder(holder, position);
        else for (Object payload : payloads) onBindPayload(holder, position, payload);
    }

    protected void onBindPayload(VH holder, int position, Object payload) {
        onBindViewHolder(holder, position);
    }
}
