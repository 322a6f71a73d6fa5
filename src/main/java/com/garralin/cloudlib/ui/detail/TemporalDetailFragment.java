/*
 * Builds the detail page for one temporal result. setData gathers the query items of the result's
 * tag and node that have table content, one pager page each, then asks CloudDataManager for the
 * dates of the first item's table and adds one tab per date, selecting the last. Picking a date or
 * flipping a page reloads the thematic picture of the current page and date through LocalCloudDao.
 * setData needs onCreateView to have run first, as it uses the views made there.
 */
package com.garralin.cloudlib.ui.detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.garralin.cloudlib.R;
import com.garralin.cloudlib.adapter.ComonCloudDetailTableAdapter;
import com.garralin.cloudlib.bean.CloudAnalyseEntity;
import com.garralin.cloudlib.bean.CloudQueryItem;
import com.garralin.cloudlib.db.BaseDaoFactory;
import com.garralin.cloudlib.db.manager.CloudDataManager;
import com.garralin.cloudlib.db.manager.LocalCloudDao;
import com.garralin.cloudlib.db.table.LocalCloud;
import com.garralin.cloudlib.manager.CloudUtil;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.ArrayList;
import java.util.List;

/**
 * Detail page of a temporal (时序) result: its dates as tabs; for the date chosen, the thematic
 * picture and the table of each analysis type, one page a type.
 */
public class TemporalDetailFragment extends BaseDetailFragment {
    private LinearLayout datesView;
    private PhotoView picView;
    private TextView emptyView;
    private ViewPager viewPager;
    private ComonCloudDetailTableAdapter tableAdapter;
    /**
     * The same list object is handed to tableAdapter at creation, so setData refills it in place.
     */
    private final List<CloudAnalyseEntity> analyzeTypeList = new ArrayList<>();
    private LocalCloud mLocalCloud;
    /**
     * Null until a date is selected, and refreshImage does nothing while it is null.
     */
    private String date;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.clib_temporal_detail_layout, container, false);
        datesView = view.findViewById(R.id.clib_temporal_dates);
        picView = view.findViewById(R.id.clib_temporal_pic);
        emptyView = view.findViewById(R.id.clib_temporal_empty);
        viewPager = view.findViewById(R.id.clib_temporal_viewpager);
        // The adapter starts with an empty id and 0.0 until selectDate passes the result's cloudId
        // and mj.
        tableAdapter = new ComonCloudDetailTableAdapter(analyzeTypeList, "", 0.0);
        viewPager.setAdapter(tableAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Each page is a different analysis type, so the picture is reloaded for the same
                // date.
                refreshImage();
            }
        });
        return view;
    }

    @Override
    public void setData(LocalCloud cloud) {
        mLocalCloud = cloud;
        // Cleared in place rather than replaced, because tableAdapter holds this list.
        analyzeTypeList.clear();
        for (CloudQueryItem item : CloudUtil.getCloudQueryItemsByTag(cloud.tag, cloud.noteId)) {
            if (item.getTableContent() != null) {
                analyzeTypeList.add(new CloudAnalyseEntity(item));
            }
        }
        // Old date tabs go before the early return, so a result with no table content is left with
        // no tabs.
        datesView.removeAllViews();
        if (analyzeTypeList.isEmpty()) {
            return;
        }
        // Dates are read from the first item's table only and applied to every page.
        final List<String> dates = CloudDataManager.getInstance().getDates(analyzeTypeList.get(0).cloudQueryItem.getTableContent().getName(), cloud.cloudId);
        for (int i = 0; i < dates.size(); i++) {
            TextView tab = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.clib_item_tab, datesView, false);
            tab.setText(dates.get(i));
            final int index = i;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectDate(dates, index);
                }
            });
            datesView.addView(tab);
        }
        // The newest, last date is shown by default: with dates [a, b, c], index 2 marks and loads
        // c.
        if (!dates.isEmpty()) {
            selectDate(dates, dates.size() - 1);
        }
    }

    private void selectDate(List<String> dates, int index) {
        date = dates.get(index);
        for (int i = 0; i < datesView.getChildCount(); i++) {
            // Tabs were added in date order, so child i is the tab of date i.
            datesView.getChildAt(i).setSelected(i == index);
        }
        // The date is set before updateData so the pages are rebuilt for it.
        tableAdapter.setDate(date);
        tableAdapter.updateData(analyzeTypeList, mLocalCloud.cloudId, mLocalCloud.mj);
        refreshImage();
    }

    /**
     * The thematic picture of the page's type for the date chosen.
     */
    private void refreshImage() {
        // Also returns when the pager's page lies beyond the list, for example page 2 after
        // setData left only two types.
        if (date == null || viewPager.getCurrentItem() >= analyzeTypeList.size()) {
            return;
        }
        CloudQueryItem item = analyzeTypeList.get(viewPager.getCurrentItem()).cloudQueryItem;
        LocalCloudDao dao = BaseDaoFactory.getInstance().getBaseDao(LocalCloudDao.class, LocalCloud.class);
        // No DAO, or no image table for the item, counts as no picture, the same as an empty byte
        // array.
        byte[] data = dao == null || item.getTableContent().getImageTable() == null ? null
                : dao.getImage(mLocalCloud.cloudId, item.getTableContent().getImageTable().getName(), date, CloudServiceDetailFrg.ANALYZE_MODEL_THEMATIC_MAP_INDEX);
        if (data == null || data.length == 0) {
            picView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            // The message says the type, by its display name, has nothing within the query range.
            emptyView.setText("查询范围内无" + item.getDisplayname());
        } else {
            emptyView.setVisibility(View.GONE);
            picView.setVisibility(View.VISIBLE);
            // Glide decodes the bytes into a bitmap asynchronously and sets it on picView once
            // loaded.
            Glide.with(getContext()).asBitmap().load(data).into(picView);
        }
    }
}
