/*
 * Shows the analysis results of one request, given as a serialized ListCloudBean or as a request
 * id looked up through LocalCloudDao. Each onStart reloads that request's LocalCloud rows, stops
 * with a toast if none succeeded, sorts them by tag keyword and filters them by the selected
 * region node. For the filtered rows it adds one BaseDetailFragment per successful row to a shared
 * container, shows only the first and passes it its data. The bottom grid lists the other rows,
 * and tapping a successful one swaps the visible fragment. The title switch jumps to another node
 * and reruns the filter, fragment and grid steps.
 */
package com.garralin.cloudlib.ui.detail;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garralin.cloudlib.R;
import com.garralin.cloudlib.bean.CloudNode;
import com.garralin.cloudlib.bean.ListCloudBean;
import com.garralin.cloudlib.db.BaseDaoFactory;
import com.garralin.cloudlib.db.manager.LocalCloudDao;
import com.garralin.cloudlib.db.table.LocalCloud;
import com.garralin.cloudlib.manager.CloudManager;
import com.garralin.cloudlib.util.ToastUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 结果详情界面
 */
public class CloudDetailActivity extends AppCompatActivity {

    private View titleView;
    private View backView;
    private TextView titleTv;
    private View titleSwitch;
    private TextView titleSwitchTv;
    private RecyclerView bottomRv;
    /**
     * Read from the "rootCloud" extra in initData; while it is null, onStart builds nothing.
     */
    private ListCloudBean mRootCloud;
    private ResultItemAdapter bottomAdaper;



    /**
     * It is also the key of the visible fragment in mDetailFragmentMap, and initBottom leaves it
     * out of the grid.
     */
    private LocalCloud mCurShowCloud;//当前显示的结果的对应的LocalCloud类
    private FragmentManager mSupportFragmentManager;//FragmentManager
    /**
     * initFragment replaces it with a new map on each call, so it only holds fragments for the
     * currently selected node.
     */
    private Map<LocalCloud, BaseDetailFragment> mDetailFragmentMap;//LocalCloud和BaseDetailFragment的映射
    private Context mContext;
    private String strTitle;
    private LocalCloudDao mCloudDao;//数据类，内附查询函数
    /**
     * After onStart, this is the request's full row list, sorted by tag keyword and not yet
     * filtered by node.
     */
    private List<LocalCloud> allSubClouds = new ArrayList<>();//所有子云
    /**
     * The same list object is cleared and refilled on each refresh.
     */
    private List<LocalCloud> selNodeClouds = new ArrayList<>();//当前所选行政区所有子云
    private List<CloudNode> cloudNodeList;
    /**
     * Only assigned when there is more than one node; while it is null, no node filtering happens.
     */
    private CloudNode mCurSelNode;


    /**
     * 启动Activity
     * @param context 上下文对象
     * @param rootCloud 云服务树
     */
    public static void startActivity(Context context, ListCloudBean rootCloud) {
        // A null context makes both launchers do nothing.
        if (context == null) {
            return;
        }
        Intent i = new Intent(context, CloudDetailActivity.class);
        // The key must match the one initData reads back.
        i.putExtra("rootCloud", rootCloud);
        context.startActivity(i);
    }

    /**
     * 启动Activity
     *
     * @param context 上下文对象
     * @param requestId 云服务id
     */
    public static void startActivity(Context context, String requestId) {
        if (context == null) {
            return;
        }

        // An empty id, a missing DAO or an unknown request all end without launching anything.
        if (!TextUtils.isEmpty(requestId)) {
            LocalCloudDao dao = BaseDaoFactory.getInstance().getBaseDao(LocalCloudDao.class, LocalCloud.class);
            if (dao == null) {
                return;
            }
            ListCloudBean rootCloud = dao.getListCloudBean(requestId);
            if (rootCloud == null) {
                return;
            }
            startActivity(context, rootCloud);
        }
    }
    /**
     * 初始化页面
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clib_activity_cloud_detail);
        mContext = this;
        // The views must be found before onStart, which fills them, runs.
        initUI();
        initData();
        // It is set before onStart runs, which is the point where initFragment first needs it.
        mSupportFragmentManager = this.getSupportFragmentManager();
    }
    /**
     * 初始化UI：与当前页面相关的控件
     */
    private void initUI() {

        titleView = findViewById(R.id.activity_cloud_detail_title);
        backView = findViewById(R.id.title_back);
        titleTv = findViewById(R.id.title_tv);
        titleSwitch = findViewById(R.id.title_cloud_detail_switch);
        titleSwitchTv = findViewById(R.id.title_cloud_detail_switch_tv);

        bottomRv = findViewById(R.id.activity_cloud_detail_bottom_rv);
        // Bottom result cards are laid out in two columns.
        bottomRv.setLayoutManager(new GridLayoutManager(this, 2));

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCloudNode();
            }
        });
    }

    /**
     * 提取页面数据：获取ListCloudBean
     */
    private void initData() {
        if (getIntent() != null) {
            mRootCloud = (ListCloudBean) getIntent().getSerializableExtra("rootCloud");
        }
    }




    @Override
    protected void onStart() {
        super.onStart();
        if (mRootCloud == null){
            return;
        }
        // Rows are reloaded on every onStart, so returning to this screen rebuilds the node
        // selection, fragments and grid from scratch.
        mCloudDao = BaseDaoFactory.getInstance().getBaseDao(LocalCloudDao.class, LocalCloud.class);
        //数据类对于本页面的ListCloudBean进行查找结果数据集
        List<LocalCloud> clouds = mCloudDao.getLocalCloudByRequestId(mRootCloud.requestId);
        // With no rows, the screen stays empty apart from the toast.
        if (clouds == null || clouds.size() == 0) {
            ToastUtil.showMsg(this, "getSuccessAnalysisLocalCloud fail");
            return;
        }
        // At least one SUCCESS row is needed, since only those rows get a detail fragment.
        boolean hasSuccess = false;
        for (LocalCloud c : clouds) {
            if (c.isSuccess == LocalCloud.SUCCESS) {
                hasSuccess = true;
                break;
            }
        }
        //如果没有返回，则展示“暂未获取到结果”
        if (!hasSuccess) {
            ToastUtil.showMsg(this, "暂未获取到结果，请稍候！");
            return;
        }

        //初始化数据
        String[] tags = {"基础查询", "高级查询", "时序查询", "重庆基础", "重庆高级", "重庆时序", "基础", "高级", "时序"};
        //将结果数据集进行排序，排序依据为缺省数组tags中关键字排列顺序
        Collections.sort(clouds, new Comparator<LocalCloud>() {
            @Override
            public int compare(LocalCloud o1, LocalCloud o2) {
                // A tag that matches no keyword keeps index 0, so it sorts first.
                int tagIndexO1 = 0;
                int tagIndexO2 = 0;
                // The loop does not stop at the first match, so the last matching keyword wins.
                // For example, "重庆基础查询" matches indexes 0, 3 and 6 and sorts as 6.
                for (int i = 0; i < tags.length; i++) {
                    if (o1.tag.contains(tags[i])) {
                        tagIndexO1 = i;
                    }
                    if (o2.tag.contains(tags[i])) {
                        tagIndexO2 = i;
                    }
                }
                return tagIndexO1 - tagIndexO2;
            }
        });

        allSubClouds = clouds;
        initSelCloudNode();
    }


    /**
     * 获得树的节点，节点长度为1的话，关闭title的行政区切换
     * 其余已多余一个节点的话，title显示行政区切换，并将国家节点排在前面
     * 选择排序后的首节点，为当前需要操作的行政区
     * 刷行当前行政区的数据
     */
    private void initSelCloudNode() {

        cloudNodeList = CloudManager.getInstance().getNodeAndCloudItemsList();
        // With zero or one node the switch is hidden and mCurSelNode is not assigned here.
        if (cloudNodeList == null || cloudNodeList.size() <= 1) {
            titleSwitch.setVisibility(View.GONE);
        }else {
            titleSwitch.setVisibility(View.VISIBLE);
            // Nodes whose name contains "国家" move ahead of the others.
            Collections.sort(cloudNodeList, new Comparator<CloudNode>() {
                @Override
                public int compare(CloudNode o1, CloudNode o2) {
                    if (o1.getName().contains("国家")) {
                        return -1;
                    }else if (o2.getName().contains("国家")) {
                        return 1;
                    }
                    return 0;
                }
            });
            // The first node after sorting becomes the selection, so each onStart resets any
            // earlier choice to the country node when one exists.
            mCurSelNode = cloudNodeList.get(0);
        }
        refreshSelNodeCloudList();
    }
    private void refreshSelNodeCloudList(){

        selNodeClouds.clear();
        if (mCurSelNode != null) {
            for (LocalCloud c : allSubClouds) {
                // A row belongs to the node when its noteId equals the node id.
                if (mCurSelNode.getId().equals(c.noteId)) {
                    selNodeClouds.add(c);
                }
            }
            // The button label names the level the switch would go to.
            if (mCurSelNode.getName().contains("国家")) {
                titleSwitchTv.setText("切换省级");
            }else{
                titleSwitchTv.setText("切换国家");
            }
        }else {
            // Without a selected node, every row is shown.
            selNodeClouds.addAll(allSubClouds);
        }
        // initFragment must run first, because initBottom relies on the mCurShowCloud that
        // initFragment sets.
        initFragment(selNodeClouds);
        initBottom(selNodeClouds);
    }

    /**
     * 切换到与当前不同的行政区节点，并刷新结果数据集
     */
    private void switchCloudNode(){
        if (cloudNodeList == null || cloudNodeList.size() <= 1) {
            refreshSelNodeCloudList();
            return;
        }
        // The first node with a different id is chosen. From the country node at the head of the
        // list this is the first province; from any province it is the country node.
        for (CloudNode node : cloudNodeList) {
            if (node.getId().equals(mCurSelNode.getId())) {
                continue;
            }else {
                mCurSelNode = node;
                refreshSelNodeCloudList();
                return;
            }
        }
        // This is reached when every node shares the current id, and it only redraws the same
        // node.
        refreshSelNodeCloudList();

    }

    /**
     * 根据服务类型，添加不同的Fragment
     * @param listLocalCloud 当前行政区的结果数据集
     */
    private void initFragment(List<LocalCloud> listLocalCloud) {
        // This is cleared so that the first successful row of the new list becomes the visible
        // one.
        this.mCurShowCloud = null;


        FragmentTransaction mFragmentTransaction = mSupportFragmentManager.beginTransaction();
        // The fragments of the previous start or node, or those restored after a rotation, go, so
        // only this set is on screen.
        for (Fragment old : mSupportFragmentManager.getFragments()) {
            if (old instanceof BaseDetailFragment) mFragmentTransaction.remove(old);
        }
        mDetailFragmentMap = new HashMap<>();
        for (LocalCloud c : listLocalCloud) {
            // Rows that did not succeed get no fragment, so tapping them can never show one.
            if (c.isSuccess != LocalCloud.SUCCESS) {
                continue;
            }
            if (mCurShowCloud == null) {
                mCurShowCloud = c;
            }

            //创建LocalCloud对应的BaseDetailFragment对象
            BaseDetailFragment frg = null;

            // Any tag containing "时序" always uses the temporal page, whatever the metadata says.
            if (c.tag.contains("时序")) {
                frg = new TemporalDetailFragment();
            }else {
                try {
                    //从metadata中获取自定义的页面
                    String detailFrgClz = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("CLOUD_DETAIL");
                    if (!TextUtils.isEmpty(detailFrgClz)) {
                        Class<?> clz = Class.forName(detailFrgClz);
                        Constructor<?> con = clz.getConstructor();
                        frg = (BaseDetailFragment) con.newInstance();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (frg == null) {
                    frg = new CloudServiceDetailFrg();
                }
            }
            //添加LocalCloud到BaseDetailFragment的缓存
            mDetailFragmentMap.put(c, frg);

            //添加LocalCloud对应的BaseDetailFragment对象的从新加入到FragmentTransaction的事务控制
            mFragmentTransaction.add(R.id.activity_detail_rl_frg, frg);
        }

        //子Fragment加载成功
        mFragmentTransaction.commitNow();
        // The add transaction was committed synchronously above, so the fragments are already
        // attached when this transaction hides or shows them.
        FragmentTransaction mFragTans = mSupportFragmentManager.beginTransaction();
        for (LocalCloud c : mDetailFragmentMap.keySet()) {
            BaseDetailFragment cf = mDetailFragmentMap.get(c);
            // Only the fragment whose row has the same cloudId as mCurShowCloud stays visible.
            if (mCurShowCloud.cloudId.equals(c.cloudId)) {
                mFragTans.show(cf);
            }else {
                mFragTans.hide(cf);
            }
        }
        mFragTans.commitNow();
        if (mCurShowCloud != null) {
            // Only the visible fragment gets its data now; the others receive theirs when they are
            // tapped.
            mDetailFragmentMap.get(mCurShowCloud).setData(mCurShowCloud);
            // For example, a bhOrName of "A1" and a tag of "基础查询" give the title "A1-基础查询".
            strTitle = mRootCloud.bhOrName + "-" + mCurShowCloud.tag;
            titleTv.setText(strTitle);

        }
    }


    private void initBottom(final List<LocalCloud> listLocalCloud){

        // Non-successful rows stay in the grid so that tapping them can report their status.
        List<LocalCloud> sources = new ArrayList<>();
        for (LocalCloud cloud : listLocalCloud) {
            if (mCurShowCloud == null || !mCurShowCloud.equals(cloud)) {
                sources.add(cloud);
                Log.i("haha", "initBottom: "+cloud.tag);
            }
        }
        bottomAdaper = new ResultItemAdapter(sources);
        bottomAdaper.setOnItemClickListener(new ResultItemAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                for (LocalCloud cloud :bottomAdaper.getData()) {
                    Log.i("haha", "onItemClick: before "+cloud.tag);
                }
                // pos indexes the adapter's current list, which updateData replaces after each
                // switch.
                LocalCloud c = bottomAdaper.getData().get(pos);
                Log.i("haha", "onItemClick: current "+c.tag);
                // Rows still being analysed only show a toast; rows in any other non-success state
                // do nothing.
                if (c.isSuccess == LocalCloud.ANALYSIS) {
                    ToastUtil.showMsg(mContext, c.tag + "正在分析中，请稍候");
                } else if (c.isSuccess == LocalCloud.SUCCESS) {
                    if (mCurShowCloud.cloudId.equals(c.cloudId)) {
                        return;
                    }
                    //Fragment切换Fragment
                    FragmentTransaction tans = mSupportFragmentManager.beginTransaction();
                    tans.hide(mDetailFragmentMap.get(mCurShowCloud));
                    tans.show(mDetailFragmentMap.get(c));
                    tans.commitNow();
                    // This is reassigned only after the transaction, because the hide step still
                    // needed the old key.
                    mCurShowCloud = c;
                    mDetailFragmentMap.get(mCurShowCloud).setData(mCurShowCloud);

                    strTitle = mRootCloud.bhOrName + "-" + mCurShowCloud.tag;
                    titleTv.setText(strTitle);
                    // The list is rebuilt from the node's full list, so the previously shown row
                    // returns to the grid.
                    List<LocalCloud> sources = new ArrayList<>();
                    for (LocalCloud cloud : listLocalCloud) {
                        if (mCurShowCloud == null || !mCurShowCloud.equals(cloud)) {
                            sources.add(cloud);
                            Log.i("haha", "onItemClick: bottom "+cloud.tag);
                        }
                    }
                    bottomAdaper.updateData(sources);
                }
            }
        });

        bottomRv.setAdapter(bottomAdaper);

    }

    /**
     * Returns the title bar found in initUI; it is null before onCreate.
     */
    public View getTitleView() {
        return titleView;
    }
}
