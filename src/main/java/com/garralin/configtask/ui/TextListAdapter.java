/*
 * Adapter base for a list of plain text rows that either passes taps to a listener or, with no
 * listener, keeps a tick set shown by box marks. Subclasses supply only the text for an item.
 */
package com.garralin.configtask.ui;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garralin.configtasklib.config.adapter.base.BaseSimpleItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of items, each shown as a text; a tap goes to the listener, or, in a list made with no
 * listener, ticks or unticks the item.
 */
abstract class TextListAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * datas is what is shown; checked holds the ticked items in the order they were ticked.
     */
    private final List<T> datas = new ArrayList<>();
    /**
     * Items are matched by equals when ticking and unticking, so two equal items share one tick.
     */
    private final List<T> checked = new ArrayList<>();
    /**
     * A non-null listener switches the adapter from tick mode to click mode for good.
     */
    private final BaseSimpleItemClickListener<T> listener;

    TextListAdapter(BaseSimpleItemClickListener<T> listener) {
        this.listener = listener;
    }

    abstract CharSequence textOf(T data);

    /**
     * Replacing the data also drops every tick, even for items that come back.
     */
    void setDatas(List<T> datas) {
        this.datas.clear();
        checked.clear();
        addDatas(datas);
    }

    /**
     * A null list adds nothing but still refreshes the view; existing ticks are kept.
     */
    void addDatas(List<T> datas) {
        if (datas != null) {
            this.datas.addAll(datas);
        }
        notifyDataSetChanged();
    }

    /**
     * The live list itself is returned, so changes to it reach the adapter without a notify.
     */
    List<T> getDatas() {
        return datas;
    }

    /** The ticked items, in the order ticked. */
    List<T> getChecked() {
        // A copy is returned, so later ticking does not change a list already handed out, e.g. one
        // passed to a presenter.
        return new ArrayList<>(checked);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        // Converts 14 dp to pixels, e.g. a density of 2 gives 28 px on each side.
        int padding = (int) (14 * parent.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setTextSize(16);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        T data = datas.get(position);
        ((TextView) holder.itemView).setText(listener != null ? textOf(data) : (checked.contains(data) ? "☑ " : "☐ ") + textOf(data));
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                // The position is read at tap time, since the bound position may have shifted
                // since binding.
                listener.onClick(v, data, holder.getAdapterPosition());
                return;
            }
            // remove returns false when the item was not ticked, so one tap ticks it and the next
            // unticks it, e.g. a tick set [A] becomes [A, B], then [A].
            if (!checked.remove(data)) {
                checked.add(data);
            }
            notifyItemChanged(holder.getAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }
}
