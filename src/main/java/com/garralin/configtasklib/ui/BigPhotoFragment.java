/*
 * Shows a list of Media in a ViewPager, one ImageView per page loaded by OnlineMediaAdapter.load,
 * with an "n/total" index, starting at the position given. The views exist only after
 * onCreateView, so setMedias has to come after it. The close button only posts the tag through
 * this module's RxBus and leaves removing the fragment to the listener. onScrollChange pads the
 * bottom so the photo stays above the panel's hidden part.
 */
package com.garralin.configtasklib.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garralin.configtasklib.R;
import com.garralin.configtasklib.config.adapter.OnlineMediaAdapter;
import com.garralin.configtasklib.config.fixtable.Media;
import com.garralin.configtasklib.databus.RxBus;
import com.garralin.configtasklib.widget.scrollview.ScrollLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A tuban's photos one at a time, large, from the one tapped; a swipe shows the next. Closing sends
 * "removeBigPhoto" with the tag it was given, for the photo list to take it away.
 */
public class BigPhotoFragment extends Fragment {
    private final String tag;
    private final int position;
    /**
     * Starts as an empty list so the page listener can read a size before setMedias runs.
     */
    private List<Media> medias = new ArrayList<>();
    private ViewPager pager;
    private TextView indexView;
    private View rootView;

    /** Online photos or this device's are read alike (OnlineMediaAdapter.load), so isOnline changes nothing. */
    public BigPhotoFragment(String tag, int position, boolean isOnline) {
        this.tag = tag;
        this.position = position;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.config_big_photo, container, false);
        pager = rootView.findViewById(R.id.big_photo_pager);
        indexView = rootView.findViewById(R.id.big_photo_index);
        rootView.findViewById(R.id.big_photo_close).setOnClickListener(v ->
                RxBus.getInstance().sendDataActoin(tag, "removeBigPhoto"));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                // The page index is zero-based, so the first of 5 photos shows "1/5".
                indexView.setText((index + 1) + "/" + medias.size());
            }
        });
        return rootView;
    }

    /**
     * Uses pager, which is null before onCreateView. Each call replaces both the list and the
     * adapter.
     */
    public void setMedias(List<Media> medias) {
        this.medias = medias;
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // The adapter reads the field on each call, so the list passed last is the one
                // counted and shown.
                return BigPhotoFragment.this.medias.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // Each page object is its ImageView itself, so identity is the match.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int index) {
                // A new ImageView is made for every page shown, with no reuse; destroyItem removes
                // it from the pager.
                ImageView image = new ImageView(container.getContext());
                OnlineMediaAdapter.load(image, BigPhotoFragment.this.medias.get(index));
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int index, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        // The index text is written here directly because selecting the first item does not
        // necessarily fire onPageSelected, for example when the position is 0 and the pager is
        // already there.
        pager.setCurrentItem(position);
        indexView.setText((position + 1) + "/" + medias.size());
    }

    /** Open, the panel's lower offset pixels are below the screen: the photo stays above them. */
    public void onScrollChange(ScrollLayout.Status currentStatus, int offset) {
        // Calls before onCreateView are ignored. For example, OPENED with offset 200 gives 200
        // pixels of bottom padding, and any other status resets it to 0.
        if (rootView != null) {
            rootView.setPadding(0, 0, 0, currentStatus == ScrollLayout.Status.OPENED ? offset : 0);
        }
    }
}
