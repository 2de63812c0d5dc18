package com.lorlabex.tools.widget.recyclerview;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder of a list item whose views pass their clicks (setOnClickListener(holder)) to the
 * adapter's OnItemClickListener with the item's position.
 */
public abstract class KGHolder<T extends KGHolder<T>> extends RecyclerView.ViewHolder implements View.OnClickListener {
    private OnItemClickListener listener;

    public KGHolder(View itemView) {
        super(itemView);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public RecyclerView.Adapter<?> getAdapter() {
        return getBindingAdapter();
    }

    @Override
    public void onClick(View v) {
        if (listener != null) listener.onItemClick(this, v, getLayoutPosition());
    }
}
