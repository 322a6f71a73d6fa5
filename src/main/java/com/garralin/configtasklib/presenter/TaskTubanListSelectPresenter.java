/*
 * Lists a task's TaskTuban records page by page and shares chosen records with other users.
 * getTubansByFilter builds a paged SQL query on the task's own database and hands each page to the
 * view. getCurrentTaskDataManager maps a bizId to a TaskDataManager, falling back to the path
 * stored in lowertask.db. shareTaskTbs runs one Rx pipeline per record: it queries the record's
 * media, uploads files to the object store picked by OOSConfig.type, builds a JSON message, calls
 * the share API and passes the reply to the view. getOOSinfo fills OOSConfig from the server with
 * the storage type, credentials, endpoint and bucket that the uploads read.
 */
package com.garralin.configtasklib.presenter;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.util.Md5Utils;
import com.garralin.base.CommonArgs;
import com.garralin.configtasklib.basedb.BaseDaoFactory;
import com.garralin.configtasklib.basedb.dao.BaseDao;
import com.garralin.configtasklib.config.Common;
import com.garralin.configtasklib.config.TaskDataManagerFactory;
import com.garralin.configtasklib.config.api.ConfigShareApi;
import com.garralin.configtasklib.config.api.ConfigUploadApi;
import com.garralin.configtasklib.config.api.MessageApi;
import com.garralin.configtasklib.config.bean.GroupCode;
import com.garralin.configtasklib.config.bean.TaskTuban;
import com.garralin.configtasklib.config.dao.LowerTaskNoteDao;
import com.garralin.configtasklib.config.dao.MediaDao;
import com.garralin.configtasklib.config.dao.TableInfoDao;
import com.garralin.configtasklib.config.fixtable.LowerTaskNote;
import com.garralin.configtasklib.config.fixtable.Media;
import com.garralin.configtasklib.config.fixtable.TableInfo;
import com.garralin.configtasklib.config.fixtable.TaskFields;
import com.garralin.configtasklib.config.fixtable.TbTaskGroup;
import com.garralin.configtasklib.config.manager.TaskDataManager;
import com.garralin.configtasklib.contract.TaskTubanListSelectContract;
import com.garralin.configtasklib.net.NetManager;
import com.garralin.configtasklib.net.OOSConfig;
import com.garralin.configtasklib.net.obs.AwsUtil;
import com.garralin.configtasklib.ui.base.RxPresenter;
import com.garralin.configtasklib.util.CollectionUtil;
import com.garralin.configtasklib.util.FileUtil;
import com.garralin.configtasklib.util.NetworkUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obs.services.ObsClient;
import com.obs.services.model.ProgressListener;
import com.obs.services.model.ProgressStatus;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The fields below are instance state that every upload callback and every pipeline of a share run
 * reads and writes.
 */
public class TaskTubanListSelectPresenter extends RxPresenter<TaskTubanListSelectContract.TaskTubanListSelectViewContract, TaskTubanListSelectContract.TaskTubanListSelectModelContract,
        TaskTubanListSelectContract.TaskTubanListSelectPresenterContract> implements TaskTubanListSelectContract.TaskTubanListSelectPresenterContract {


    /**
     * Row limit per page in getTubansByFilter. A page that comes back with 40 rows is taken to
     * mean more rows may follow.
     */
    private final int PAGESIZE = 40;
    /**
     * Set to 0 when shareTaskTbs starts. It grows on each successful share reply and is compared
     * with the list size to find the last reply.
     */
    private int currentNum;// 当前分享成功的图斑个数
    /**
     * Bytes sent since the previous progress callback of the current upload, reset to 0 before
     * each file. Example: callbacks reporting 100 and then 250 cumulative bytes give 100 and then
     * 150.
     */
    private long dexSize = 0;
    /**
     * Last cumulative byte count reported by a progress callback. It is needed to work out dexSize
     * and is reset with it for each file.
     */
    private long transformTotalSize = 0;

    /**
     * No model object is supplied. This presenter queries the databases and the network APIs
     * itself.
     */
    @Override
    protected TaskTubanListSelectContract.TaskTubanListSelectModelContract getModel() {
        return null;
    }

    @Override
    public List<LowerTaskNote> getLowerTaskNodeList() {
        // Builds a separate BaseDaoFactory through its non-public no-arg constructor instead of
        // the BaseDaoFactory.getInstance() that getCurrentTaskDataManager uses, then opens
        // lowertask.db under the user's config path.
        try {
            Constructor<BaseDaoFactory> constructor = BaseDaoFactory.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            BaseDaoFactory instance = constructor.newInstance();
            instance.init(Common.getConfigTaskDbPath() + File.separator + "lowertask.db");
            LowerTaskNoteDao taskNoteDao = instance.getBaseDao(LowerTaskNoteDao.class, LowerTaskNote.class);
            if (taskNoteDao != null) {
                List<LowerTaskNote> taskNotes = taskNoteDao.queryAll();
                // Sorting is only done when there are two or more notes.
                if (taskNotes != null && taskNotes.size() > 1) {
                    Collections.sort(taskNotes, new Comparator<LowerTaskNote>() {
                        @Override
                        public int compare(LowerTaskNote o1, LowerTaskNote o2) {
                            // Notes whose remark equals "DTXC" sort first and all other pairs
                            // compare equal. Collections.sort is stable, so the rest keep their
                            // query order. Example: remarks [A, DTXC, B] become [DTXC, A, B].
                            if ("DTXC".equals(o1.remark)) return "DTXC".equals(o2.remark) ? 0 : -1;
                            if ("DTXC".equals(o2.remark)) return 1;
                            return 0;
                        }
                    });
                }
                return taskNotes;
            }

        } catch (Exception e) {
            // A failure in reflection, database open or query is printed and ends as a null
            // return, the same result as when no DAO is obtained.
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Returns the field groups with code LIST, or null when no data manager resolves for bizId.
     * shareTaskTbs uses the first entry as the title field.
     */
    @Override
    public List<TbTaskGroup> getListTbGroups(String bizId) throws Exception {
        TaskDataManager dataManager = getCurrentTaskDataManager(bizId);
        if (dataManager != null) {
            return dataManager.getTbTaskGroupsByGroupCode(GroupCode.LIST);
        } else {
            return null;
        }
    }


    @Override
    public void getTubansByFilter(String bizId, String regionFilterStr, String filterSql, String searchSql, boolean filterMyTb, boolean orderByT, int start) throws Exception {
        TaskDataManager dataManager = getCurrentTaskDataManager(bizId);
        if (dataManager != null) {
            // Only the table named by the first TableInfo row is queried. The TaskFields rows are
            // passed to getTubanResult so it can map cursor columns onto each TaskTuban.
            List<TableInfo> tableInfos = dataManager.getDaoFactory().getBaseDao(TableInfoDao.class, TableInfo.class).queryAll();
            List<TaskFields> taskFields = dataManager.getDaoFactory().getBaseDao(BaseDao.class, TaskFields.class).queryAll();
            if (CollectionUtil.isNotEmpty(tableInfos)) {
                String sql = "select * from " + tableInfos.get(0).f_tablename;

                //先根据筛选条件查图斑
                if (!TextUtils.isEmpty(filterSql)) {
                    sql += " where " + filterSql;
                }

                //再搜索图斑
                if (!TextUtils.isEmpty(searchSql)) {
                    // Each later clause checks whether the text "where" already appears in the
                    // SQL. If it does, the clause is joined with and; if not, it starts the where
                    // clause. The check is a plain substring test on the whole SQL text.
                    if (sql.contains("where")) {
                        sql += " and " + searchSql;
                    } else {
                        sql += " where " + searchSql;
                    }
                }

                if (!TextUtils.isEmpty(regionFilterStr)) {
                    if (sql.contains("where")) {
                        sql += " and " + regionFilterStr;
                    } else {
                        sql += " where " + regionFilterStr;
                    }
                }

                //在根据我的图斑过滤
                if (filterMyTb) {
                    if (sql.contains("where")) {
                        // Keeps records flagged as the user's own or created by the user.
                        sql += "  and (f_ismy = 1  or f_ismycreate = 1) ";
                    } else {
                        sql += " where (f_ismy = 1  or f_ismycreate = 1) ";
                    }

                }

                //在根据创建时间排序
                if (orderByT) {
                    // Newest first when orderByT is true, oldest first otherwise. Paging below
                    // depends on this order.
                    sql += " order by f_createtime desc ";
                } else {
                    sql += " order by f_createtime asc ";
                }

                //加入分页
                sql += " Limit " + PAGESIZE + " offset " + start;

                // Example: start 80 with no filters gives "select * from T order by f_createtime
                // asc  Limit 40 offset 80", which is the third page.
                Log.d("bzh", "getTubansByFilter sql: " + sql);
                // The raw cursor goes straight to getTubanResult, which turns rows into TaskTuban
                // objects using taskFields.
                Cursor cursor = dataManager.getDaoFactory().getSqLiteDatabase().rawQuery(sql, null);
                List<TaskTuban> tbs = dataManager.getDaoFactory().getTubanResult(cursor, taskFields);
                boolean hasMore = false;
                // A full page of 40 rows sets hasMore. A shorter or null result ends paging. A
                // table with exactly 80 rows therefore leads to one more request that returns an
                // empty page.
                if (tbs != null && tbs.size() >= PAGESIZE) {
                    hasMore = true;
                }

                // An offset of 0 replaces the view's list. Any other offset appends to it.
                if (0 == start) {
                    getView().showTbs(tbs, hasMore);
                } else {
                    getView().loadMoreTbs(tbs, hasMore);
                }
            }
        }
    }

    /**
     * Looks first for a manager that TaskDataManagerFactory has already loaded. If none is found,
     * it reads the bizId's note from lowertask.db and loads from the note's locapath. It throws
     * when the user's config db path is empty, and returns null when there is no note or the path
     * is empty or missing on disk.
     */
    private TaskDataManager getCurrentTaskDataManager(String bizId) throws Exception {
        //先查找已加载的taskdatamanager，没有时根据lowertask库中记录的本地路径加载
        if (TextUtils.isEmpty(Common.getConfigTaskDbPath())) {
            throw new IllegalAccessException("未初始化用户!");
        }
        TaskDataManager dataManager = TaskDataManagerFactory.getTaskDataManager(bizId);
        if (dataManager != null) {
            return dataManager;
        } else {
            // The fallback calls init on the shared factory instance every time it runs.
            BaseDaoFactory.getInstance().init(Common.getConfigTaskDbPath() + File.separator + "lowertask.db");
            LowerTaskNoteDao taskNoteDao = BaseDaoFactory.getInstance().getBaseDao(LowerTaskNoteDao.class, LowerTaskNote.class);
            LowerTaskNote where = new LowerTaskNote();
            where.bizId = bizId;
            List<LowerTaskNote> taskNotes = taskNoteDao.query(where);
            if (CollectionUtil.isNotEmpty(taskNotes)) {
                // Only the first note matching bizId is used.
                LowerTaskNote lowerTaskNote = taskNotes.get(0);
                if (lowerTaskNote != null
                        && !TextUtils.isEmpty(lowerTaskNote.locapath)
                        && new File(lowerTaskNote.locapath).exists()) {
                    dataManager = TaskDataManagerFactory.getTaskDataManager(bizId, lowerTaskNote.locapath);
                    if (dataManager != null) {
                        return dataManager;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Each record in taskTbs gets its own pipeline subscribed on an io thread, so records upload
     * and share at the same time. Success is counted on the main thread. A failure shows an error,
     * returns the view to its main state and calls unSubscribe.
     */
    @Override
    public void shareTaskTbs(final List<TaskTuban> taskTbs, final String bizId, final String targetUsers) {
        getView().stateLoading();
        // The counter must be reset before the pipelines start, because the last reply is detected
        // by currentNum reaching taskTbs.size().
        currentNum = 0;
        String titleFieldName = "tbmc";// 字段名,用于发起分享组装成json消息详情,先赋默认值
        try {
            // The first LIST group's field name becomes the title field. Any failure, or an empty
            // group list, keeps the default "tbmc".
            List<TbTaskGroup> tbTaskGroups = getListTbGroups(bizId);
            if (CollectionUtil.isNotEmpty(tbTaskGroups))
                titleFieldName = tbTaskGroups.get(0).f_fieldname;// 序号为0的分组字段为列表页标题
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An effectively final copy, so the anonymous consumer below can read the title field.
        String finalTitleFieldName = titleFieldName;
        // fromIterable emits the records one after another on the calling thread. Each emission
        // only builds and subscribes an inner pipeline, so this outer subscription does no I/O
        // itself.
        addSubscribe(Flowable.fromIterable(taskTbs).onBackpressureDrop().subscribe(new Consumer<TaskTuban>() {
            @Override
            public void accept(final TaskTuban taskTuban) throws Exception {
                addSubscribe(Observable// 查询转入图斑关联的多媒体
                        .just(taskTuban)
                        .subscribeOn(Schedulers.io())
                        .map(new Function<TaskTuban, List<Media>>() {
                            @Override
                            public List<Media> apply(TaskTuban taskTuban) throws Exception {
                                List<Media> medias;// 查询图斑关联的所有多媒体
                                // The manager is looked up again on the io thread for each record.
                                // If it returns null, RxJava's map rejects the null value and the
                                // error reaches this pipeline's error consumer.
                                TaskDataManager dataManager = getCurrentTaskDataManager(bizId);
                                if (dataManager != null) {
                                    MediaDao mediaDao = dataManager.getDaoFactory().getBaseDao(MediaDao.class,
                                            Media.class);
                                    Media where = new Media();
                                    where.f_galleryid = taskTuban.getFid();// 当前tb fid值
                                    // Media are matched to the record through f_galleryid equal to
                                    // the record's fid.
                                    medias = mediaDao.query(where);
                                    List<Media> mediasFilter = new ArrayList<>();// 过滤数据,类型3和6不做处理
                                    if (medias != null) {
                                        for (Media media : medias) {
                                            // Types 3 and 6 are dropped here, so they are neither
                                            // uploaded nor listed in the share message.
                                            if (media.f_type == 3)
                                                continue;
                                            if (media.f_type == 6)
                                                continue;
                                            mediasFilter.add(media);
                                        }
                                    }

                                    return mediasFilter;
                                } else {
                                    return null;
                                }
                            }
                        })
                        .observeOn(Schedulers.io())// 上传多媒体
                        .map(new Function<List<Media>, List<Media>>() {
                            @Override
                            public List<Media> apply(List<Media> medias) throws Exception {
                                // An empty or null list skips uploading. Type 2 uses the OSS
                                // client, type 3 uses S3 TransferUtility, and any other value uses
                                // the OBS client, including type 1, which getOOSinfo sets for a
                                // huawei ossType.
                                if (CollectionUtil.isNotEmpty(medias)) {
                                    // ****上传多媒体附件
                                    if (OOSConfig.type == 2) {
                                        // 1.初始化阿里oos
                                        OSS oss = initOOS();
                                        // 2.上传附件到阿里云对象存储
                                        for (final Media m : medias) {
                                            // f_isApply 1 marks a file already uploaded, so
                                            // sharing the same record again does not send it
                                            // twice.
                                            if (m.f_isApply == 1)
                                                continue;
                                            // Progress counters start from zero for each file, so
                                            // dexSize never carries bytes over from the previous
                                            // file.
                                            dexSize = 0;
                                            transformTotalSize = 0;
                                            // The object key is f_serverpath and the file is read
                                            // from f_localpath.
                                            PutObjectRequest putObjectRequest = new PutObjectRequest(
                                                    OOSConfig.bucket, m.f_serverpath, m.f_localpath);
                                            putObjectRequest.setProgressCallback(
                                                    new OSSProgressCallback<PutObjectRequest>() {
                                                        @Override
                                                        public void onProgress(PutObjectRequest request,
                                                                               long currentSize, long totalSize) {
                                                            // Turns the cumulative count into a delta. Example:
                                                            // currentSize 4096 after 1024 gives dexSize 3072.
                                                            dexSize = currentSize - transformTotalSize;
                                                            transformTotalSize = currentSize;
                                                        }
                                                    });
                                            // waitUntilFinished at the end of this call blocks the
                                            // io thread, so the files in this list go up one at a
                                            // time.
                                            oss.asyncPutObject(putObjectRequest,
                                                    new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                                                        @Override
                                                        public void onSuccess(PutObjectRequest request,
                                                                              PutObjectResult result) {
                                                            // The flag is set on the in-memory object first, so
                                                            // the media list put into the message later already
                                                            // shows f_isApply 1.
                                                            m.f_isApply = 1;
                                                            // 处理成功，更新图斑附件f_isApply字段
                                                            try {
                                                                // Only managers already loaded in the factory are
                                                                // used here, with no lowertask.db fallback. If none
                                                                // is loaded, the flag changes in memory only.
                                                                TaskDataManager dataManager = TaskDataManagerFactory.getTaskDataManager(bizId);
                                                                if (dataManager != null) {
                                                                    MediaDao mediaDao = dataManager
                                                                            .getDaoFactory().getBaseDao(
                                                                                    MediaDao.class, Media.class);
                                                                    Media where = new Media();
                                                                    where.f_id = m.f_id;
                                                                    // The row to update is chosen by f_id.
                                                                    mediaDao.update(m, where);
                                                                }
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }

                                                        }

                                                        @Override
                                                        public void onFailure(PutObjectRequest request,
                                                                              ClientException clientException, ServiceException serviceException) {
                                                            // A client-side exception is reported in preference
                                                            // to a server one. Otherwise the server's error code
                                                            // and message are shown.
                                                            if (clientException != null) {
                                                                getView().showErrorMsg(
                                                                        "客户端异常" + clientException.getMessage());
                                                            } else {
                                                                getView().showErrorMsg("服务器端异常"
                                                                        + serviceException.getErrorCode()
                                                                        + serviceException.getLocalizedMessage());
                                                            }
                                                            getView().stateMain();
                                                            unSubscribe();
                                                        }
                                                    }).waitUntilFinished();// 阻塞上传,等待附件上传完才进入下一个流程
                                        }
                                    } else if (OOSConfig.type == 3) {

                                        // In this branch every media in the list is uploaded,
                                        // whatever its f_isApply value.
                                        AmazonS3Client s3Client = AwsUtil.getAwsClient();
                                        TransferUtility transferUtility = AwsUtil.getTransferUtility(getView().getContxt().getApplicationContext(), s3Client);
                                        for (final Media m : medias) {

                                            dexSize = 0;
                                            transformTotalSize = 0;
                                            // A stored full URL is cut down to the key starting at
                                            // "media/". Example: a value beginning with http and
                                            // ending in .../media/x.jpg becomes media/x.jpg.
                                            if (m.f_serverpath.startsWith("http") && m.f_serverpath.contains("media/")) {
                                                int index = m.f_serverpath.indexOf("media/");
                                                m.f_serverpath = m.f_serverpath.substring(index);
                                            }

                                            File file = new File(m.f_localpath);
                                            // Length and base64 MD5 go into the upload metadata,
                                            // so S3 can check the received bytes against the local
                                            // file.
                                            ObjectMetadata meta = new ObjectMetadata();
                                            meta.setContentLength(file.length());
                                            meta.setContentMD5(Md5Utils.md5AsBase64(file));
                                            // A one-element array lets the listener, which runs on
                                            // another thread, clear the flag that the loop below
                                            // polls.
                                            final boolean[] isUploading = {true};
                                            TransferObserver transferObserver = transferUtility.upload(OOSConfig.bucket, m.f_serverpath, file, meta);
                                            transferObserver.setTransferListener(new TransferListener() {
                                                @Override
                                                public void onStateChanged(int id, TransferState state) {
                                                    Log.d("bzh", "TransferState:" + state);
                                                    // Completion, failure, cancel and
                                                    // waiting-for-network all end the wait. Whether the
                                                    // upload really worked is decided afterwards by the
                                                    // signed-URL check, not by this state.
                                                    if (TransferState.COMPLETED.equals(state)) {// 上传完成
                                                        isUploading[0] = false;

                                                    } else if (TransferState.FAILED.equals(state) || TransferState.CANCELED.equals(state) || TransferState.WAITING_FOR_NETWORK.equals(state)) {
                                                        isUploading[0] = false;

                                                    }

                                                }

                                                @Override
                                                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                                                    dexSize = bytesCurrent - transformTotalSize;
                                                    transformTotalSize = bytesCurrent;
                                                }

                                                @Override
                                                public void onError(int id, Exception ex) {
                                                    // Shows the error, restores the view and calls
                                                    // unSubscribe. The polling loop below ends when the
                                                    // sleep is interrupted.
                                                    if (ex != null) {
                                                        getView().showErrorMsg("提交附件异常" + ex.getMessage());
                                                    }
                                                    getView().stateMain();
                                                    unSubscribe();

                                                }
                                            });

                                            // 阻塞等待上传结束
                                            while (isUploading[0]) {
                                                try {
                                                    // Polls every 500 ms. A 3-second upload therefore
                                                    // holds this io thread for about six polls.
                                                    Thread.sleep(500);
                                                } catch (Exception e) {
                                                    return medias;// 分享已被unSubscribe取消(如onError中),中断了等待,不再上传
                                                }

                                            }
                                            // Keys without http are expanded to
                                            // endpoint/bucket/key. Example: endpoint E, bucket B
                                            // and key media/x.jpg give E/B/media/x.jpg, which is
                                            // then stored and sent in the message.
                                            if (!m.f_serverpath.startsWith("http")) {
                                                m.f_serverpath = String.format(Locale.getDefault(), "%s/%s/%s", OOSConfig.endpoint, OOSConfig.bucket, m.f_serverpath);
                                            }
                                            Log.d("bzh", " m.f_serverpath:" + m.f_serverpath + "");
                                            boolean isUpSucess = false;
                                            // A synchronous Retrofit call on this io thread asks
                                            // the server for a signed URL for the stored path.
                                            Call<JsonObject> call = NetManager.getInstance().getRetrofit(CommonArgs.BASEURL)
                                                    .create(MessageApi.class).getSignUrl2(m.f_serverpath);

                                            try {

                                                Response<JsonObject> res = call.execute();
                                                if (res.isSuccessful()) {
                                                    JsonObject body = res.body();
                                                    // The upload counts as done only when status is "ok"
                                                    // and FileUtil.existHttpPath confirms the returned
                                                    // URL. Any exception along the way leaves isUpSucess
                                                    // false.
                                                    if (body != null && "ok".equalsIgnoreCase(body.get("status").getAsString())) {
                                                        String urlData = body.get("data").getAsString();
                                                        isUpSucess = FileUtil.existHttpPath(urlData);
                                                    }
                                                }

                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                            if (isUpSucess) {
                                                m.f_isApply = 1;
                                                try {
                                                    TaskDataManager dataManager = TaskDataManagerFactory.getTaskDataManager(bizId);
                                                    if (dataManager != null) {
                                                        MediaDao mediaDao = dataManager
                                                                .getDaoFactory().getBaseDao(
                                                                        MediaDao.class, Media.class);
                                                        Media where = new Media();
                                                        where.f_id = m.f_id;
                                                        mediaDao.update(m, where);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                // Throwing stops the loop, so files later in the
                                                // list are not uploaded, and the error consumer
                                                // reports the message.
                                                throw new Exception("提交附件到对象存储失败了");
                                            }

                                        }
                                    } else {
                                        // 1.初始化华为oos
                                        ObsClient obsClient = initObs();

                                        // 2.上传附件到华为oss
                                        for (final Media m : medias) {
                                            if (m.f_isApply == 1)
                                                continue;
                                            dexSize = 0;
                                            transformTotalSize = 0;
                                            com.obs.services.model.PutObjectRequest request = new com.obs.services.model.PutObjectRequest(
                                                    OOSConfig.bucket, m.f_serverpath);
                                            request.setFile(new File(m.f_localpath));
                                            request.setObjectKey(m.f_serverpath);

                                            request.setProgressListener(new ProgressListener() {
                                                @Override
                                                public void progressChanged(ProgressStatus status) {
                                                    dexSize = status.getTransferredBytes() - transformTotalSize;
                                                    transformTotalSize = status.getTransferredBytes();
                                                }
                                            });

                                            // putObject blocks until the file is stored. A thrown
                                            // exception leaves the map and reaches the error
                                            // consumer.
                                            obsClient.putObject(request);

                                            // This branch marks the file applied as soon as
                                            // putObject returns.
                                            m.f_isApply = 1;
                                            // 处理成功，更新图斑附件f_isApply字段
                                            try {
                                                TaskDataManager dataManager = TaskDataManagerFactory.getTaskDataManager(bizId);
                                                if (dataManager != null) {
                                                    MediaDao mediaDao = dataManager
                                                            .getDaoFactory().getBaseDao(
                                                                    MediaDao.class, Media.class);
                                                    Media where = new Media();
                                                    where.f_id = m.f_id;
                                                    mediaDao.update(m, where);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // The client is closed once, after every file in the list
                                        // has been handled.
                                        obsClient.close();
                                    }
                                }
                                // Returns the whole filtered list, including files skipped as
                                // already applied, with updated flags and paths.
                                return medias;
                            }
                        })
                        .map(new Function<List<Media>, String>() // 组装群消息
                        {

                            @Override
                            public String apply(List<Media> medias) throws Exception {

                                JSONObject messageBody = new JSONObject();
                                // The message has a "list" of media and a "tb" record. An empty
                                // list is stored as the string "[]", not as an array.
                                if (CollectionUtil.isEmpty(medias)) {
                                    messageBody.put("list", new JSONArray().toString());// 空数组的写法
                                } else {
                                    // fastjson's JSON.toJSON converts the media objects into JSON
                                    // values for the message.
                                    messageBody.put("list", JSON.toJSON(medias));
                                }
                                messageBody.put("tb", JSON.toJSON(taskTuban));

                                return messageBody.toString();
                            }
                        })
                        .flatMap(new Function<String, ObservableSource<JsonObject>>() {
                            @Override
                            public ObservableSource<JsonObject> apply(String s) throws Exception {

                                // The share request carries the record's fid, the target users and
                                // the message text. Its Observable is subscribed on the current io
                                // thread.
                                return NetManager.getInstance().getRetrofit(CommonArgs.BASEURL)
                                        .create(ConfigShareApi.class)
                                        .launchShare(taskTuban.getFid(), targetUsers, s, "1");
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<JsonObject>() {
                            @Override
                            public void accept(JsonObject jsonObject) throws Exception {
                                // Runs on the main thread. Any status other than "ok" ends this
                                // share with the server's message.
                                if ("ok".equalsIgnoreCase(jsonObject.get("status").getAsString())) {
                                    // 服务器返回的制定消息data
                                    String messageId = null;
                                    String image_url = null;
                                    JsonArray messages = null;
                                    // A JSON null "data" leaves messages null, which is handled
                                    // below as a reply with no message id.
                                    if (!jsonObject.get("data").isJsonNull())
                                        messages = jsonObject.get("data").getAsJsonArray();
                                    if (messages != null && messages.size() > 0) {
                                        // Only the first returned message is used, and a JSON null
                                        // image becomes an empty image_url.
                                        JsonObject firstMessage = messages.get(0).getAsJsonObject();// 取第一个使用
                                        messageId = firstMessage.get("id").getAsString();
                                        image_url = firstMessage.get("image").isJsonNull() ? "" : firstMessage.get("image")
                                                .getAsString();
                                    }

                                    if (messageId != null && !TextUtils.isEmpty(messageId)) {// 有消息体时向管理端发送消息

                                        String id = "";//图斑唯一标注值
                                        String heading = "";// 列表页标题
                                        String loc = "";// 地址

                                        // Field names are matched by substring, and a later match
                                        // overwrites an earlier one. Example: with title field
                                        // "tbmc", fields tbmc="A" and tbmc2="B" end with heading
                                        // "B".
                                        for (TaskFields taskFields : taskTuban.tbFields) {
                                            if (taskFields.f_fieldname.contains(finalTitleFieldName)) {
                                                // String.valueOf turns a null value into "null", so
                                                // that text is treated as empty and the previous
                                                // value is kept.
                                                String value = String.valueOf(taskFields.value);
                                                if (!TextUtils.isEmpty(value) && !"null".equalsIgnoreCase(value))
                                                    heading = value;
                                            }

                                            if (taskFields.f_fieldname.contains("xzqmc")) {
                                                String value = String.valueOf(taskFields.value);
                                                if (!TextUtils.isEmpty(value) && !"null".equalsIgnoreCase(value))
                                                    loc = value;
                                            }

                                            if (taskFields.f_fieldname.endsWith("f_id")) {
                                                // The id is taken as-is, so a null value becomes the
                                                // text "null".
                                                id = String.valueOf(taskFields.value);
                                            }
                                        }

                                        JSONObject shareInfo = new JSONObject();

                                        // Concatenating with "" turns null values into the text
                                        // "null" instead of leaving the key out.
                                        shareInfo.put("id", "" + id);
                                        shareInfo.put("bizId", "" + bizId);
                                        shareInfo.put("heading", "" + heading);
                                        shareInfo.put("loc", "" + loc);
                                        shareInfo.put("username_from", "" + CommonArgs.USERNAME);
                                        shareInfo.put("image_url", "" + image_url);

                                        // The view sends the share card using the server's message
                                        // id.
                                        getView().sendShareTuban(messageId, shareInfo.toString());

                                        // currentNum is only changed here on the main thread.
                                        // Example: with 3 records, the third successful reply
                                        // calls stateMain and onSendFinish. An empty taskTbs
                                        // produces no replies, so neither call happens.
                                        currentNum++;
                                        if (currentNum == taskTbs.size()) {
                                            getView().stateMain();
                                            getView().onSendFinish();
                                        }
                                    } else {
                                        // An "ok" reply without a message id is treated as a
                                        // failed share.
                                        getView().stateMain();
                                        getView().showErrorMsg("发起分享失败");
                                        unSubscribe();
                                    }
                                } else {
                                    getView().stateMain();
                                    getView().showErrorMsg("发起分享失败：" + jsonObject.get("message").getAsString());
                                    unSubscribe();
                                }
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // Errors from any step of this record's pipeline end up here,
                                // including the query, upload, signed-URL check and share request.
                                throwable.printStackTrace();
                                getView().stateMain();
                                getView().showErrorMsg("发起分享失败：" + throwable.getMessage());
                                unSubscribe();
                            }
                        })
                );
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Handles errors from the outer iteration itself. These are separate from the
                // errors of each record's pipeline.
                getView().stateMain();
                getView().showErrorMsg(throwable.getMessage());
                unSubscribe();
            }
        })

        );

    }

    /**
     * Builds a new OSS client each time it is called, using the STS key, secret and token from
     * OOSConfig.
     */
    private OSS initOOS() {
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时，15秒
        conf.setSocketTimeout(15 * 1000); // socket超时，15秒
        conf.setMaxConcurrentRequest(5); // 最大并发请求数，5个
        conf.setMaxErrorRetry(2); // 失败后最大重试次数，2次
        // 使用STS鉴权模式
        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(
                OOSConfig.accessKeyId, OOSConfig.accessKeySecret, OOSConfig.token);
        return new OSSClient(getView().getContxt(), OOSConfig.endpoint, credentialProvider, conf);
    }

    /**
     * Builds an OBS client from the key, secret and endpoint in OOSConfig. The STS token is not
     * passed to it.
     */
    private ObsClient initObs() {

        ObsClient obsClient = new ObsClient(OOSConfig.accessKeyId, OOSConfig.accessKeySecret, OOSConfig.endpoint);

        return obsClient;
    }


    /**
     * No separate action object is exposed, and callers receive null.
     */
    @Override
    public TaskTubanListSelectContract.TaskTubanListSelectPresenterContract getAction() {
        return null;
    }

    @Override
    public void getOOSinfo() {

        // Fetches only when OOSConfig is not already valid. With no internet connection it returns
        // without telling the view.
        if (!OOSConfig.isValid()) {
            if (!NetworkUtils.isConnectInternet(getView().getContxt())) {
                return;
            }
            addSubscribe(NetManager.getInstance().getRetrofit(CommonArgs.BASEURL)
                    .create(ConfigUploadApi.class)
                    .getOOSinfo()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<JsonObject>() {
                        @Override
                        public void accept(JsonObject jsonObject) throws Exception {
                            JSONObject companyIdentify = new JSONObject(jsonObject.toString())
                                    .getJSONObject("identify");
                            // ossType is matched by substring: "huawei" gives type 1, "aws" gives
                            // type 3, and any other value or a missing key gives type 2. Example:
                            // "huawei-obs" selects type 1.
                            if (companyIdentify.has("ossType")) {
                                if (companyIdentify.getString("ossType").contains("huawei"))
                                    OOSConfig.type = 1;
                                else if (companyIdentify.getString("ossType").contains("aws"))
                                    OOSConfig.type = 3;
                                else {
                                    OOSConfig.type = 2;
                                }
                            } else {
                                OOSConfig.type = 2;
                            }

                            // getString throws when a key is missing. RxJava then routes the
                            // failure to the error consumer, and fields already assigned keep
                            // their new values.
                            OOSConfig.accessKeyId = companyIdentify.getString("accessKeyId");
                            OOSConfig.accessKeySecret = companyIdentify.getString("accessKeySecret");
                            OOSConfig.token = companyIdentify.getString("token");
                            OOSConfig.endpoint = companyIdentify.getString("endPoint");
                            OOSConfig.bucket = companyIdentify.getString("bucket");
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // The view shows the failure, and OOSConfig keeps whatever values it
                            // had before.
                            getView().showErrorMsg("获取对象存储配置失败：" + throwable.getMessage());
                        }
                    }));
        }
    }
}
