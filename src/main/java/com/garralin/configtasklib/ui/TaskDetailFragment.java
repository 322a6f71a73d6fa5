/*
 * Shows one TaskTuban of a business dataset: a map area on top, and a draggable ScrollLayout sheet
 * below it that holds a row of tab titles and a stack of child fragments. bindClick asks
 * mPresenter for the tabs. setTabs then builds one hidden TabConfigFragment per tab and an
 * optional photo fragment, and tab clicks swap which child is shown. Leaving the screen goes
 * through saveTuban, which asks every child to save, recomputes the status of tb and may offer an
 * upload. The presenter then drives the upload dialog through the view-contract callbacks. RxBus
 * and NetworkManager registration in initView is undone in onDestroyView.
 */
package com.garralin.configtasklib.ui;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garralin.configtasklib.R;
import com.garralin.configtasklib.config.TaskDataManagerFactory;
import com.garralin.configtasklib.config.adapter.TabTitleAdapter;
import com.garralin.configtasklib.config.bean.TabTaskInfo;
import com.garralin.configtasklib.config.bean.TaskTuban;
import com.garralin.configtasklib.config.dao.TableInfoDao;
import com.garralin.configtasklib.config.fixtable.Media;
import com.garralin.configtasklib.config.fixtable.TableInfo;
import com.garralin.configtasklib.config.fixtable.TbTaskGroup;
import com.garralin.configtasklib.contract.TaskDetailContract;
import com.garralin.configtasklib.databus.RegisterRxBus;
import com.garralin.configtasklib.databus.RxBus;
import com.garralin.configtasklib.networkobsever.NetType;
import com.garralin.configtasklib.networkobsever.Network;
import com.garralin.configtasklib.networkobsever.NetworkManager;
import com.garralin.configtasklib.presenter.TabDetailFragPresenter;
import com.garralin.configtasklib.ui.base.BaseFragment;
import com.garralin.configtasklib.ui.base.IOnBackPressd;
import com.garralin.configtasklib.util.CollectionUtil;
import com.garralin.configtasklib.util.DensityUtil;
import com.garralin.configtasklib.util.RxUtil;
import com.garralin.configtasklib.util.TaskTbStatuGenerater;
import com.garralin.configtasklib.util.ToastUtil;
import com.garralin.configtasklib.widget.LogoffDialog2;
import com.garralin.configtasklib.widget.OnInterceptFrameLayout;
import com.garralin.configtasklib.widget.UploadDialog;
import com.garralin.configtasklib.widget.scrollview.ScrollLayout;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The view side of TaskDetailContract. Its onBackPressed result decides whether back proceeds:
 * true lets it continue, and false means an upload prompt was shown instead.
 */
public class TaskDetailFragment extends BaseFragment<TaskDetailContract.TaskDetailPresenterContract, TaskDetailContract.TaskDetailViewContract> implements TaskDetailContract.TaskDetailViewContract, IOnBackPressd {
    protected ViewGroup mapLayout;
    protected ImageView taskDetailIvFocus;
    protected ImageView taskDetailIvLocate;
    protected ImageView taskDetailIvCloud, taskDetailIvNav;
    protected View taskDetailViewReuseAnalysis;
    protected ScrollLayout scrollLayout;
    private RecyclerView tabRecycler;
    private OnInterceptFrameLayout frameLayout;

    /**
     * The item being edited. saveTuban may rewrite its status and owner flag, and afterUpload sets
     * its status to 4.
     */
    private TaskTuban tb;
    private String bizId;
    private View tabTitleView;
    protected CompositeDisposable mCompositeDisposable;
    /**
     * saveTuban counts either flag as an unsaved change, and it clears both on every call that
     * reaches its change check.
     */
    protected boolean cloudChange, plotChange;

    /**
     * The fid given to the synthetic photo tab, so onTabClick can tell it apart from configuration
     * tabs.
     */
    private static final String PHOTO_FRAG_ID = "gwphotofrag";
    private View widgets;

    private TabTitleAdapter tabTitleAdapter;
    private PlotMapFragment plotMapFragment;
    private UploadDialog uploadDialog;
    /**
     * The upload byte total from the presenter. uploadSize below grows by the increments passed to
     * updateUploadDialogProgress.
     */
    private long totalSize;
    private long uploadSize;
    /**
     * Keyed by the same TabTaskInfo objects handed to tabTitleAdapter, so onTabClick finds a tab's
     * fragment from the clicked info. Hashtable rejects null keys and values.
     */
    private Map<TabTaskInfo, TabConfigFragment> tabFrags = new Hashtable<TabTaskInfo, TabConfigFragment>();
    /**
     * Read only in setTabs, so it must be set before the tabs arrive to have any effect.
     */
    private boolean isHavePhotoFrag = true;
    /**
     * currentFrag is the child shown in R.id.frame. onTabClick hides it when it shows another
     * child.
     */
    private Fragment photoFragment, currentFrag;

    /**
     * Preview mode: back skips saving, and the photo tab shows previewMedias through
     * OnlinePhotoFragment.
     */
    private boolean isPreview;
    /**
     * True when the first TableInfo remark is "DTXC". In that case setTabs leaves group codes
     * unchanged.
     */
    private boolean isDTXC;

    public void setHavePhotoFrag(boolean havePhotoFrag) {
        isHavePhotoFrag = havePhotoFrag;
    }

    public TaskDetailFragment(TaskTuban tb, String bizId) {
        this.tb = tb;
        this.bizId = bizId;
    }

    /**
     * Replaces the item and dataset id only. Tabs already built in setTabs keep the values they
     * were created with.
     */
    public void setData(TaskTuban tb, String bizId) {
        this.tb = tb;
        this.bizId = bizId;
    }

    /**
     * The preview constructor. It supplies the media list used by OnlinePhotoFragment instead of a
     * TaskPhotoFragment.
     */
    public TaskDetailFragment(TaskTuban tb, String bizId, boolean isPreview, List<Media> previewMedias) {
        this.tb = tb;
        this.bizId = bizId;
        this.isPreview = isPreview;
        this.previewMedias = previewMedias;
    }

    @Override
    protected int getLayout() {
        return R.layout.config_task_detail_layout;
    }

    @Override
    protected void initView() {
        // Both registrations are undone in onDestroyView, so this instance stops getting bus and
        // network callbacks once its view is gone.
        NetworkManager.getDefalut().register(this);
        RxBus.getInstance().register(this);
        mapLayout = rootView.findViewById(R.id.map_layout);
        widgets = rootView.findViewById(R.id.config_task_detail_widgets);
        taskDetailIvFocus = rootView.findViewById(R.id.task_detail_iv_focus);
        taskDetailIvLocate = rootView.findViewById(R.id.task_detail_iv_locate);
        taskDetailIvCloud = rootView.findViewById(R.id.task_detail_iv_cloud);
        taskDetailIvNav = rootView.findViewById(R.id.task_detail_iv_nav);
        taskDetailViewReuseAnalysis = rootView.findViewById(R.id.task_detail_view_reuse_analysis);
        scrollLayout = rootView.findViewById(R.id.scroll_layout);
        tabRecycler = rootView.findViewById(R.id.tab_recycler);
        frameLayout = rootView.findViewById(R.id.frame);
        tabTitleView = rootView.findViewById(R.id.task_tab_title);
        // Posted so the measurements run after layout, when scrollLayout.getY() and the height of
        // tabTitleView are known.
        scrollLayout.post(new Runnable() {

            @Override
            public void run() {
                // For example, a real height of 2000 px gives maxHeight 1000. At a density of 3,
                // 54 dp adds 162, so maxOffset is 1162.
                int maxHeight = (int) (DensityUtil.getRealHeight(getContext()) * 0.50);
                int maxOffset = maxHeight + DensityUtil.dip2px(getContext(), 54);
                scrollLayout.setMaxOffset(maxOffset);
                //设置关闭的时候距离顶部的位置
                int exitOffset = (int) scrollLayout.getY() + DensityUtil.getViewHeight(tabTitleView);
                scrollLayout.setExitOffset(exitOffset);
                //设置是否支持退出
                scrollLayout.setIsSupportExit(true);
                //设置模板可以水平滑动
                scrollLayout.setAllowHorizontalScroll(true);
                scrollLayout.setToOpen();

                scrollLayout.setMinOffset(0);

                scrollLayout.setOnScrollChangedListener(new ScrollChangeListener());
                // Puts the floating widgets just above the open sheet, with a 30 dp gap. For
                // example, an available height of 1900, a sheet y of 100 and a maxOffset of 1162
                // give bottom 1262. The margin is then 638 + 90 = 728 at a density of 3.
                if (widgets != null) {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) widgets.getLayoutParams();
                    int bottom = (int) (scrollLayout.getY() + scrollLayout.maxOffset);
                    layoutParams.bottomMargin = DensityUtil.calculateAvailableHeight(getActivity()) - bottom;
                    layoutParams.bottomMargin += DensityUtil.dip2px(getContext(), 30);
                    widgets.setLayoutParams(layoutParams);
                }
            }
        });
    }

    /**
     * Keeps the floating widgets tracking the sheet, and tells every child fragment where the
     * sheet settled.
     */
    private class ScrollChangeListener implements ScrollLayout.OnScrollChangedListener {

        @Override
        public void onScrollProgressChanged(float currentProgress) {
            // The test is !(p > 0), so it runs for zero, negative and NaN progress. At 0 the
            // margin equals the one set in initView. At -1 it becomes 30 dp + hideVal - step,
            // which is 30 dp + showVal, the position for the closed sheet.
            if (!(currentProgress > 0) && widgets != null) {

                FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) widgets.getLayoutParams();
                int bottom = (int) (scrollLayout.getY() + scrollLayout.maxOffset);
                int hideVal = DensityUtil.calculateAvailableHeight(getActivity()) - bottom;
                int showVal = scrollLayout.getScreenHeight() - scrollLayout.exitOffset - (int) scrollLayout.getY();
                int step = hideVal - showVal;
                layoutParams1.bottomMargin = DensityUtil.dip2px(getContext(), 30);
                layoutParams1.bottomMargin += hideVal + (int) (step * currentProgress);

                widgets.setLayoutParams(layoutParams1);
            }
        }

        @Override
        public void onScrollFinished(ScrollLayout.Status currentStatus) {
            // Every configuration tab gets the final status, including hidden ones, so each can
            // adjust to the sheet's new height.
            if (tabFrags.size() > 0) {
                for (TabConfigFragment frag : tabFrags.values()) {
                    frag.onScrollChange(currentStatus, scrollLayout.maxOffset);
                }
            }

            if (photoFragment != null) {
                if (photoFragment instanceof TaskPhotoFragment) {
                    ((TaskPhotoFragment) photoFragment).onScrollChange(currentStatus, scrollLayout.maxOffset);
                } else if (photoFragment instanceof OnlinePhotoFragment) {
                    ((OnlinePhotoFragment) photoFragment).onScrollChange(currentStatus, scrollLayout.maxOffset);
                }
            }
        }

        @Override
        public void onChildScroll(int top) {
        }
    }

    @Override
    protected void bindClick() {
        bindMapLayout(mapLayout);
        rootView.findViewById(R.id.back_config_task_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        rootView.findViewById(R.id.iv_task_detail_sync).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // The status only picks the label for the prompt. Statuses 0 and 6, and any not listed,
        // use the first label, while 3 to 5 use the second. The presenter performs the actual
        // reset.
        rootView.findViewById(R.id.tv_reset_status).setOnClickListener(view -> {
            int status = tb.getStatus();
            String nextStateStr = "未调查";
            switch (status) {
                case 0:
                case 6:
                    nextStateStr = "未调查";
                    break;

                case 3:
                case 4:
                case 5:
                    nextStateStr = "未提交";
                    break;
            }
            LogoffDialog2 dialog = new LogoffDialog2(getContext(), "将重置图斑的调查状态为" + nextStateStr + "，是否继续？", null, 2);
            dialog.setOperateStr("取消", "确认");
            dialog.setOnDialogListener(new LogoffDialog2.OnDialogListener() {
                @Override
                public void setConfirm(LogoffDialog2 dialog) {
                    dialog.dismiss();
                    mPresenter.resetStatus(bizId, tb);
                }

                @Override
                public void setcancel(LogoffDialog2 dialog) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            dialog.setWidth(0.9);
        });

        tabRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        tabTitleAdapter = new TabTitleAdapter();
        tabRecycler.setAdapter(tabTitleAdapter);
        tabTitleAdapter.setOnTabClickListener(new TabTitleAdapter.OnTabClickListener() {

            @Override
            public void onTabClick(TabTaskInfo info) {

                // Returns early when the target is already visible. commitNow applies the show and
                // hide at once, so currentFrag matches what is on screen before the next click.
                if (!TextUtils.isEmpty(info.fid) && info.fid.equals(PHOTO_FRAG_ID)) {
                    if (photoFragment.isVisible()) {
                        return;
                    }
                    getChildFragmentManager().beginTransaction().show(photoFragment).hide(currentFrag).commitNow();
                    currentFrag = photoFragment;
                } else {
                    // The photo tab is the only entry without a mapping in tabFrags, and it is
                    // caught by the branch above.
                    TabConfigFragment frag = tabFrags.get(info);
                    if (frag.isVisible()) {
                        return;
                    }
                    getChildFragmentManager().beginTransaction().show(frag).hide(currentFrag).commitNow();
                    currentFrag = frag;
                }
            }
        });

        // Reads the first TableInfo row of the dataset. Any failure is printed and ignored, so
        // needIntercepted and isDTXC keep their previous values.
        try {
            List<TableInfo> infos = TaskDataManagerFactory.getTaskDataManager(bizId).getDaoFactory().getBaseDao(TableInfoDao.class, TableInfo.class).queryAll();
            if (CollectionUtil.isNotEmpty(infos)) {
                TableInfo tableInfo = infos.get(0);
                if (tableInfo.f_isapprove == 1 && tb.getStatus() == 8) {
                    // 如果需要审批 且 是待审批状态 时 拦截上拉手势
                    scrollLayout.needIntercepted = true;
                } else {
                    scrollLayout.needIntercepted = false;
                }

                // Set before getTabs below, so that setTabs can see this flag.
                isDTXC = "DTXC".equals(tableInfo.f_remark);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mPresenter.getTabs(bizId);

        mPresenter.getOOSinfo();
        if (isPreview) {
            taskDetailIvCloud.setVisibility(View.GONE);
        } else {
            taskDetailIvCloud.setVisibility(View.GONE);
        }
    }

    /**
     * In preview nothing is saved. Otherwise saveTuban runs first, and the status check
     * short-circuits, so the upload prompt appears only when something was saved and the status is
     * 3 or 5. Every other path broadcasts "refreshList" and lets back continue.
     */
    @Override
    public boolean onBackPressed() {
        if (isPreview) {
            return true;
        }
        if (saveTuban() && (tb.getStatus() == 3 || tb.getStatus() == 5)) {
            showUploadDialog();
            return false;
        } else {
            RxBus.getInstance().sendDataActoin("back 刷新", "refreshList");
            return true;
        }
    }

    /**
     * Called through RxBus by the method name "callScrollToClose". The null check covers events
     * that arrive before initView has found the sheet.
     */
    @RegisterRxBus(method = "callScrollToClose")
    public void callScrollToClose(String tag) {
        if (scrollLayout != null) {
            scrollLayout.scrollToClose();
        }
    }

    /**
     * Only the NONE state is reported. Regaining the network is silent.
     */
    @Network(NetType.AUTO)
    public void onNetChange(NetType netType) {
        if (netType == NetType.NONE) {

            showErrorMsg("没有网络了!");
        }
    }

    @Override
    public void onDestroyView() {
        RxBus.getInstance().unRegister(this);
        NetworkManager.getDefalut().unRegister(this);
        // Clearing cancels the pending 500 ms timers from setTabs, which would otherwise read
        // scrollLayout after the view is destroyed.
        if (mCompositeDisposable != null) {
            mCompositeDisposable.clear();
            mCompositeDisposable.dispose();
        }
        super.onDestroyView();
    }

    /**
     * Returns false when there are no tabs, even if the photos changed. Every tab's save() is
     * called, with no short-circuit, so each tab persists its own data. If no tab changed, the
     * photo fragment, plotChange and cloudChange are checked in that order. The presenter's save
     * result is returned only when something changed.
     */
    @RegisterRxBus(method = "saveTuban")
    private boolean saveTuban() {
        if (tabFrags.size() == 0) {
            return false;
        } else {
            boolean isChangge = false;
            for (TabConfigFragment frag : tabFrags.values()) {
                if (frag.save()) {
                    isChangge = true;
                }
            }
            try {
                if (!isChangge && photoFragment instanceof TaskPhotoFragment) {
                    isChangge = ((TaskPhotoFragment) photoFragment).checkDataChange();
                }
                if (!isChangge) {
                    isChangge = plotChange;
                }
                if (!isChangge) {
                    isChangge = cloudChange;
                }
                // Change tracking is reset whether or not a change was found, so the next call
                // only sees edits made after this one.
                if (photoFragment instanceof TaskPhotoFragment) {
                    ((TaskPhotoFragment) photoFragment).resetChangeState();
                }
                plotChange = false;
                cloudChange = false;
                if (isChangge) {
                    // A result of -1 leaves the current status unchanged. Any other value replaces
                    // it, and the item is marked as the user's own.
                    int boundStatus = TaskTbStatuGenerater.generateStatu(bizId, tb, mPresenter.getTabTbGroups(bizId));
                    if (boundStatus != -1) {
                        tb.setStatus(boundStatus);
                    }
                    tb.setIsMy(true);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (isChangge) {
                return mPresenter.save(bizId, tb);
            }
        }
        return false;
    }

    /**
     * Each tab gets a fragment that is added hidden with commitNow. Only the first is shown,
     * marked selected and made currentFrag. The photo tab, if enabled, is appended last to the
     * same list before the list goes to the adapter.
     */
    @Override
    public void setTabs(List<TabTaskInfo> infos) {
        if (CollectionUtil.isNotEmpty(infos)) {

            for (int i = 0; i < infos.size(); i++) {
                TabTaskInfo tab = infos.get(i);
                // For an item the user created, outside the DTXC dataset, every group whose
                // f_controltype is above 0 gets f_code 1 before its fragment is built.
                if (!isDTXC && tb.isMyCreate()) {
                    for (TbTaskGroup taskGroup : tab.groupInfos) {
                        if (taskGroup.f_controltype > 0) {
                            taskGroup.f_code = 1;
                        }
                    }
                }
                TabConfigFragment tabFrag = new TabConfigFragment(scrollLayout, tb, tab, bizId, isPreview);
                getChildFragmentManager().beginTransaction().add(R.id.frame, tabFrag).hide(tabFrag).commitNow();
                tabFrags.put(tab, tabFrag);
                if (i == 0) {
                    getChildFragmentManager().beginTransaction().show(tabFrag).commitNow();
                    tab.isSelect = true;
                    currentFrag = tabFrag;
                }
                if (mCompositeDisposable == null) {
                    mCompositeDisposable = new CompositeDisposable();
                }
                // After 500 ms the new fragment gets the sheet's current status, the same call
                // onScrollFinished makes later. The timer is held in mCompositeDisposable so
                // onDestroyView can cancel it.
                mCompositeDisposable.add(Observable.timer(500, TimeUnit.MILLISECONDS)
                        .compose(RxUtil.transToMain()).subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) throws Exception {
                                tabFrag.onScrollChange(scrollLayout.getCurrentStatus(), scrollLayout.maxOffset);
                            }
                        }));
            }
        }
        // Needs a non-null list, because the photo tab is added into the same list that the
        // adapter shows.
        if (isHavePhotoFrag && infos != null) {
            // An existing photoFragment is reused. In preview it shows previewMedias, and
            // otherwise TaskPhotoFragment handles the dataset's own photos.
            if (photoFragment == null) {
                if (isPreview) {
                    photoFragment = new OnlinePhotoFragment(previewMedias);
                } else {
                    photoFragment = new TaskPhotoFragment(bizId, tb, new TaskPhotoUploadListener() {

                        @Override
                        public void onTaskPhotoUpload() {
                            // Saves first so the status below reflects the latest edits. Status 3
                            // or 5 offers an upload, 2 or 6 asks for the missing data, and 4
                            // reports it as already submitted.
                            saveTuban();
                            if (tb.getStatus() == 3 || tb.getStatus() == 5) {
                                showUploadDialog();
                            } else if (tb.getStatus() == 2 || tb.getStatus() == 6) {
                                ToastUtil.showMsg(getActivity(), "请拍照和将*必填信息填写完整后再提交!");
                            } else if (tb.getStatus() == 4) {
                                ToastUtil.showMsg(getActivity(), "该图斑已经提交!");
                            }
                        }
                    });
                }
            }
            getChildFragmentManager().beginTransaction().add(R.id.frame, photoFragment).hide(photoFragment).commitNow();
            TabTaskInfo info = new TabTaskInfo();
            info.tabName = "照片";
            info.fid = PHOTO_FRAG_ID;
            // Modifies the caller's list in place, so it must be mutable.
            infos.add(info);
            if (mCompositeDisposable == null) {
                mCompositeDisposable = new CompositeDisposable();
            }
            mCompositeDisposable.add(Observable.timer(500, TimeUnit.MILLISECONDS)
                    .compose(RxUtil.transToMain()).subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {

                            if (photoFragment != null) {
                                if (photoFragment instanceof TaskPhotoFragment) {
                                    ((TaskPhotoFragment) photoFragment).onScrollChange(scrollLayout.getCurrentStatus(), scrollLayout.maxOffset);
                                } else if (photoFragment instanceof OnlinePhotoFragment) {
                                    ((OnlinePhotoFragment) photoFragment).onScrollChange(scrollLayout.getCurrentStatus(), scrollLayout.maxOffset);
                                }
                            }

                        }
                    }));

        }
        tabTitleAdapter.setDatas(infos);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (tabTitleAdapter != null) {
            tabTitleAdapter.notifyDataSetChanged();
        }
    }

    public String getCurrentTbId() {
        // Null when no item is set. Otherwise it is the fid of the item being shown.
        if (tb == null) {
            return null;
        }
        return tb.getFid();
    }

    public String getBizId() {
        return bizId;
    }

    /**
     * Called through RxBus as "showPlot". It reads a class name from the CONFIG_PLOT meta-data and
     * builds it through its (String, TaskTuban) constructor. The result is added to the activity's
     * frame, this fragment is hidden, and the change goes on the back stack. Any failure,
     * including missing meta-data, is printed and shown as an error message.
     */
    @RegisterRxBus(method = "showPlot")
    public void showPlot(final TaskTuban tuban) {
        try {
            ApplicationInfo appInfo = this.getActivity().getPackageManager()
                    .getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
            String plotClassName = appInfo.metaData.getString("CONFIG_PLOT");
            if (!TextUtils.isEmpty(plotClassName)) {
                Constructor<?> constructor = Class.forName(plotClassName)
                        .getConstructor(String.class, TaskTuban.class);
                PlotMapFragment plot = (PlotMapFragment) constructor.newInstance(bizId, tuban);
                if (plot instanceof PlotMapFragment) {
                    plotMapFragment = plot;
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.frame, plotMapFragment)
                            .hide(this)
                            .show(plotMapFragment)
                            .addToBackStack(null)
                            .commit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showErrorMsg("去勾绘失败：" + e.getLocalizedMessage());
        }
    }

    @Override
    protected TaskDetailContract.TaskDetailPresenterContract getPresenter() {
        return new TabDetailFragPresenter();
    }

    /**
     * Hook for subclasses to fill the map layout; does nothing by default.
     *
     * @param mapLayout
     */
    public void bindMapLayout(ViewGroup mapLayout) {
    }

    /**
     * Confirm uploads a one-item list holding tb. "Later" dismisses the dialog and triggers the
     * activity's back again, which runs onBackPressed once more.
     */
    private void showUploadDialog() {
        LogoffDialog2 dialog = new LogoffDialog2(getContext(), "该图斑已调查完毕，是否马上提交？", null, 2);
        dialog.setOperateStr("稍后提交", "马上提交");
        dialog.setOnDialogListener(new LogoffDialog2.OnDialogListener() {
            @Override
            public void setConfirm(LogoffDialog2 dialog) {
                dialog.dismiss();
                List<TaskTuban> tbs = new ArrayList<>();
                tbs.add(tb);
                mPresenter.uploadDatas(bizId, tbs);
            }

            @Override
            public void setcancel(LogoffDialog2 dialog) {
                dialog.dismiss();
                getActivity().onBackPressed();
            }
        });
        dialog.show();
        dialog.setWidth(0.9);
    }

    /**
     * Media shown by OnlinePhotoFragment. Only the preview constructor sets it.
     */
    private List<Media> previewMedias;

    /**
     * Resets progress to zero, and creates the dialog once, so later uploads reuse it. Both
     * counters are cast to int, so totals above Integer.MAX_VALUE wrap; 3,000,000,000 becomes
     * negative.
     */
    @Override
    public void setUploadDialogTotalSize(long total) {
        totalSize = total;
        uploadSize = 0;
        if (uploadDialog == null) {
            uploadDialog = new UploadDialog(getActivity());
            uploadDialog.setCancelable(false);
            uploadDialog.isShowSize(true);
            uploadDialog.setCanceledOnTouchOutside(false);
        }
        uploadDialog.show();
        uploadDialog.updateProgress((int) uploadSize, (int) totalSize);
    }

    @Override
    public void updateUploadDialogProgress(long size) {
        // size is an increment rather than a running total. For example, calls with 100 and then
        // 50 show 150 of totalSize.
        uploadSize += size;
        if (uploadDialog != null) {
            uploadDialog.updateProgress((int) uploadSize, (int) totalSize);
        }
    }

    @Override
    public void closeUploadDialog() {
        if (uploadDialog != null) {
            uploadDialog.dismiss();
        }
    }

    @Override
    public void afterUpload() {
        // Setting status 4 first means the back call that follows does not trigger the upload
        // prompt in onBackPressed, whose prompt needs status 3 or 5.
        tb.setStatus(4);
        getActivity().onBackPressed();
    }

    @Override
    public TaskDetailContract.TaskDetailViewContract getAction() {
        return this;
    }

    /**
     * Called by TaskPhotoFragment when the user asks to submit from the photo tab. The handler in
     * setTabs saves and then reacts to the status.
     */
    public interface TaskPhotoUploadListener {

        void onTaskPhotoUpload();
    }

}
