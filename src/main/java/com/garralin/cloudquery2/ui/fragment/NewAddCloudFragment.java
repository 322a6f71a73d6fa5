/*
 * Lets the user draw a plot on the map and send it as a cloud query. Map work goes through the
 * PlotMapManager and MapHelper singletons: bindClick starts drawing, and the click handlers
 * revoke, split into multiple polygons, adjust or take typed coordinates. Both send paths give the
 * presenter a WKT array and a centre point, and the result comes back through sendCloudResult.
 * Locations arrive over RxBus into locationPos, which the standing-point query needs. On first use
 * a tip video plays on a TextureView through a player built on a worker thread, and a saved flag
 * stops it from showing again once it is closed.
 */
package com.garralin.cloudquery2.ui.fragment;

import android.app.ProgressDialog;
import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.garralin.base.PathConstant;
import com.garralin.cloudlib.bean.Common;
import com.garralin.cloudquery2.R;
import com.garralin.cloudquery2.contract.NewAddCloudFragContract;
import com.garralin.cloudquery2.presenter.NewAddCloudPresenter;
import com.garralin.cloudquery2.ui.MainActivity;
import com.garralin.cloudquery2.ui.widget.CloudSuccessDialog;
import com.garralin.core.base.BaseFragment;
import com.garralin.core.databus.RegisterRxBus;
import com.garralin.core.databus.RxBus;
import com.garralin.core.location.LocationRefreshBean;
import com.garralin.core.map.DrawType;
import com.garralin.core.map.MoveOrientation;
import com.garralin.core.map.PlotMapManager;
import com.garralin.core.mapload.MapHelper;
import com.garralin.core.util.SharedPrefrencesUtil;
import com.garralin.core.util.ToastUtil;
import com.garralin.mobile.core.MapPos;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class NewAddCloudFragment extends BaseFragment<NewAddCloudFragContract.NewAddCloudPresenterContract, NewAddCloudFragContract.NewAddCloudViewContract> implements NewAddCloudFragContract.NewAddCloudViewContract {
    @BindView(R.id.new_cloud_tip)
    View tipView;
    @BindView(R.id.new_cloud_tip2)
    View tipView2;
    @BindView(R.id.ly_view_move)
    View moveView;

    @BindView(R.id.iv_adjust)
    View adjustView;

    @BindView(R.id.iv_stand_point)
    View standPointView;

    @BindView(R.id.iv_input_coord_group)
    View inputCoordView;

    @BindView(R.id.new_cloud_iv_layer)
    View layerSwitchView;
    /**
     * Records that the user closed the first tip, so leaving adjust mode does not show it again.
     */
    private boolean isTipGone = false;
    /**
     * Same as isTipGone, for the second tip.
     */
    private boolean isTip2Gone = false;
    Unbinder bind;
    @BindView(R.id.new_cloud_point_center_iv)
    View pointView;
    /**
     * Last location delivered by refreshLocation. It stays null until one arrives, and while it is
     * null the standing-point query is refused.
     */
    private LocationRefreshBean locationPos;
    /**
     * Created on the first successful send. It holds the auto-close timer so that onDestroy can
     * cancel it.
     */
    protected CompositeDisposable mCompositeDisposable;
    @BindView(R.id.video_player)
    TextureView videoPlayer;
    /**
     * Set only when the video has not yet been closed once; while it is null, the close and
     * restart buttons do nothing.
     */
    private MySurfaceListener surfaceListener;
    @BindView(R.id.video_layout)
    View viewLayout;
    private ProgressDialog progressDialog;
    @BindView(R.id.tv_close)
    View closeView;
    @BindView(R.id.tv_restart)
    View restartView;


    @Override
    protected void initView() {
        bind = ButterKnife.bind(this, rootView);
        RxBus.getInstance().register(this);
        // Reads the "haveplay" key from the "KK" preferences, defaulting to false. The close
        // button writes true, which skips the whole video setup on later opens.
        boolean haveplay = (boolean) SharedPrefrencesUtil.getData(getContext(), "KK", "haveplay", false);
        if (!haveplay) {
            viewLayout.setVisibility(View.VISIBLE);
            surfaceListener = new MySurfaceListener();
            // Playback cannot begin until the TextureView provides its surface, so the listener
            // starts the player only from that callback.
            videoPlayer.setSurfaceTextureListener(surfaceListener);
        }

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (surfaceListener != null) {
                    // The player is made on a worker thread once the surface is there: maybe not yet.
                    if (surfaceListener.mMediaPlayer != null) surfaceListener.mMediaPlayer.stop();
                    viewLayout.setVisibility(View.GONE);
                    // Saving here, rather than when playback completes, means a video closed
                    // partway through still counts as played.
                    SharedPrefrencesUtil.saveData(getContext(), "KK", "haveplay", true);
                }

            }
        });
        //重新开始播放
        restartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (surfaceListener != null) {
                    // Has no effect until the worker thread has created the player.
                    surfaceListener.restart();
                }

            }
        });
    }


    /**
     * Passes the string straight to PlotMapManager without checking it.
     */
    public void setWkt(String wkt) {
        PlotMapManager.getInstance().setWkt(wkt);
    }

    @Override
    protected void bindClick() {
        // onDestroy undoes this with removeAll and clearConfigLayer for the same
        // Common.mapLoaduuid.
        PlotMapManager.getInstance().start();
        MapHelper.getInstance().initConfigLayer(Common.mapLoaduuid);
    }

    @OnClick({R.id.new_cloud_tip_close_iv, R.id.new_cloud_tip_close_iv2,
            R.id.new_cloud_iv_revoke, R.id.iv_adjust, R.id.new_cloud_iv_multipolygon, R.id.new_cloud_btn_send
            , R.id.iv_stand_point, R.id.iv_input_coord_group, R.id.new_cloud_iv_layer
            , R.id.cloud_map_iv_locate_myarea, R.id.cloud_map_iv_locate, R.id.add_title_back
    })
    public void onClick(View view) {
        // Revoke, multipolygon, send, standing point and coordinate input each check isAdjust
        // first and return with a message, so shape edits and sends wait until iv_move_close has
        // ended adjust mode.
        int id = view.getId();
        if (id == R.id.new_cloud_tip_close_iv) {
            tipView.setVisibility(View.GONE);
            isTipGone = true;
        } else if (id == R.id.new_cloud_tip_close_iv2) {
            tipView2.setVisibility(View.GONE);
            isTip2Gone = true;
        } else if (id == R.id.new_cloud_iv_revoke) {
            if (PlotMapManager.getInstance().isAdjust()) {
                ToastUtil.showMsg(getContext(), "请先退出调整模式");
                return;
            }
            PlotMapManager.getInstance().revoke();
        } else if (id == R.id.new_cloud_iv_multipolygon) {
            if (PlotMapManager.getInstance().isAdjust()) {
                ToastUtil.showMsg(getContext(), "请先退出调整模式");
                return;
            }
            PlotMapManager.getInstance().multi();
        } else if (id == R.id.iv_adjust) {
            // When canAdjust is false, a centred toast is shown and no views change.
            if (!PlotMapManager.getInstance().canAdjust()) {
                ToastUtil.showMsgInCenterLong(getContext(), "勾绘地块后可进行调整！");
                return;
            }
            //点击调整，显示上下左右调整UI，隐藏其他控件
            moveView.setVisibility(View.VISIBLE);
            standPointView.setVisibility(View.GONE);
            inputCoordView.setVisibility(View.GONE);
            layerSwitchView.setVisibility(View.GONE);
            // The adjust button hides itself as well, so the only way out of adjust mode is
            // iv_move_close, which restores all of these views.
            adjustView.setVisibility(View.GONE);
            tipView.setVisibility(View.GONE);
            tipView2.setVisibility(View.GONE);
            //调整模式开关打开
            PlotMapManager.getInstance().adjust();
        } else if (id == R.id.iv_input_coord_group) {
            showInputFragment();
        } else if (id == R.id.new_cloud_iv_layer) {
            MapHelper.getInstance().showChosePop(view, Common.mapLoaduuid);
        } else if (id == R.id.new_cloud_btn_send) {
            if (PlotMapManager.getInstance().isAdjust()) {
                ToastUtil.showMsg(getContext(), "请先退出调整模式");
                return;
            }
            // Both the centre and the WKT come from the polygon layer. A null centre or a null or
            // empty WKT array means nothing has been drawn, and the presenter is not called.
            MapPos center = PlotMapManager.getInstance().getCenter(DrawType.TYPE_POLYGON);
            String[] wkt = PlotMapManager.getInstance().getWkt(DrawType.TYPE_POLYGON);
            if (center == null || wkt == null || wkt.length == 0) {
                showErrorMsg("请绘制图形!");
                return;
            }
            mPresenter.sendCloudQuery(DrawType.TYPE_POLYGON, wkt, center);
        } else if (id == R.id.iv_stand_point) {
            if (PlotMapManager.getInstance().isAdjust()) {
                ToastUtil.showMsg(getContext(), "请先退出调整模式");
                return;
            }
            if (locationPos == null) {
                showErrorMsg("未定位到当前位置，无法发送当前站立点云查询!");
                return;
            }
            // Disables this button, clears any drawn shape and shows the centre marker before
            // sending.
            standPointView.setEnabled(false);
            PlotMapManager.getInstance().clear();
            pointView.setVisibility(View.VISIBLE);
            // Asks for a fresh location over RxBus, tagged with this class's simple name. The
            // query below still uses the stored locationPos, not the location that request
            // produces.
            RxBus.getInstance().sendDataActoin(getClass().getSimpleName(), "startLocation");
            MapPos mapPos = new MapPos(locationPos.getLon(), locationPos.getLat());
            // The presenter converts the location into one WKT string, which is wrapped in a
            // one-element array to fit sendCloudQuery's polygon form; the location itself serves
            // as the centre.
            String[] wktpos = new String[]{mPresenter.getStandPointWkt(locationPos)};
            mPresenter.sendCloudQuery(DrawType.TYPE_POLYGON, wktpos, mapPos);
        } else if (id == R.id.cloud_map_iv_locate_myarea) {
            // The cast requires the host activity to be MainActivity; any other host throws
            // ClassCastException here.
            boolean isSuc = MapHelper.getInstance().locateToMyArea(((MainActivity) getActivity()).getMapView());
            if (!isSuc) {
                showErrorMsg("抱歉，未获取到您的辖区位置！");
            }
        } else if (id == R.id.cloud_map_iv_locate) {
            RxBus.getInstance().sendDataActoin(getClass().getSimpleName(), "startLocation");
        } else if (id == R.id.add_title_back) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Clears the current shape and then opens the coordinate dialog. The dialog closes only when
     * PlotMapManager.input accepts the typed text, so a rejected entry leaves it open for
     * correction.
     */
    private void showInputFragment() {
        if (PlotMapManager.getInstance().isAdjust()) {
            showErrorMsg("请先退出调整模式");
            return;
        }
        //先清理已有图形
        PlotMapManager.getInstance().clear();
        FragmentManager fragmentManager = getChildFragmentManager();
        InputCoorFragment fragment = new InputCoorFragment();
        // The context is passed in before show, so the dialog has it when it is created.
        fragment.setContext(getActivity());
        fragment.show(fragmentManager, "");
        fragment.setOnDrawClickListener(new InputCoorFragment.OnDrawClickListener() {
            @Override
            public void onDrawClicked(String strCoor) {
                boolean input = PlotMapManager.getInstance().input(strCoor);
                if (input) {
                    fragment.dismiss();
                }
            }
        });
    }

    //地图定位
    @RegisterRxBus(method = "refreshLocation")
    private void refreshLocation(LocationRefreshBean bean) {
        // Only stores the value. RxBus calls this method under the "refreshLocation" key once
        // initView has registered the fragment.
        locationPos = bean;
    }

    @OnClick({R.id.iv_move_top, R.id.iv_move_left, R.id.iv_move_right, R.id.iv_move_bottom, R.id.iv_move_close})
    public void OnMoveClick(View view) {
        // Each arrow moves the adjusted shape one step in its direction. Close ends adjust mode
        // and restores the controls hidden by iv_adjust, except tips the user had already closed.
        int id = view.getId();
        if (id == R.id.iv_move_top) {
            PlotMapManager.getInstance().moveAdjustPos(MoveOrientation.TOP, 1);
        } else if (id == R.id.iv_move_bottom) {
            PlotMapManager.getInstance().moveAdjustPos(MoveOrientation.BOTTOM, 1);
        } else if (id == R.id.iv_move_left) {
            PlotMapManager.getInstance().moveAdjustPos(MoveOrientation.LEFT, 1);
        } else if (id == R.id.iv_move_right) {
            PlotMapManager.getInstance().moveAdjustPos(MoveOrientation.RIGHT, 1);
        } else if (id == R.id.iv_move_close) {
            // Adjust mode ends in PlotMapManager before the controls reappear.
            PlotMapManager.getInstance().endAdjust();
            moveView.setVisibility(View.GONE);
            standPointView.setVisibility(View.VISIBLE);
            inputCoordView.setVisibility(View.VISIBLE);
            layerSwitchView.setVisibility(View.VISIBLE);
            adjustView.setVisibility(View.VISIBLE);
            if (!isTipGone) {
                tipView.setVisibility(View.VISIBLE);
            }
            if (!isTip2Gone) {
                tipView2.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected NewAddCloudFragContract.NewAddCloudPresenterContract getPresenter() {
        return new NewAddCloudPresenter();
    }

    @Override
    protected int getLayout() {
        return R.layout.new_add_cloud_fragment_layout;
    }

    @Override
    public void onDestroy() {
        // The disposable is null when no send has succeeded. Clearing it cancels a pending
        // auto-close timer.
        if (mCompositeDisposable != null) {
            mCompositeDisposable.clear();
            mCompositeDisposable.dispose();
        }
        // The null check lets onDestroy run even if initView never bound the views.
        if (bind != null) {
            bind.unbind();
        }
        PlotMapManager.getInstance().removeAll();
        MapHelper.getInstance().clearConfigLayer(Common.mapLoaduuid);
        RxBus.getInstance().unRegister(this);
        // The parent's onDestroy runs last, after this class's own cleanup.
        super.onDestroy();
    }

    @Override
    public void sendCloudResult(boolean isSuccess, String errorMsg) {
        // Ends the loading state started by showProgressDialog, whatever the outcome.
        stateMain();
        if (!isSuccess) {
            showErrorMsg("发送云查询失败：" + errorMsg);
        } else {
            //成功弹出弹框
            if (mCompositeDisposable == null) {
                mCompositeDisposable = new CompositeDisposable();
            }
            // requireNonNull throws if the fragment has lost its context. The dialog cannot be
            // dismissed by the user and is closed only by the timer below.
            CloudSuccessDialog dialog = new CloudSuccessDialog(Objects.requireNonNull(getContext()), String.valueOf(15));
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            // After 3500 ms, on the main thread, the dialog is dismissed and back is pressed to
            // leave this screen. If the fragment has been detached by then, getActivity is null
            // and only the dismiss happens.
            mCompositeDisposable.add(Observable.timer(3500L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            dialog.dismiss();
                            if (getActivity() != null) {
                                getActivity().onBackPressed();
                            }
                        }
                    }));
        }
    }

    @Override
    public NewAddCloudFragContract.NewAddCloudViewContract getAction() {
        return this;
    }

    @Override
    public void showProgressDialog() {
        stateLoading();
    }

    @Override
    public void hideProgressDialog() {
        stateMain();
    }


    /**
     * Each time the surface becomes available, this listener wraps it in a Surface and starts a
     * PlayerVideo thread. onSurfaceTextureDestroyed and the worker's check-and-create block lock
     * the same listener, so the surface cannot be cleared between the worker's null check and the
     * player's creation.
     */
    class MySurfaceListener implements TextureView.SurfaceTextureListener {
        private Surface surface;
        // Made on the worker thread, read on the main thread.
        private volatile MediaPlayer mMediaPlayer;

        /**
         * Pausing and seeking to 0 before start replays the video from the beginning, whether or
         * not it is still running.
         */
        public void restart() {
            if (mMediaPlayer != null) {
                mMediaPlayer.pause();
                mMediaPlayer.seekTo(0);
                mMediaPlayer.start();
            }
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            surface = new Surface(surfaceTexture);
            // A new thread starts on every availability callback, so each new surface gets its own
            // player.
            new PlayerVideo().start();


        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

        }

        @Override
        public synchronized boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // Nulling the surface tells a worker that has not yet reached its locked block to make
            // no player.
            surface = null;
            // The player is made on a worker thread once the surface is there: maybe not yet.
            if (mMediaPlayer == null) return true;
            mMediaPlayer.stop();
            mMediaPlayer.release();
            // Returning true tells TextureView that nothing will render into the texture any more,
            // so the view may release it.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }

        /**
         * Copies the video out of the assets when it is missing from PathConstant.ROOT_PATH, then
         * builds the player on this thread. The blocking file copy and prepare therefore stay off
         * the main thread. Any exception is printed and the video does not play.
         */
        class PlayerVideo extends Thread {
            @Override
            public void run() {
                super.run();
                try {
                    // copyFile writes to this same path, so the existence check and the copy
                    // agree.
                    File file = new File(PathConstant.ROOT_PATH + "/multipolygon_tip2.mp4");
                    if (!file.exists()) {
                        copyFile();
                    }
                    // The surface may have gone while the video was copied: then no player is made.
                    synchronized (MySurfaceListener.this) {
                        if (surface == null) return;
                        mMediaPlayer = new MediaPlayer();
                    }
                    mMediaPlayer.setDataSource(file.getAbsolutePath());
                    mMediaPlayer.setSurface(surface);
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);//媒体音乐
                    mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            mMediaPlayer.start();
                        }
                    });


                    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {

                        }
                    });
                    // prepare blocks only this worker thread, and onPrepared then starts playback.
                    mMediaPlayer.prepare();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            /**
             * Copies the asset in 1024-byte chunks until read returns -1. Example: a 2500-byte
             * asset is read as 1024, 1024 and 452 bytes, then -1 ends the loop.
             */
            private void copyFile() {
                AssetManager assets = getContxt().getAssets();
                try {
                    InputStream myInput = assets.open("multipolygon_tip2.mp4");
                    String outFileName = PathConstant.ROOT_PATH + "/multipolygon_tip2.mp4";

                    OutputStream myOutput = new FileOutputStream(outFileName);

                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = myInput.read(buffer)) != -1) {
                        myOutput.write(buffer, 0, length);
                    }

                    // These closes are reached only when every read and write succeeded.
                    myInput.close();
                    myOutput.flush();
                    myOutput.close();
                } catch (Exception e) {
                    // A failed copy is logged and its partial file removed, so a later run copies
                    // again. setDataSource in run then fails on the missing file and is caught there.
                    new File(PathConstant.ROOT_PATH + "/multipolygon_tip2.mp4").delete();
                    Log.e("tag", e.getMessage());
                }
            }
        }
    }


}
