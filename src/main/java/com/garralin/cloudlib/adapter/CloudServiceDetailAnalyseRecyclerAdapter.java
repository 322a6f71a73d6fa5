/*
 * Shows a list of CloudAnalyseEntity as tabs. Each item's TextView gets the query item's display
 * name and is selected when isSel is set. A tap hands the entity and its current position to the
 * listener. The adapter keeps the caller's list itself, so a caller that changes isSel or the list
 * must tell the adapter to redraw.
 */
package com.garralin.cloudlib.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garralin.cloudlib.R;
import com.garralin.cloudlib.bean.CloudAnalyseEntity;

import java.util.List;

/**
 * The analysis type tabs of a result, the selected one marked.
 */
public class CloudServiceDetailAnalyseRecyclerAdapter extends RecyclerView.Adapter<CloudServiceDetailAnalyseRecyclerAdapter.ViewHolder> {
    private final List<CloudAnalyseEntity> data;
    /**
     * May stay null; taps are then ignored.
     */
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(CloudAnalyseEntity cloudAnalyse, int position);
    }

    public CloudServiceDetailAnalyseRecyclerAdapter(List<CloudAnalyseEntity> data) {
        this.data = data;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The item layout's root must be a TextView, since onBindViewHolder casts itemView to one.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.clib_item_tab, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        CloudAnalyseEntity entity = data.get(position);
        ((TextView) holder.itemView).setText(entity.cloudQueryItem.getDisplayname());
        holder.itemView.setSelected(entity.isSel);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position at tap time, not the bound one, so a row moved since binding
                // reports its present index; NO_POSITION, a row being removed or laid out, is
                // dropped.
                int pos = holder.getAdapterPosition();
                if (onItemClickListener != null && pos != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClick(data.get(pos), pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
