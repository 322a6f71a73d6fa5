/*
 * Binds a list of LocalCloud rows to single TextViews inflated from the tab layout, each showing
 * the row's tag above a state label picked from isSuccess. Clicks go to an optional listener by
 * adapter position, and updateData swaps the whole list and redraws every row.
 */
package com.garralin.cloudlib.ui.detail;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garralin.cloudlib.R;
import com.garralin.cloudlib.db.table.LocalCloud;

import java.util.List;

/**
 * The other results of a query: each one's service and state.
 */
public class ResultItemAdapter extends RecyclerView.Adapter<ResultItemAdapter.ViewHolder> {
    private List<LocalCloud> data;
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(int pos);
    }

    public ResultItemAdapter(List<LocalCloud> data) {
        this.data = data;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public List<LocalCloud> getData() {
        return data;
    }

    public void updateData(List<LocalCloud> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.clib_item_tab, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        LocalCloud cloud = data.get(position);
        // SUCCESS reads "view result" and FAIL "query failed"; any other value, such as analysing,
        // falls through to the in-progress label.
        String state = cloud.isSuccess == LocalCloud.SUCCESS ? "查看结果" : cloud.isSuccess == LocalCloud.FAIL ? "查询失败" : "分析中";
        ((TextView) holder.itemView).setText(cloud.tag + "\n" + state);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // The position is read when the click happens, not captured at bind time, so
                    // it stays right after rows move; RecyclerView gives NO_POSITION (-1) while
                    // the holder is being removed.
                    onItemClickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of failing.
        return data == null ? 0 : data.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
