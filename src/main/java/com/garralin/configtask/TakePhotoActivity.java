/*
 * Camera screen for photographing a task polygon on site, built on overridden hooks of
 * ConfigTaskCameraActivity. initMapView builds an embedded map, draws the polygon of taskTuban
 * from its WKT shape and sets up the location overlay and compass listener. updateView copies the
 * latest AMap fix into mCurLocation and pushes accuracy and heading into the overlay.
 * checkTakePhotoDistans and getWkt read mCurLocation and mAzimuthDeg for the distance check and a
 * heading-based WKT rectangle. The lifecycle methods attach and detach the satellite, sensor, map
 * and location helpers.
 */
package com.garralin.configtask;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.garralin.base.CommonArgs;
import com.garralin.configtask.util.GpsUtils;
import com.garralin.configtask.util.PointUtil;
import com.garralin.configtasklib.basedb.BaseDaoFactory;
import com.garralin.configtasklib.config.TaskDataManagerFactory;
import com.garralin.configtasklib.config.bean.Constant;
import com.garralin.configtasklib.config.bean.GroupCode;
import com.garralin.configtasklib.config.dao.LowerTaskNoteDao;
import com.garralin.configtasklib.config.fixtable.LowerTaskNote;
import com.garralin.configtasklib.config.fixtable.TbTaskGroup;
import com.garralin.configtasklib.config.manager.TaskDataManager;
import com.garralin.configtasklib.ui.ConfigTaskCameraActivity;
import com.garralin.configtasklib.util.CollectionUtil;
import com.garralin.configtasklib.util.ToastUtil;
import com.garralin.core.Common;
import com.garralin.core.bean.GeoPoint;
import com.garralin.core.databus.RegisterRxBus;
import com.garralin.core.location.AMapLocationUtil;
import com.garralin.core.location.LocationRefreshBean;
import com.garralin.core.location.MapLocationOverlay;
import com.garralin.core.location.MySensorListener;
import com.garralin.core.mapload.MapHelper;
import com.garralin.core.util.MapUtil;
import com.garralin.core.util.Spatialcalculate;
import com.garralin.core.util.UAVutil;
import com.garralin.mobile.core.MapPos;
import com.garralin.mobile.datasources.LocalSpatialIndexType;
import com.garralin.mobile.datasources.LocalVectorDataSource;
import com.garralin.mobile.layers.VectorLayer;
import com.garralin.mobile.projections.EPSG4326;
import com.garralin.mobile.ui.MapView;
import com.garralin.mobile.vectorelements.Polygon;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.io.WKTReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 现场拍照
 */
public class TakePhotoActivity extends ConfigTaskCameraActivity {

    private GpsUtils mGpsUtils;
    /**
     * Kept in a field so onDestroy can remove this exact listener from the GpsUtils instance.
     */
    private GpsUtils.OnSatelliteListener mOnSatelliteListener;

    private MapView mMapView = null;
    /**
     * Holds the task polygons drawn by loadShape; vectorLayer renders whatever is added here.
     */
    private LocalVectorDataSource dataSource;
    private VectorLayer vectorLayer;
    /**
     * Set only when this activity called MapHelper.init itself; onDestroy then tears MapHelper
     * down instead of only clearing this map's cache.
     */
    private boolean isMapHelperLoad;

    private MySensorListener sensorListener;
    private Sensor mSensor;
    private SensorManager mSensorManager;
    /**
     * Shows the heading sector and accuracy; fed by updateView, refreshLocation and
     * sensorListener.
     */
    private MapLocationOverlay overlay;
    private AMapLocationUtil aMapUtil;

    @Override
    public void initGps() {
        mGpsUtils = GpsUtils.getInstance(this);
        mOnSatelliteListener = new GpsUtils.OnSatelliteListener() {
            @Override
            public void onSatelliteChange() {
                // Each satellite change redraws the satellite icon and text views inherited from
                // the base activity.
                GpsUtils.refreshSatellite(iv_satellite, tv_satellite);
            }
        };
        mGpsUtils.addOnSatelliteListener(mOnSatelliteListener);//添加卫星监听事件，显示卫星信息
    }

    @Override
    protected void initMapView() {
        ViewGroup map_layout = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.map_layout, null);
        mMapView = map_layout.findViewById(R.id.mapview);
        mMapView.getOptions().setTileThreadPoolSize(8);
        mMapView.getOptions().setZoomViewEnble(false);

        mMapView.getOptions().setRotatable(false);
        // Polygon conversion, focusing and positioning all read this base projection, so changing
        // it changes the coordinates they produce.
        mMapView.getOptions().setBaseProjection(new EPSG4326());

        mMapLayout.addView(map_layout);

        // An existing MapHelper gets a new map load whose uuid is stored for clearCache in
        // onDestroy; the else branch does not assign ConfigCommon.mapLoaduuid, so initSatellite
        // then uses whatever value it already holds.
        if (MapHelper.isInit()) {
            ConfigCommon.mapLoaduuid = MapHelper.loadNewMap(mMapView, false);
        } else {
            MapHelper.init(getApplicationContext(), mMapView);
            isMapHelperLoad = true;
        }
        MapHelper.getInstance().initSatellite(ConfigCommon.mapLoaduuid);

        //区域
        dataSource = new LocalVectorDataSource(mMapView.getOptions().getBaseProjection(), LocalSpatialIndexType.LOCAL_SPATIAL_INDEX_TYPE_KDTREE);
        vectorLayer = new VectorLayer(dataSource);
        mMapView.getLayers().add(vectorLayer);

        aMapUtil = AMapLocationUtil.getInstance(this);
        // Every successful fix recentres the map through startLocation; failures are ignored.
        aMapUtil.addOnAMapLocationListener(new AMapLocationUtil.OnAMapLocationListener() {
            @Override
            public void onAMapLocationSuccess(LocationRefreshBean locationRefreshBean, boolean isFirstLoc) {
                //定位
                startLocation("loc");
            }

            @Override
            public void onAMapLocationFail(String errorInfo) {

            }
        });
        overlay = new MapLocationOverlay(this, mMapView);
        // Only the direction sector is shown, not the location marker.
        overlay.showLocationOverlay(false);
        overlay.showSectorOverlay(true);

        // Must run after overlay is created, because initLocation hands overlay to the sensor
        // listener.
        initLocation();
        //绘制shape
        loadShape();
    }

    /**
     * Returns without drawing when there is no taskTuban, an empty shape, or WKT that fails to
     * parse; the last two also show a toast.
     */
    private void loadShape() {
        if (null == taskTuban) {
            return;
        }

        String shape = "";
        // SHAPE1 wins when non-empty; otherwise the plain shape is used.
        if (!TextUtils.isEmpty(taskTuban.getShape1())) {
            shape = taskTuban.getShape1();//图斑使用默认SHAPE1
        } else {
            shape = taskTuban.getShape();
        }

        if (TextUtils.isEmpty(shape)) {
            ToastUtil.showMsg(mContext, "SHAPE为空,无法展示!");
            return;
        }
        if (!TextUtils.isEmpty(shape)) {
            WKTReader reader = new WKTReader();
            Geometry geoms = null;
            try {
                geoms = reader.read(shape);
            } catch (Exception e) {
                ToastUtil.showMsg(mContext, "加载shape失败!");
                return;
            }
            List<Polygon> list_polygon = null;
            // With Common.is_gcj02 set the geometry goes through the GCJ-02 converter before
            // becoming polygons; both branches pass the same two colour arguments.
            if (Common.is_gcj02) {
                list_polygon = MapUtil.getGcj02PolygonListFromGeom(mMapView.getOptions().getBaseProjection(), geoms, 0xff << 16, 0xff7cfc00);
            } else {
                list_polygon = MapUtil.getPolygonListFromGeom(mMapView.getOptions().getBaseProjection(), geoms, 0xff << 16, 0xff7cfc00);
            }
            if (!list_polygon.isEmpty()) {
                for (Polygon polygon : list_polygon) {
                    dataSource.add(polygon);
                }
            }
        }
    }

    /**
     * 定位至当前经纬度
     */
    private void startLocation(String type) {
        Log.i("yk--->", type + "进行了定位!");
        // Reads the cached last fix from aMapUtil rather than the callback's bean; with no fix yet
        // the map is left unchanged.
        LocationRefreshBean locationRefreshBean = aMapUtil.getLastLocation();
        if (locationRefreshBean != null) {
            // Lon/lat is converted into the map's base projection before focusing, then zoom 17 is
            // applied with its own animation time.
            mMapView.setFocusPos(MapUtil.getPosOnMapFrom84(mMapView.getOptions().getBaseProjection(), new MapPos(locationRefreshBean.getLon(), locationRefreshBean.getLat())), 0.1f);
            mMapView.setZoom(17f, 0.5f);//设置中心点比例尺
        }
    }

    /**
     * 初始化定位
     */
    @Override
    public void initLocation() {
        //获取指南针服务  
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        //获取Sensor.TYPE_ORIENTATION：方向传感器  
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        //创建一个 指南针监听类  
        sensorListener = new MySensorListener();
        // Heading updates from this listener go straight into the overlay's sector.
        sensorListener.setMapLocationOverlay(overlay);
    }

    /**
     * 拍照距离判断
     *
     * @return 超过返回true 反之return false
     */
    @Override
    protected boolean checkTakePhotoDistans(String shape, int distans) {
        // Measures from the centre point of the shape's vertices to the current fix; returns false
        // when either is missing. Example: distans 50 and a fix 60 m from the centre gives true,
        // while 40 m gives false.
        GeoPoint shapePos = PointUtil.getCenterGeoPos(MapUtil.getListPoints(shape));
        return shapePos != null && mCurLocation != null && Spatialcalculate.toMeters(shapePos, MapUtil.MapPos84ToGeoPoint(new MapPos(mCurLocation.getLongitude(), mCurLocation.getLatitude()))) >= distans;
    }

    /**
     * 拉起无人机
     */
    @Override
    protected void callUAV() {
        // Stops with a toast when no polygon is loaded.
        if (null == taskTuban) {
            ToastUtil.showMsg(TakePhotoActivity.this, "图斑数据为空！");
            return;
        }
        String shape = "";
        if (!TextUtils.isEmpty(taskTuban.getShape1())) {
            shape = taskTuban.getShape1();//图斑使用默认SHAPE1
        } else {
            shape = taskTuban.getShape();
        }
        // The name sent along is the value of the first LIST group's field on this polygon; it
        // stays empty when no groups are found.
        List<TbTaskGroup> keyList = getListTbGroups(mBizId);
        String name = "";
        if (CollectionUtil.isNotEmpty(keyList)) {
            name = String.valueOf(taskTuban.getValue(keyList.get(0).f_fieldname));
        }
        Log.i("haha", "callUAV: " + taskTuban.getFid() + ", " + name);
        // The shape follows the same SHAPE1-then-shape rule as loadShape; once the other app has
        // been launched, the back view is clicked to leave this screen.
        UAVutil.callUAV(this, taskTuban.getFid(), shape, "", name, new UAVutil.AfterGotoApp() {
            @Override
            public void afterGotoApp() {
                mBackView.callOnClick();
            }
        });
    }

    /**
     * 获取列表组
     */
    public List<TbTaskGroup> getListTbGroups(String bizId) {
        // Returns null, never throws, when the manager cannot be found or lookup throws; callers
        // must handle null, as callUAV does through CollectionUtil.isNotEmpty.
        TaskDataManager taskDataManager;
        try {
            taskDataManager = getCurrentTaskDataManager(bizId);
            if (null == taskDataManager) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        return taskDataManager.getTbTaskGroupsByGroupCode(GroupCode.LIST);
    }

    /**
     * Throws when no config-task database path is set, tries the manager cached for bizId, and
     * otherwise falls back to the locapath stored for bizId in lowertask.db; returns null when
     * neither yields a manager.
     */
    private TaskDataManager getCurrentTaskDataManager(String bizId) throws Exception {
        String dbpath= com.garralin.configtasklib.config.Common.getConfigTaskDbPath();
        if (TextUtils.isEmpty(dbpath)) {
            throw new IllegalAccessException("未初始化用户!");
        }
        //按子任务id查询任务管理器
        TaskDataManager taskDataManager = TaskDataManagerFactory.getTaskDataManager(bizId);
        if(taskDataManager!=null){
            return taskDataManager;
        }

        //从LowerTaskNote中查询路径
        BaseDaoFactory.getInstance().init(com.garralin.configtasklib.config.Common.getConfigTaskDbPath() + File.separator + "lowertask.db");
        // The shared BaseDaoFactory has just been pointed at lowertask.db under the config-task
        // path before this DAO is taken from it.
        LowerTaskNoteDao loadTaskDao = BaseDaoFactory.getInstance().getBaseDao(LowerTaskNoteDao.class, LowerTaskNote.class);
        LowerTaskNote query = new LowerTaskNote();
        query.bizId = bizId;
        List<LowerTaskNote> loadTasks = loadTaskDao.query(query);
        if (CollectionUtil.isNotEmpty(loadTasks)) {
            // Only the first matching record is used, and only if its locapath names an existing
            // file.
            LowerTaskNote curDbTask = loadTasks.get(0);
            if (curDbTask != null && !TextUtils.isEmpty(curDbTask.locapath)&&new File(curDbTask.locapath).exists()) {
                taskDataManager = TaskDataManagerFactory.getTaskDataManager(bizId, curDbTask.locapath);
                if(taskDataManager!=null){
                    return taskDataManager;
                }
            }
        }
        return null;
    }

    @Override
    protected Location getLastFix() {
        // Builds a Location with an empty provider holding only latitude and longitude; returns
        // null before the first fix.
        LocationRefreshBean locationRefreshBean = aMapUtil.getLastLocation();
        if (locationRefreshBean != null) {
            Location location = new Location("");
            location.setLatitude(locationRefreshBean.getLat());
            location.setLongitude(locationRefreshBean.getLon());
            return location;
        } else {
            return null;
        }

    }

    /**
     * Invoked through the RxBus registration by method name; it moves the accuracy display to the
     * reported position.
     */
    @RegisterRxBus(method = "refreshLocation")
    private void refreshLocation(LocationRefreshBean locationRefreshBean) {
        if (overlay != null) {
            overlay.onRefreshAccuracy(locationRefreshBean.getLon(), locationRefreshBean.getLat(), locationRefreshBean.getAccuracy());
        }
    }

    @Override
    protected String getUserId_2() {
        return String.valueOf(CommonArgs.USERID);
    }

    /**
     * 绘制定位点和方向
     */
    @Override
    protected String getWkt(com.garralin.configtasklib.config.bean.GeoPoint geoPoint) {
        // Builds a rectangle in front of the fix, pointing along mAzimuthDeg, and returns it as
        // lon/lat WKT.
        List<MapPos> point_list = new ArrayList<MapPos>();
        MapPos mapPos = MapUtil.GeoPointToMapPos84(new GeoPoint(geoPoint.mLat, geoPoint.mLon));
        MapPos mapPosMec = MapUtil.MapPos84ToPosMec(mapPos);
        // 90 minus the compass azimuth turns a clockwise-from-north heading into an
        // anticlockwise-from-east angle; azimuth 0 gives 90, so the offset runs along +y (north).
        double azimuth_value=mAzimuthDeg;

        // center_mec is the rectangle centre, 15 units from the location along the heading.
        double position_y = mapPosMec.getY() + 15 * Math.sin((90 - azimuth_value) / 180 * Math.PI);
        double position_x = mapPosMec.getX() + 15 * Math.cos((90 - azimuth_value) / 180 * Math.PI);
        MapPos center_mec = new MapPos(position_x, position_y);
        // Every corner sits sqrt(125) ≈ 11.18 from the centre. With angle 0 (azimuth 90), atan(2)
        // ≈ 63.43° gives offset (5, 10), then (-5, 10), (-5, -10) and (5, -10): a rectangle 10
        // units along the heading, from 10 to 20 ahead of the fix, and 20 units across it.
        double point2_y = center_mec.getY() + Math.sqrt(125) * Math.sin(((90 - azimuth_value) + Math.toDegrees(Math.atan(2))) / 180 * Math.PI);
        double point2_x = center_mec.getX() + Math.sqrt(125) * Math.cos(((90 - azimuth_value) + Math.toDegrees(Math.atan(2))) / 180 * Math.PI);
        MapPos point2_mec = new MapPos(point2_x, point2_y);
        // Each corner is converted back from the projected Mec coordinates to lon/lat before being
        // stored.
        MapPos point1_84 = MapUtil.MapPosMecToPos84(point2_mec);
        point_list.add(point1_84);

        double point3_y = center_mec.getY() + Math.sqrt(125) * Math.sin(((90 - azimuth_value) + 90 + Math.toDegrees(Math.atan(0.5))) / 180 * Math.PI);
        double point3_x = center_mec.getX() + Math.sqrt(125) * Math.cos(((90 - azimuth_value) + 90 + Math.toDegrees(Math.atan(0.5))) / 180 * Math.PI);
        MapPos point3_mec = new MapPos(point3_x, point3_y);
        MapPos point2_84 = MapUtil.MapPosMecToPos84(point3_mec);
        point_list.add(point2_84);

        double point4_y = center_mec.getY() + Math.sqrt(125) * Math.sin(((90 - azimuth_value) + 180 + Math.toDegrees(Math.atan(2))) / 180 * Math.PI);
        double point4_x = center_mec.getX() + Math.sqrt(125) * Math.cos(((90 - azimuth_value) + 180 + Math.toDegrees(Math.atan(2))) / 180 * Math.PI);
        MapPos point4_mec = new MapPos(point4_x, point4_y);
        MapPos point3_84 = MapUtil.MapPosMecToPos84(point4_mec);
        point_list.add(point3_84);

        double point5_y = center_mec.getY() + Math.sqrt(125) * Math.sin(((90 - azimuth_value) + 270 + Math.toDegrees(Math.atan(0.5))) / 180 * Math.PI);
        double point5_x = center_mec.getX() + Math.sqrt(125) * Math.cos(((90 - azimuth_value) + 270 + Math.toDegrees(Math.atan(0.5))) / 180 * Math.PI);
        MapPos point5_mec = new MapPos(point5_x, point5_y);
        MapPos point4_84 = MapUtil.MapPosMecToPos84(point5_mec);
        point_list.add(point4_84);

        Coordinate[] cs_wkt = new Coordinate[point_list.size() + 1];
        for (int count = 0; count < point_list.size(); count++) {
            cs_wkt[count] = new Coordinate(point_list.get(count).getX(), point_list.get(count).getY());
        }
        // Repeating the first coordinate closes the ring, which createLinearRing requires.
        cs_wkt[point_list.size()] = cs_wkt[0];
        GeometryFactory gf = new GeometryFactory();
        com.vividsolutions.jts.geom.Polygon poly = gf.createPolygon(gf.createLinearRing(cs_wkt), null);

        return poly.toText();
    }

    @Override
    protected void updateView() {
        // Refreshes the azimuth label, then copies the latest fix into mCurLocation; with no fix
        // the previous mCurLocation is kept.
        mAzimuthTv.setText(Constant.formatAzimuth(mAzimuthDeg));
        if (aMapUtil != null) {
            LocationRefreshBean locationRefreshBean = aMapUtil.getLastLocation();
            if (locationRefreshBean != null) {
                Location location = new Location("");
                location.setLatitude(locationRefreshBean.getLat());
                location.setLongitude(locationRefreshBean.getLon());
                mCurLocation = location;
                if (overlay != null) {
                    overlay.onRefreshAccuracy(locationRefreshBean.getLon(), locationRefreshBean.getLat(), locationRefreshBean.getAccuracy());
                }

            }
        }
        // Azimuth goes to the overlay even when there is no fix.
        if (overlay != null) {
            overlay.onRefreshAzimuth((float) mAzimuthDeg);
        }

    }

    @Override
    protected double getLongitude() {
        // mCurLocation is assigned in this class only by updateView, so calling this or
        // getLatitude before a fix has been copied throws NullPointerException.
        return mCurLocation.getLongitude();
    }

    @Override
    protected double getLatitude() {
        return mCurLocation.getLatitude();
    }


    @Override
    protected void onResume() {
        // Satellite updates are re-enabled on each resume and disabled again in onPause.
        if (mGpsUtils != null) {
            mGpsUtils.addSatelliteListener();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (mGpsUtils != null) {
            mGpsUtils.removeSatelliteListener();
        }
        if (mSensorManager != null) {
            // Stops compass updates so sensorListener does not keep running while paused.
            mSensorManager.unregisterListener(sensorListener);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mGpsUtils != null && mOnSatelliteListener != null) {
            mGpsUtils.removeOnSatelliteListener(mOnSatelliteListener);
        }
        // A MapHelper this activity initialised is destroyed entirely; one that already existed
        // only loses the cache of the map loaded here.
        if (isMapHelperLoad) {
            MapHelper.onDestroy();
        } else {
            MapHelper.clearCache(ConfigCommon.mapLoaduuid);
        }
        if (aMapUtil != null) {
            aMapUtil.onDestroy();
        }
        super.onDestroy();
    }
}
