package com.garralin.configtasklib.config.adapter;

import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.garralin.base.CommonArgs;
import com.garralin.configtasklib.config.adapter.base.BaseSimpleItemClickListener;
import com.garralin.configtasklib.config.api.MessageApi;
import com.garralin.configtasklib.config.fixtable.Media;
import com.garralin.configtasklib.net.NetManager;
import com.garralin.configtasklib.util.RxUtil;

import io.reactivex.Observable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** A grid of a tuban's photos, stored (online) or on this device. */
public class OnlineMediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Media> datas = new ArrayList<>();
    private BaseSimpleItemClickListener<Media> itemClickListener;

    /**
     * Shows the photo from its file when that is on this device, else the stored one, at the
     * address the server gives for its key (as the upload checks it).
     */
    public static void load(ImageView view, Media media) {
        view.setTag(media);
        if (media.f_localpath != null && new File(media.f_localpath).exists()) {
            Glide.with(view).load(new File(media.f_localpath)).into(view);
            return;
        }
        Observable.fromCallable(() -> NetManager.getInstance().getRetrofit(CommonArgs.BASEURL).create(MessageApi.class)
                .getSignUrl2(media.f_serverpath).execute().body().get("data").getAsString())
                .compose(RxUtil.transToMain())
                .subscribe(url -> {
                    // The view may show another photo by now.
                    if (view.getTag() == media) {
                        Glide.with(view).load(url).into(view);
                    }
                }, Throwable::printStackTrace);
    }

    public void setDatas(List<Media> datas) {
        this.datas = datas;
        notifyDataSetChanged();
    }

    public List<Media> getData() {
        return datas;
    }

    public void setItemClickListener(BaseSimpleItemClickListener<Media> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ImageView view = new ImageView(parent.getContext());
        int size = (int) (80 * parent.getResources().getDisplayMetrics().density);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size);
        params.setMargins(4, 4, 4, 4);
        view.setLayoutParams(params);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setBackgroundColor(0xffdddddd);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Media media = datas.get(position);
        load((ImageView) holder.itemView, media);
        holder.itemView.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onClick(v, media, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }
}
