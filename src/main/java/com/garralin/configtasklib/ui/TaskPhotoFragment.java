/*
 * Shows a tuban's Media rows (those whose f_galleryid is the tuban's fid) in a four-column grid,
 * read again from the task's TaskDataManager on each resume. Tapping a photo adds one
 * BigPhotoFragment to the parent's real_frame. It stays there until a "removeBigPhoto" message on
 * the task module's RxBus removes it. The take button opens the app module's camera activity by
 * class name, passing bizId and tuban. savedIds is the baseline of photo ids: checkDataChange
 * compares it with the current ids, and resetChangeState takes a new one.
 */
package com.garralin.configtasklib.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garralin.configtasklib.R;
import com.garralin.configtasklib.config.TaskDataManagerFactory;
import com.garralin.configtasklib.config.adapter.OnlineMediaAdapter;
import com.garralin.configtasklib.config.bean.TaskTuban;
import com.garralin.configtasklib.config.dao.MediaDao;
import com.garralin.configtasklib.config.fixtable.Media;
import com.garralin.configtasklib.config.manager.TaskDataManager;
import com.garralin.configtasklib.databus.RegisterRxBus;
import com.garralin.configtasklib.databus.RxBus;
import com.garralin.configtasklib.widget.scrollview.ScrollLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The photo tab of a tuban being surveyed: its photos (Media rows) on this device, a button to take
 * more and one to submit the tuban. A photo tapped shows large.
 */
public class TaskPhotoFragment extends Fragment {
    /** The camera screen, in the app module: opened by name. */
    private static final String TAKE_PHOTO_ACTIVITY = "com.garralin.configtask.TakePhotoActivity";

    private final String bizId;
    private final TaskTuban tuban;
    private final TaskDetailFragment.TaskPhotoUploadListener uploadListener;
    private OnlineMediaAdapter photoAdapter;
    /**
     * Non-null while a large photo is shown, which stops a second tap from stacking another one.
     */
    private BigPhotoFragment bigPhotoFragment;
    private View rootView;
    /** The photos as they were at the last save. */
    private List<String> savedIds;

    public TaskPhotoFragment(String bizId, TaskTuban tuban, TaskDetailFragment.TaskPhotoUploadListener uploadListener) {
        this.bizId = bizId;
        this.tuban = tuban;
        this.uploadListener = uploadListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.config_task_photo, container, false);
        // Registered here and unregistered in onDestroy; the bus delivers removeBigPhoto.
        RxBus.getInstance().register(this);
        RecyclerView recycler = rootView.findViewById(R.id.medies_recycler);
        recycler.setLayoutManager(new GridLayoutManager(getActivity(), 4, GridLayoutManager.VERTICAL, false));
        photoAdapter = new OnlineMediaAdapter();
        photoAdapter.setItemClickListener((view, data, position) -> {
            if (bigPhotoFragment == null) {
                bigPhotoFragment = new BigPhotoFragment(bizId, position, false);
                // commitNow adds the fragment synchronously, so it is attached before setMedias
                // hands it the list.
                getParentFragmentManager().beginTransaction().add(R.id.real_frame, bigPhotoFragment).commitNow();
                bigPhotoFragment.setMedias(photoAdapter.getData());
            }
        });
        recycler.setAdapter(photoAdapter);
        rootView.findViewById(R.id.task_photo_take).setOnClickListener(v -> {
            Intent intent = new Intent();
            // The class is looked up inside this app's own package, so the activity must be
            // declared there.
            intent.setClassName(requireContext().getPackageName(), TAKE_PHOTO_ACTIVITY);
            intent.putExtra("bizId", bizId);
            intent.putExtra("tuban", tuban);
            startActivity(intent);
        });
        rootView.findViewById(R.id.task_photo_upload).setOnClickListener(v -> uploadListener.onTaskPhotoUpload());
        // The first baseline is the set of photos present when the view is built.
        savedIds = ids(medias());
        return rootView;
    }

    /** Back from the camera, the new photos show. */
    @Override
    public void onResume() {
        super.onResume();
        photoAdapter.setDatas(medias());
    }

    private List<Media> medias() {
        TaskDataManager manager = TaskDataManagerFactory.getTaskDataManager(bizId);
        // Without a data manager for the task, the list is empty and no query runs.
        if (manager == null) {
            return new ArrayList<>();
        }
        // The row passed to query carries the tuban's fid as f_galleryid, which is what ties the
        // list to this tuban.
        Media where = new Media();
        where.f_galleryid = tuban.getFid();
        return manager.getDaoFactory().getBaseDao(MediaDao.class, Media.class).query(where);
    }

    private static List<String> ids(List<Media> medias) {
        List<String> ids = new ArrayList<>();
        for (Media media : medias) {
            ids.add(media.f_id);
        }
        return ids;
    }

    /** Whether photos were taken or removed since the last save. */
    public boolean checkDataChange() {
        // False before onCreateView, when savedIds is null. The comparison depends on order: saved
        // [a, b] against current [a, b, c] is true, and so are the same ids in a different order.
        return savedIds != null && !savedIds.equals(ids(medias()));
    }

    public void resetChangeState() {
        // Takes the current photos as the new baseline, so checkDataChange is false until they
        // change again.
        savedIds = ids(medias());
    }

    @RegisterRxBus(method = "removeBigPhoto")
    private void removeBigPhoto(String msg) {
        // The message's content is ignored; nothing happens unless a large photo is shown.
        if (bigPhotoFragment != null) {
            getParentFragmentManager().beginTransaction().remove(bigPhotoFragment).commitNow();
            bigPhotoFragment = null;
        }
    }

    public void onScrollChange(ScrollLayout.Status currentStatus, int offset) {
        if (rootView != null) {
            // When the panel is OPENED, the bottom is padded by offset so the grid's last rows
            // stay visible.
            rootView.setPadding(0, 0, 0, currentStatus == ScrollLayout.Status.OPENED ? offset : 0);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered in onDestroy rather than onDestroyView, so it stays registered while only
        // the view is gone.
        RxBus.getInstance().unRegister(this);
        super.onDestroy();
    }
}
