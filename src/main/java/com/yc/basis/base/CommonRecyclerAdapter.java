/*
 * Keeps the caller's list by reference, so changes to it appear after the usual notify calls.
 * getItemCount and binding read the list directly, so it must not be null.
 */
package com.yc.basis.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Adapter over a list with one item layout; convert binds an item, a tap on an item reaches the
 * click listener with its position.
 */
public abstract class CommonRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    protected Context mContext;
    protected List<T> mDatas;
    private final int layoutId;
    private OnItemClickListener listener;

    public CommonRecyclerAdapter(Context mContext, List<T> mDatas, int layoutId) {
        this.mContext = mContext;
        this.mDatas = mDatas;
        this.layoutId = layoutId;
    }

    public abstract void convert(RecyclerViewHolder holder, T item, int position);

    public void setRecyclerOnIntemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerViewHolder(LayoutInflater.from(mContext).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        convert(holder, mDatas.get(position), position);
        // A new listener is set on every bind. It reads the position at tap time instead of
        // capturing position, so the reported index stays current after inserts or removals.
        holder.itemView.setOnClickListener(v -> {
            int at = holder.getAdapterPosition();
            // NO_POSITION occurs while the item is being removed or before layout catches up; such
            // taps are dropped, as are taps when no listener is set.
            if (listener != null && at != RecyclerView.NO_POSITION) listener.onItemClick(v, at);
        });
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }
}
