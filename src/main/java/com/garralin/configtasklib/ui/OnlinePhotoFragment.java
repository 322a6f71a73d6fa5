/*
 * Shows a list of Media as a four-column grid and, when a tile is tapped, opens a BigPhotoFragment
 * in R.id.real_frame. The fragment registers with RxBus in onCreateView and unregisters in
 * onDestroy, and a "removeBigPhoto" bus event removes the big view. Scroll status and offset
 * passed to onScrollChange are cached, so a big view opened later starts from the latest state and
 * an open one is kept in step.
 */
package com.garralin.configtasklib.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garralin.configtasklib.R;
import com.garralin.configtasklib.config.adapter.OnlineMediaAdapter;
import com.garralin.configtasklib.config.adapter.base.BaseSimpleItemClickListener;
import com.garralin.configtasklib.config.fixtable.Media;
import com.garralin.configtasklib.databus.RegisterRxBus;
import com.garralin.configtasklib.databus.RxBus;
import com.garralin.configtasklib.util.CollectionUtil;
import com.garralin.configtasklib.widget.scrollview.ScrollLayout;

import java.util.List;

/**
 * <p>
 * 功能描述：展示在线照片的碎片
 */
public class OnlinePhotoFragment extends Fragment {

    private RecyclerView mediaRecycler;
    private OnlineMediaAdapter photoAdapter;
    private BigPhotoFragment bigPhotoFragment;
    private View rootView;

    private List<Media> mediaList;

    /**
     * The list is kept by reference and handed to the adapter when the view is built.
     */
    public OnlinePhotoFragment(List<Media> mediaList) {
        this.mediaList = mediaList;
    }

    /**
     * OPENED with offset 0 until the first onScrollChange call.
     */
    private ScrollLayout.Status currentStatus = ScrollLayout.Status.OPENED;
    private int offset;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_real_photo, container, false);

        // Registering lets the RegisterRxBus method below receive bus events.
        RxBus.getInstance().register(this);
        initView();
        initData();
        return rootView;
    }

    private void initView() {
        mediaRecycler = rootView.findViewById(R.id.medies_recycler);
    }

    private void initData() {
        mediaRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 4, GridLayoutManager.VERTICAL, false));
        photoAdapter = new OnlineMediaAdapter();
        photoAdapter.setItemClickListener(new BaseSimpleItemClickListener<Media>() {
            @Override
            public void onClick(View view, Media data, int position) {
                onShowMedia(data);
            }
        });
        // A null or empty list leaves the adapter without data.
        if(CollectionUtil.isNotEmpty(mediaList)){
            photoAdapter.setDatas(mediaList);
        }
        mediaRecycler.setAdapter(photoAdapter);
    }

    private void onShowMedia(Media media) {
        // Only one big view exists at a time; taps while it is shown are ignored until
        // removeBigPhoto clears this field.
        if (bigPhotoFragment == null) {
            // The start index is the tapped item's position in the adapter list, e.g. the third
            // tile gives 2; indexOf uses equals, so with duplicate entries the first match wins.
            bigPhotoFragment = new BigPhotoFragment("", photoAdapter.getData().indexOf(media), true);
            // commitNow runs the transaction at once, so the fragment is attached before setMedias
            // and onScrollChange are called on it.
            getFragmentManager().beginTransaction().add(R.id.real_frame, bigPhotoFragment).show(bigPhotoFragment).commitNow();
            bigPhotoFragment.setMedias(photoAdapter.getData());
            bigPhotoFragment.onScrollChange(currentStatus, offset);
        }
    }

    @RegisterRxBus(method = "removeBigPhoto")
    private void removeBigPhoto(String msg) {
        if (bigPhotoFragment != null) {
            getFragmentManager().beginTransaction().remove(bigPhotoFragment).commitNow();
            bigPhotoFragment = null;
        }
    }

    public void onScrollChange(ScrollLayout.Status currentStatus, int offset) {
        // Stored even when no big view is open, so the next one opens at this status and offset.
        this.currentStatus = currentStatus;
        this.offset = offset;
        if (bigPhotoFragment != null) {
            bigPhotoFragment.onScrollChange(currentStatus, offset);
        }
    }

    @Override
    public void onDestroy() {
        RxBus.getInstance().unRegister(this);
        super.onDestroy();
    }

}
