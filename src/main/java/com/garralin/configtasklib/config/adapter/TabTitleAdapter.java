package com.garralin.configtasklib.config.adapter;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garralin.configtasklib.R;
import com.garralin.configtasklib.config.bean.TabTaskInfo;

import java.util.ArrayList;
import java.util.List;

/** The tab names of a tuban's detail in a row; the selected one stands out. */
public class TabTitleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<TabTaskInfo> datas = new ArrayList<>();
    private OnTabClickListener onTabClickListener;

    public void setDatas(List<TabTaskInfo> datas) {
        this.datas = datas == null ? new ArrayList<>() : datas;
        notifyDataSetChanged();
    }

    public void setOnTabClickListener(OnTabClickListener onTabClickListener) {
        this.onTabClickListener = onTabClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        int padding = (int) (12 * parent.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(15);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TabTaskInfo info = datas.get(position);
        TextView view = (TextView) holder.itemView;
        view.setText(info.tabName);
        view.setTextColor(info.isSelect ? view.getResources().getColor(R.color.blue) : Color.DKGRAY);
        view.setOnClickListener(v -> {
            for (TabTaskInfo tab : datas) {
                tab.isSelect = tab == info;
            }
            notifyDataSetChanged();
            if (onTabClickListener != null) {
                onTabClickListener.onTabClick(info);
            }
        });
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    public interface OnTabClickListener {
        void onTabClick(TabTaskInfo info);
    }
}
