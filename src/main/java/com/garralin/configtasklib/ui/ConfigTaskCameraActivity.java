package com.garralin.configtasklib.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.garralin.configtasklib.R;
import com.garralin.configtasklib.config.Common;
import com.garralin.configtasklib.config.TaskDataManagerFactory;
import com.garralin.configtasklib.config.bean.GeoPoint;
import com.garralin.configtasklib.config.bean.TaskTuban;
import com.garralin.configtasklib.config.dao.MediaDao;
import com.garralin.configtasklib.config.fixtable.Media;
import com.garralin.configtasklib.config.manager.TaskDataManager;
import com.garralin.configtasklib.util.ToastUtil;
import com.garralin.core.databus.RxBus;

import java.io.File;
import java.util.UUID;

/**
 * The on-site photo screen of a tuban (extras "bizId" and "tuban"): the subclass's map in
 * mMapLayout, the satellites, the compass direction, a button that takes a photo with the device
 * camera and one that hands the tuban to the drone app. A photo is taken only with a fix not too
 * far from the tuban (checkTakePhotoDistans), and is kept as a Media row of the tuban with the
 * position, the WKT of the direction it faced, the user and the time. Registered on the core bus,
 * so the subclass's "refreshLocation" handlers get each fix.
 */
public abstract class ConfigTaskCameraActivity extends AppCompatActivity implements SensorEventListener {
    /** How far from the tuban's centre a photo may be taken, in metres. */
    private static final int TAKE_PHOTO_DISTANS = 500;
    private static final int REQUEST_TAKE_PHOTO = 1;

    protected Context mContext;
    protected String mBizId;
    protected TaskTuban taskTuban;
    protected ImageView iv_satellite;
    protected TextView tv_satellite;
    protected ViewGroup mMapLayout;
    protected View mBackView;
    protected TextView mAzimuthTv;
    /** The position a photo is taken at. */
    protected Location mCurLocation;
    /** The compass direction, degrees clockwise from north. */
    protected double mAzimuthDeg;

    private SensorManager sensorManager;
    /** Where the camera writes the photo being taken. */
    private File photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_task_camera);
        mContext = this;
        mBizId = getIntent().getStringExtra("bizId");
        taskTuban = (TaskTuban) getIntent().getSerializableExtra("tuban");
        if (savedInstanceState != null && savedInstanceState.getString("photoFile") != null) {
            photoFile = new File(savedInstanceState.getString("photoFile"));
            mCurLocation = savedInstanceState.getParcelable("curLocation");
        }
        iv_satellite = findViewById(R.id.camera_iv_satellite);
        tv_satellite = findViewById(R.id.camera_tv_satellite);
        mMapLayout = findViewById(R.id.camera_map_layout);
        mBackView = findViewById(R.id.camera_back);
        mAzimuthTv = findViewById(R.id.camera_tv_azimuth);
        mBackView.setOnClickListener(v -> finish());
        findViewById(R.id.camera_take_photo).setOnClickListener(v -> takePhoto());
        findViewById(R.id.camera_uav).setOnClickListener(v -> callUAV());
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        RxBus.getInstance().register(this);
        initGps();
        initMapView();
    }

    public abstract void initGps();

    /** Puts the map in mMapLayout; calls initLocation. */
    protected abstract void initMapView();

    public abstract void initLocation();

    /** True when the current position is too far (distans metres or more) from the shape. */
    protected abstract boolean checkTakePhotoDistans(String shape, int distans);

    protected abstract void callUAV();

    /** The newest position fix; null before the first. */
    protected abstract Location getLastFix();

    protected abstract String getUserId_2();

    /** The WKT of the direction faced from the point. */
    protected abstract String getWkt(GeoPoint geoPoint);

    /** Shows the current position and direction. */
    protected abstract void updateView();

    /** The position of mCurLocation, in degrees. */
    protected abstract double getLongitude();

    protected abstract double getLatitude();

    @Override
    protected void onResume() {
        super.onResume();
        Sensor orientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        if (orientation != null) {
            sensorManager.registerListener(this, orientation, SensorManager.SENSOR_DELAY_UI);
        }
        updateView();
    }

    @Override
    protected void onPause() {
        sensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        RxBus.getInstance().unRegister(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (photoFile != null) {
            outState.putString("photoFile", photoFile.getPath());
            outState.putParcelable("curLocation", mCurLocation);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        mAzimuthDeg = event.values[0];
        updateView();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void takePhoto() {
        Location fix = getLastFix();
        if (fix == null) {
            ToastUtil.showMsg(this, "正在定位,请稍后拍照!");
            return;
        }
        mCurLocation = fix;
        String shape = null;
        if (taskTuban != null) {
            shape = TextUtils.isEmpty(taskTuban.getShape1()) ? taskTuban.getShape() : taskTuban.getShape1();
        }
        if (checkTakePhotoDistans(shape, TAKE_PHOTO_DISTANS)) {
            ToastUtil.showMsg(this, "距离图斑超过" + TAKE_PHOTO_DISTANS + "米,不能拍照!");
            return;
        }
        File folder = new File(Common.getConfigTaskDbPath(), "media" + File.separator + mBizId);
        folder.mkdirs();
        photoFile = new File(folder, UUID.randomUUID().toString() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        } catch (ActivityNotFoundException e) {
            ToastUtil.showMsg(this, "没有可用的相机!");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_TAKE_PHOTO || photoFile == null) {
            return;
        }
        File file = photoFile;
        photoFile = null;
        if (resultCode != RESULT_OK || file.length() == 0) {
            file.delete();
            return;
        }
        TaskDataManager manager = TaskDataManagerFactory.getTaskDataManager(mBizId);
        Media media = new Media();
        media.f_id = file.getName().substring(0, file.getName().lastIndexOf('.'));
        media.f_galleryid = taskTuban.getFid();
        media.f_type = 1;
        media.f_isApply = 0;
        media.f_localpath = file.getPath();
        media.f_serverpath = "media/" + mBizId + "/" + file.getName();
        media.f_lon = getLongitude();
        media.f_lat = getLatitude();
        media.f_shape = getWkt(new GeoPoint(media.f_lat, media.f_lon));
        media.f_userid = getUserId_2();
        media.f_createtime = System.currentTimeMillis();
        if (manager == null || manager.getDaoFactory().getBaseDao(MediaDao.class, Media.class).insert(media) < 0) {
            ToastUtil.showMsg(this, "照片保存失败!");
        }
    }
}
