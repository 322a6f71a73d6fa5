/*
 * Shows the detail of one LocalCloud record: a horizontal list of analysis types, a ViewPager with
 * one table per type, a picture panel and a data-source line. setData builds analyzeTypeList from
 * the record, sorts it and selects the first entry. That single list instance is shared by both
 * adapters, so isSel and mjSortType changes reach both views once they are notified. Taps on the
 * list and swipes in the pager both go through changeAnalyzeType and refreshCloudDetail, which
 * keeps the selection, table, source text and picture on the same index. The segment control picks
 * the picture mode, and the map methods are empty hooks a subclass can override.
 */
package com.garralin.cloudlib.ui.detail;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.garralin.cloudlib.R;
import com.garralin.cloudlib.SortType;
import com.garralin.cloudlib.adapter.CloudServiceDetailAnalyseRecyclerAdapter;
import com.garralin.cloudlib.adapter.ComonCloudDetailTableAdapter;
import com.garralin.cloudlib.bean.CloudAnalyseEntity;
import com.garralin.cloudlib.bean.CloudQueryItem;
import com.garralin.cloudlib.db.manager.CloudDataManager;
import com.garralin.cloudlib.db.table.LocalCloud;
import com.garralin.cloudlib.manager.CloudUtil;
import com.garralin.cloudlib.manager.CollectionUtil;
import com.garralin.cloudlib.util.BitmapUtils;
import com.garralin.cloudlib.util.DensityUtil;
import com.garralin.cloudlib.util.ImageUtil;
import com.garralin.cloudlib.util.ToastUtil;
import com.garralin.cloudlib.view.segmentcontrol.SegmentControl;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CloudServiceDetailFrg extends BaseDetailFragment {
    /**
     * 通斤
     */
    public static final int ANALYZE_MODEL_JT_INDEX = 0;

    /**
     * 专题图
     */
    public static final int ANALYZE_MODEL_THEMATIC_MAP_INDEX = 1;

    /**
     * 在线影像
     */
    public static final int ANALYZE_MODEL_ONLINE_MAP_INDEX = 2;

    /**
     * 数据类型表格详情initIndex的索引值
     */
    private static final int INIT_ANALYZETYPE_SELINDEX = 0;

    // 默认排序
    private static final SortType DEFAULT_SORT_TYPE = SortType.Desc;
    // 要素详情

    // 右侧 - 专题图/影像
    private View detailPicView;
    // 照片框
    private View photoFrameView;
    // 要素详情大图（方图）
    private PhotoView imagePhotoView;
    // 要素详情大图图片为空
    private View imageNoneView;
    private TextView imageNoneTv;
    // 要素详情大图图片为空(长条)
    private View longImageNoneView;
    private TextView longImageNoneTv;
    // 专题图/影像切换控制器
    private SegmentControl segmentControl;
    // 地图容器布局
    protected ViewGroup mapLayout;
    // 是否在地图上添加图片
    protected View addPicOnMapView;
    // 上述3个控件，显示顺序：1、要素详情大图（方图） 2、要素详情大图图片为空 ，3、要素详情大图图片为空(长条)

    // 右上 - 分析类型
    private RecyclerView recycleView_analyze_type;
    /**
     * Reads analyzeTypeList directly; isSel on each entry drives which chip looks selected.
     */
    private CloudServiceDetailAnalyseRecyclerAdapter analyseAdapter;

    // 右下，表格内容
    private ViewPager detailViewPager;
    /**
     * Built over the same analyzeTypeList; it gets the record's cloudId and mj only in setData.
     */
    private ComonCloudDetailTableAdapter tableAdapter;

    // 初始模式索引
    private int initAnalyzeModelIndex = ANALYZE_MODEL_JT_INDEX;

    // 量算类型 通斤/专题图/影像
    private int selAnalyseModexIndex = ANALYZE_MODEL_JT_INDEX;

    // 分析类型列表
    private List<CloudAnalyseEntity> analyzeTypeList = new ArrayList<>();

    // 正在选择的数据类型
    private int selAnalyzeTypeIndex;

    // 获取照片框高度
    private int mPrePhotoFrameHeight = 0;

    // 是否在地图上添加图片
    private boolean addPicOnMap = false;

    /**
     * Shows the selected type's data source and is hidden when there is none.
     */
    private TextView tv_source;

    /**
     * Set by setData; refreshImage uses its cloudId to look up pictures, so it must be set before
     * an image refresh does any work.
     */
    protected LocalCloud mLocalCloud;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.clib_cloud_service_detail_layout, container, false);
        // The views and adapters must exist before setData, because setData notifies both adapters
        // and the pager.
        initUI(view);
        return view;
    }

    private void initUI(View view) {
        detailPicView = view.findViewById(R.id.cloudservice_detail_pic_content);
        photoFrameView = view.findViewById(R.id.cloudservice_detail_photo_frame);
        imagePhotoView = view.findViewById(R.id.cloudservice_detail_layer_pic);
        imageNoneView = view.findViewById(R.id.cloudservice_detail_empty_pic);
        imageNoneTv = view.findViewById(R.id.cloud_detail_empty_text);
        longImageNoneView = view.findViewById(R.id.cloudservice_detail_long_pic);
        longImageNoneTv = view.findViewById(R.id.cloud_detail_long_text);

        segmentControl = view.findViewById(R.id.cloudservice_detail_pic_segcontrol);
        mapLayout = view.findViewById(R.id.map_layout);
        addPicOnMapView = view.findViewById(R.id.cloud_detail_add_pic_on_map);

        recycleView_analyze_type = view.findViewById(R.id.cloud_detail_table_recycle_view);

        detailViewPager = view.findViewById(R.id.cloud_detail_viewpager);

        tv_source = view.findViewById(R.id.cloud_detail_source_tv);

        // The list is cleared rather than replaced because both adapters keep this same instance.
        analyzeTypeList.clear();

        recycleView_analyze_type.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        analyseAdapter = new CloudServiceDetailAnalyseRecyclerAdapter(analyzeTypeList);
        recycleView_analyze_type.setAdapter(analyseAdapter);

        detailViewPager.setOffscreenPageLimit(-1);
        // Starts with an empty id and 0.0; setData passes the real cloudId and mj through
        // updateData.
        tableAdapter = new ComonCloudDetailTableAdapter(analyzeTypeList, "", 0.0);
        detailViewPager.setAdapter(tableAdapter);

        detailViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Fires only once a scroll has settled exactly on a page other than the selected
                // one. A tap on the type list calls setCurrentItem with the new index first, so
                // when that scroll settles, position already equals selAnalyzeTypeIndex and
                // nothing runs twice.
                if (selAnalyzeTypeIndex != position && positionOffset == 0 && positionOffsetPixels == 0) {
                    changeAnalyzeType(position);
                    Log.i("haha", "onPageScrolled: " + position + ", " + positionOffset + ", " + positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                Log.i("haha", "onPageSelected: " + position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Log.i("haha", "onPageScrollStateChanged: " + state);
            }
        });

        // Rebuilds the frame background whenever the frame's height changes. See
        // mOnGlobalLayoutListener.
        photoFrameView.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
        // Runs after analyseAdapter is created, because it installs that adapter's click listener.
        initClick();
    }


    /**
     * Callers pass a position inside analyzeTypeList; both get() calls assume that
     * selAnalyzeTypeIndex and position are valid indexes.
     */
    private void changeAnalyzeType(int position) {

        // 取消上个选中项
        analyzeTypeList.get(selAnalyzeTypeIndex).isSel = false;

        // 再把要切换的选中
        analyzeTypeList.get(position).isSel = true;

        selAnalyzeTypeIndex = position;

        // 切换表格时，排序
        if (analyzeTypeList.get(position).mjSortType != DEFAULT_SORT_TYPE) {
            analyzeTypeList.get(position).mjSortType = DEFAULT_SORT_TYPE;
            // The newly shown table always opens sorted Desc. Notifying only when the value
            // changed avoids redrawing every page for nothing.
            tableAdapter.notifyDataSetChanged();
        }

        // 每次切换回初始模式
        selAnalyseModexIndex = initAnalyzeModelIndex;
        segmentControl.setSelectedIndex(selAnalyseModexIndex);
        // The initial mode is not the online map: the panel and map toggle that it hid come back.
        detailPicView.setVisibility(View.VISIBLE);
        addPicOnMapView.setVisibility(View.VISIBLE);

        refreshCloudDetail(selAnalyzeTypeIndex);
    }

    private void initClick() {

        // Hands the map container to the hook so a subclass can draw pictures on it.
        bindMapLayout(mapLayout);
        // 影像分析
        segmentControl.setOnSegmentControlClickListener(new SegmentControl.OnSegmentControlClickListener() {
            @Override
            public void onSegmentControlClick(int index) {
                // Re-tapping the current segment does nothing, so the image is not fetched again.
                if (index == selAnalyseModexIndex) {
                    return;
                }
                selAnalyseModexIndex = index;
                if (index == ANALYZE_MODEL_ONLINE_MAP_INDEX) {
                    detailPicView.setVisibility(View.GONE);
                    addPicOnMapView.setVisibility(View.GONE);

                    // In online-map mode there is no picture to show, so any picture drawn earlier
                    // is taken off the map.
                    clearBitmapOnMap();
                } else {
                    detailPicView.setVisibility(View.VISIBLE);
                    addPicOnMapView.setVisibility(View.VISIBLE);
                    // The image lookup is keyed on selAnalyseModexIndex, so the new mode gives a
                    // different picture.
                    refreshImage();
                }
            }
        });

        addPicOnMapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPicOnMap = !addPicOnMap;
                // The selected state mirrors the flag, so the toggle shows whether pictures go to
                // the map.
                addPicOnMapView.setSelected(addPicOnMap);
                // Off again, the picture leaves the map for the panel.
                if (!addPicOnMap) clearBitmapOnMap();
                // Redraws for the new flag. When on, the picture goes to the map and the panel is
                // hidden. When off, it goes back to the panel.
                refreshImage();
            }
        });

        // 切换分析类型
        analyseAdapter.setOnItemClickListener(new CloudServiceDetailAnalyseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(CloudAnalyseEntity cloudAnalyse, int position) {
                if (position != selAnalyzeTypeIndex) {
                    changeAnalyzeType(position);
                }
            }
        });
    }

    /**
     * Empty here. The other map hooks below are empty as well.
     */
    public void bindMapLayout(ViewGroup mapLayout) {

    }

    /**
     * 在地图上添加图片
     */
    public void addBitmapOnMap(Bitmap bitmap, String id, String wkt) {

    }

    /**
     * 清除地图上添加的图层
     */
    public void clearBitmapOnMap() {

    }

    @Override
    public void setData(LocalCloud localCloud) {
        Log.i("haha", "setData: ");
        mLocalCloud = localCloud;
        try {
            analyzeTypeList.clear();
            // Items registered for this tag and note. A type from the record is kept only if its
            // item is in this list, compared with contains.
            List<CloudQueryItem> cloudQueryItems = CloudUtil.getCloudQueryItemsByTag(mLocalCloud.tag,mLocalCloud.noteId);
            // Splits the record's type string into non-empty names. See getAnalyzeType.
            String[] types = getAnalyzeType(mLocalCloud.analyzeType_exchange);
            for (int i = 0; i < types.length; i++) {
                CloudQueryItem queryItem = CloudUtil.getCloudQueryItemFromAnalyzeType(mLocalCloud.tag, types[i],mLocalCloud.noteId);
                // 如果云服务没有就不添加这项了
                if (CollectionUtil.isNotEmpty(cloudQueryItems) && queryItem != null) {
                    if(cloudQueryItems.contains(queryItem)){
                        CloudAnalyseEntity cloudAnalyseEntity = new CloudAnalyseEntity(queryItem);
                        analyzeTypeList.add(cloudAnalyseEntity);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure shows its message as a toast. Entries added before the failure stay, and
            // the code below still runs.
            ToastUtil.showMsg(getContext(), e.getMessage());
        }

        // 确定顺序
        Collections.sort(analyzeTypeList, new Comparator<CloudAnalyseEntity>() {
            @Override
            public int compare(CloudAnalyseEntity o1, CloudAnalyseEntity o2) {
                // Orders by getSort ascending and puts entries without an item at 99. Example:
                // sorts 3, 1 and no item give the order 1, 3, 99.
                int order_o1 = o1.cloudQueryItem != null ? o1.cloudQueryItem.getSort() : 99;
                int order_o2 = o2.cloudQueryItem != null ? o2.cloudQueryItem.getSort() : 99;
                return order_o1 - order_o2;
            }
        });

        analyseAdapter.notifyDataSetChanged();
        tableAdapter.updateData(analyzeTypeList, mLocalCloud.cloudId, mLocalCloud.mj);
        // Always starts on the first sorted type and shows its table, source and picture.
        refreshCloudDetail(INIT_ANALYZETYPE_SELINDEX);
    }


    /**
     * decoration contains different color
     */
    private void setPhotoFrame() {
        // Both the screen width and the measured frame height must be positive. On a first layout
        // with height 0, nothing is drawn.
        int screenWidth = DensityUtil.getScreenWidth(getContext());
        int frameHeight = mPrePhotoFrameHeight;
        if (screenWidth > 0 && frameHeight > 0) {
            // Builds a bitmap of the frame's full width and height from the two drawables.
            Bitmap frameBitmap = BitmapUtils.combinateFrame(getContext(), screenWidth, frameHeight, R.drawable.bg_album_left_top, R.drawable.bg_album_left);
            photoFrameView.setBackground(new BitmapDrawable(frameBitmap));
        }
    }

    /**
     * 要素详情大图（方图） 根据当前模式，显示专题图或影像
     */
    private void refreshImage() {
        // An empty list or an out-of-range selection leaves the panel unchanged.
        if (CollectionUtil.isEmpty(analyzeTypeList) || selAnalyzeTypeIndex >= analyzeTypeList.size()) {
            return;
        }

        CloudQueryItem cloudQueryItem = analyzeTypeList.get(selAnalyzeTypeIndex).cloudQueryItem;
        if (cloudQueryItem == null) {
            return;
        }
        if (cloudQueryItem.getTableContent() == null) {
            return;
        }

        if (cloudQueryItem.getTableContent().getImageTable() == null) {
            return;
        }

        String imgTable_name = cloudQueryItem.getTableContent().getImageTable().getName();
        // With no image table name, the panel is shown again but its old contents stay.
        if (TextUtils.isEmpty(imgTable_name)) {
            detailPicView.setVisibility(View.VISIBLE);
            return;
        }
        // The mode index is part of the lookup, so thematic-map and image modes each return their
        // own bytes for the same table.
        byte[] data = CloudDataManager.getInstance().getImage(mLocalCloud.cloudId, imgTable_name, null, selAnalyseModexIndex);
        // Null and zero-length data both count as no picture. The placeholder text then shows the
        // item's display name.
        if (data == null || data.length == 0) {// 如果查询要素的影像为空
            detailPicView.setVisibility(View.VISIBLE);
            imagePhotoView.setVisibility(View.GONE);
            imageNoneView.setVisibility(View.VISIBLE);
            imageNoneTv.setText("查询范围内无" + cloudQueryItem.getDisplayname());
        } else {
            // With the toggle on, the panel is hidden and the picture is decoded for the map hook.
            // That needs the picture's WKT boundary, and without one a toast is shown instead.
            if (addPicOnMap) {
                detailPicView.setVisibility(View.GONE);
                Bitmap bitmap = ImageUtil.decodeByteArray(data);
                String mapwkt = CloudDataManager.getInstance().getImageWkt(mLocalCloud.cloudId, imgTable_name, null, selAnalyseModexIndex);
                if (!TextUtils.isEmpty(mapwkt)){
                    addBitmapOnMap(bitmap, mLocalCloud.cloudId, mapwkt);
                }else {
                    ToastUtil.showMsgInCenterLong(getContext(),"未获取到边界");
                }
            } else {
                detailPicView.setVisibility(View.VISIBLE);
                imageNoneView.setVisibility(View.GONE);
                imagePhotoView.setVisibility(View.VISIBLE);
                // Glide decodes the raw bytes into the PhotoView asynchronously.
                Glide.with(getContext()).asBitmap().load(data).into(imagePhotoView);
            }
        }
    }

    /**
     * 刷新云服务详情
     */
    public void refreshCloudDetail(int analyzeTypeIndex) {
        // Sets isSel true only at analyzeTypeIndex. If the index is past the end, no entry is
        // selected, and the source and image refreshes bail out.
        selAnalyzeTypeIndex = analyzeTypeIndex;
        for (int i = 0; i < analyzeTypeList.size(); i++) {
            if (i == analyzeTypeIndex) {
                analyzeTypeList.get(i).isSel = true;
            } else {
                analyzeTypeList.get(i).isSel = false;
            }
        }
        analyseAdapter.notifyDataSetChanged();
        // Moves the pager to the index. Its listener ignores the move because selAnalyzeTypeIndex
        // already equals it.
        detailViewPager.setCurrentItem(analyzeTypeIndex);
        // Keeps the chosen chip on screen in the horizontal list.
        recycleView_analyze_type.scrollToPosition(analyzeTypeIndex);
        refreshCloudSource();
        refreshImage();
    }

    /**
     * 处理数据来源
     */
    private void refreshCloudSource() {
        // The same empty and range guard as refreshImage, but here it hides the source line.
        if (CollectionUtil.isEmpty(analyzeTypeList) || selAnalyzeTypeIndex >= analyzeTypeList.size()) {
            tv_source.setVisibility(View.GONE);
            return;
        }

        CloudQueryItem cloudQueryItem = analyzeTypeList.get(selAnalyzeTypeIndex).cloudQueryItem;
        String source = "";
        // A missing item leaves source empty, so the line is hidden.
        if (cloudQueryItem != null) {
            source = cloudQueryItem.getDatasource();
        }
        if (TextUtils.isEmpty(source)) {
            tv_source.setVisibility(View.GONE);
        } else {
            tv_source.setVisibility(View.VISIBLE);
            String sourceStr = "数据来源：" + source;
            tv_source.setText(sourceStr);
        }

    }

    /**
     * 根据地类 ，分割成地类列表
     * 地类，多地类相互连接通过、隔开
     */
    private String[] getAnalyzeType(String analyzeType) {
        List<String> data = new ArrayList<>();
        // Splits on the 、 separator and drops empty pieces. For example, "A、、B" becomes ["A",
        // "B"]. A null argument throws, and setData's catch turns that into a toast.
        String[] arr = analyzeType.split("、");
        if (arr != null && arr.length > 0) {
            for (int i = 0; i < arr.length; i++) {
                if (!TextUtils.isEmpty(arr[i])) {
                    data.add(arr[i]);
                }
            }
        }
        // With no usable names the array is empty, so setData adds no types.
        return data.toArray(new String[data.size()]);
    }

    /**
     * void onGlobalLayout(): 当可见状态或layout状态改变时调用.
     * 这是一个全局layout监听，任何view的layout状态改变都将调用此方法
     */
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // This listener fires on every layout pass. Caching the last height means the frame
            // bitmap is rebuilt only when the height actually changes.
            int frameHeight = photoFrameView.getHeight();
            if (frameHeight != mPrePhotoFrameHeight) {
                mPrePhotoFrameHeight = frameHeight;
                setPhotoFrame();
            }
        }
    };
}
