/*
 * Presents a task-detail screen backed by per-id TaskDataManager instances from
 * TaskDataManagerFactory: it loads tabs, TaskTuban records and TAB groups, saves records, and
 * resets a record's status and its attachment rows. Submission, in uploadDatas or uploadDatas1,
 * assembles a second SQLite file named UPLOAD_CONFIGTASK_DB.db that holds the selected records and
 * their media rows. It then pushes each attachment file to the object store picked by
 * OOSConfig.type, posts that file with the bizId as a multipart form, and marks the records status
 * 4 when the server answers ok. The stages of a submission share uploadDbPath and the progress
 * counters dexSize and transformTotalSize, and store the chain in disposable so storage callbacks
 * can cancel it. The store type, bucket, endpoint and credentials come from OOSConfig, which
 * getOOSinfo fills from the server.
 */
package com.garralin.configtasklib.presenter;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.util.Md5Utils;
import com.garralin.base.CommonArgs;
import com.garralin.configtasklib.config.Common;
import com.garralin.configtasklib.config.TaskDataManagerFactory;
import com.garralin.configtasklib.config.api.ConfigApi;
import com.garralin.configtasklib.config.api.ConfigUploadApi;
import com.garralin.configtasklib.config.api.MessageApi;
import com.garralin.configtasklib.config.bean.GroupCode;
import com.garralin.configtasklib.config.bean.TabTaskInfo;
import com.garralin.configtasklib.config.bean.TaskTuban;
import com.garralin.configtasklib.config.dao.MediaDao;
import com.garralin.configtasklib.config.dao.TableInfoDao;
import com.garralin.configtasklib.config.down.DownLoadManager;
import com.garralin.configtasklib.config.field.BaseField;
import com.garralin.configtasklib.config.fixtable.Media;
import com.garralin.configtasklib.config.fixtable.TableInfo;
import com.garralin.configtasklib.config.fixtable.TbTaskGroup;
import com.garralin.configtasklib.config.manager.TaskDataManager;
import com.garralin.configtasklib.contract.TaskDetailContract;
import com.garralin.configtasklib.net.NetManager;
import com.garralin.configtasklib.net.OOSConfig;
import com.garralin.configtasklib.net.body.ProgressRequestBody;
import com.garralin.configtasklib.net.body.UploadCallbacks;
import com.garralin.configtasklib.net.obs.AwsUtil;
import com.garralin.configtasklib.ui.base.RxPresenter;
import com.garralin.configtasklib.util.CollectionUtil;
import com.garralin.configtasklib.util.FileUtil;
import com.garralin.configtasklib.util.NetworkUtils;
import com.garralin.configtasklib.util.RxUtil;
import com.google.gson.JsonObject;
import com.obs.services.ObsClient;
import com.obs.services.model.ProgressListener;
import com.obs.services.model.ProgressStatus;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.MultipartBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class TabDetailFragPresenter extends
        RxPresenter<TaskDetailContract.TaskDetailViewContract, TaskDetailContract.TaskDetailModelContract, TaskDetailContract.TaskDetailPresenterContract>
        implements TaskDetailContract.TaskDetailPresenterContract {

    /**
     * Holds the subscription of the most recent submission chain. The storage failure callbacks
     * dispose it to stop the remaining stages, and each call to uploadDatas or uploadDatas1
     * replaces it.
     */
    private Disposable disposable;
    /**
     * Bytes sent since the previous progress callback. This is what updateUploadDialogProgress
     * receives, so the dialog adds increments rather than totals. For cumulative callbacks of 100
     * then 250 bytes, it takes 100 then 150.
     */
    private long dexSize = 0;
    /**
     * Last cumulative byte count reported for the file now uploading; subtracting it gives
     * dexSize. It is set back to 0 before each attachment and before the database upload, because
     * every transfer reports from zero again.
     */
    private long transformTotalSize = 0;//记录总共上传了多少数据
    /**
     * Path of the upload database copy; null until a submission sets it. uploadDatas sets it in
     * the download filter and uploadDatas1 in its second filter. Later stages and the upload
     * callbacks read it to reopen the same file and to add its size to the dialog total.
     */
    private String uploadDbPath = null;


    /**
     * Loads the tabs for batchId and hands them to the view. An empty list shows an error message,
     * while a missing manager or any exception shows nothing to the user and only prints the stack
     * trace.
     */
    @Override
    public void getTabs(String batchId) {
        try {
            TaskDataManager taskDataManager = TaskDataManagerFactory.getTaskDataManager(batchId);
            if (taskDataManager != null) {
                List<TabTaskInfo> tabs = taskDataManager.getTabs();
                if (CollectionUtil.isNotEmpty(tabs)) {
                    getView().setTabs(tabs);
                } else {
                    getView().showErrorMsg("获取的数据为空");
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the record through the batch's manager and returns its result. A false from saveTuban
     * and any exception both show an error message and return false; a missing manager returns
     * false with no message.
     */
    @Override
    public boolean save(String batchId, TaskTuban taskTuban) {
        TaskDataManager taskDataManager = null;
        try {
            taskDataManager = TaskDataManagerFactory.getTaskDataManager(batchId);
            if (taskDataManager != null) {
                boolean saved = taskDataManager.saveTuban(batchId, taskTuban);
                if (!saved) {
                    getView().showErrorMsg("保存失败");
                }
                return saved;
            }
        } catch (Exception e) {
            e.printStackTrace();
            getView().showErrorMsg("保存失败：" + e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Returns the record with the given fid from the batch's manager, or null when no manager
     * exists or the lookup throws.
     */
    @Override
    public TaskTuban getTubanById(String batchId, String fid) {
        try {
            TaskDataManager taskDataManager = TaskDataManagerFactory.getTaskDataManager(batchId);
            if (taskDataManager != null) {
                return taskDataManager.getTaskTubanById(fid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the groups filed under GroupCode.TAB for the given id, or null when there is no
     * manager or the lookup throws.
     */
    @Override
    public List<TbTaskGroup> getTabTbGroups(String bizId) {
        try {
            TaskDataManager taskDataManager = TaskDataManagerFactory.getTaskDataManager(bizId);
            if (taskDataManager != null) {
                return taskDataManager.getTbTaskGroupsByGroupCode(GroupCode.TAB);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Moves a record back to an editable state and clears the submitted flag of its attachments,
     * so a later submission can send them again.
     */
    @Override
    public void resetStatus(String batchId, TaskTuban tuban) {
        try {
            TaskDataManager taskDataManager = TaskDataManagerFactory.getTaskDataManager(batchId);
            if (taskDataManager != null) {
                // Status 3, 4 or 5 becomes 3 and anything else becomes 2. A record marked 4 by a
                // successful submission thus returns to 3, while a record at 1 goes to 2.
                int status = tuban.getStatus();
                if (status == 4
                        || status == 3
                        || status == 5) {
                    tuban.setStatus(3);
                } else {
                    tuban.setStatus(2);
                }
                // The status is written before the attachment rows are touched. If the media loop
                // below throws, the new status stays saved while the error message is shown.
                taskDataManager.updataStatus(batchId, tuban.getFid(), tuban.getStatus());
                MediaDao baseDao = taskDataManager.getDaoFactory().getBaseDao(MediaDao.class, Media.class);
                // Attachment types 1, 2, 3 and 6 are the same types both submission paths upload,
                // so only rows that could have been marked submitted are reset.
                List<Media> medias = baseDao.query(new Media(),
                        "f_galleryid = ? and ( f_type = ? or f_type= ? or f_type= ? or f_type= ? )",
                        new String[]{tuban.getFid(), "1", "2", "3", "6"});
                if (CollectionUtil.isNotEmpty(medias)) {
                    for (Media m : medias) {
                        m.f_isApply = 0;
                        // Cuts the stored server path back to the part starting at media/, undoing
                        // the full URL the S3 branch writes after upload; for example
                        // e/b/media/a.jpg becomes media/a.jpg. A path with no media/ gives indexOf
                        // -1, so substring throws and the catch below shows the reset failure
                        // message.
                        m.f_serverpath = m.f_serverpath.substring(m.f_serverpath.indexOf("media/"));
                        // newMedia carries only f_id and goes to update as the second argument,
                        // the same pair the upload stages pass when they mark a row submitted.
                        Media newMedia = new Media();
                        newMedia.f_id = m.f_id;

                        baseDao.update(m, newMedia);
                    }
                }
            }

            // Shown whenever no exception occurred, including when the factory returned no manager
            // and nothing was updated.
            getView().showSuccessMsg("重置状态完成");
        } catch (Exception e) {
            e.printStackTrace();
            getView().showErrorMsg("重置失败：" + e.getLocalizedMessage());
        }
    }

    /**
     * Submits the selected records by way of a server-provided database. It asks the server for
     * the database URL, gets a signed download URL for it, downloads the file, and adds the
     * selected records and their media rows. It then uploads each attachment whose local file
     * exists and posts the database with bizId. Any stage that throws reaches the error consumer
     * at the end, which closes the upload dialog; on an ok answer each selected record is set to
     * status 4 in memory and in the task database.
     */
    @Override
    public void uploadDatas(String bizId, final List<TaskTuban> selectTbs) {
        //先要判断 从哪个地方下载地址,再拷贝出一个对象存啊db对象，然后把选中的图斑信息和附件信息塞到这个对象db文件中

        addSubscribe(disposable = NetManager.getInstance().getRetrofit(CommonArgs.BASEURL)
                .create(ConfigApi.class)
                .getTaskDbUrl(bizId)
                .map(new Function<JsonObject, String>() {
                    @Override
                    public String apply(JsonObject jsonObject) throws Exception {
                        // A null "data" gives "", which the next filter drops, and the error
                        // consumer then runs as for a failed download. A missing "data" key makes
                        // get return null, and the resulting exception goes to the error consumer.
                        if (!jsonObject.get("data").isJsonNull()) {
                            // The database URL sits at data.dburl in the answer. A data object
                            // without dburl makes get return null and getAsString throw, which
                            // also ends in the error consumer.
                            return jsonObject.get("data").getAsJsonObject().get("dburl").getAsString();
                        } else {
                            return "";
                        }
                    }
                })
                .filter(new Predicate<String>() {
                    // An empty URL is dropped here. The stream then completes with no item, and
                    // switchIfEmpty further down turns that into the error the error consumer
                    // reports.
                    @Override
                    public boolean test(String dbUrl) throws Exception {
                        if (!TextUtils.isEmpty(dbUrl)) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                })
                .flatMap(new Function<String, ObservableSource<JsonObject>>() {
                    // Swaps the database URL for a signed download URL from getSignUrl; the next
                    // map reads it from the data field as a plain string.
                    @Override
                    public ObservableSource<JsonObject> apply(String dbUrl) throws Exception {
                        MessageApi api = NetManager.getInstance().getRetrofit(CommonArgs.BASEURL).create(MessageApi.class);
                        return api.getSignUrl(dbUrl);
                    }
                })
                .map(new Function<JsonObject, String>() {
                    @Override
                    public String apply(JsonObject jsonObject) throws Exception {

                        if (!jsonObject.get("data").isJsonNull()) {
                            return jsonObject.get("data").getAsString();
                        } else {
                            return "";
                        }
                    }
                })
                .filter(new Predicate<String>() {
                    // Downloads the database synchronously inside the filter, so the boolean from
                    // downloadFile decides whether the chain goes on. Any false here, like an
                    // empty signed URL, leaves the stream empty and triggers the switchIfEmpty
                    // error.
                    @Override
                    public boolean test(String downUrl) throws Exception {
                        if (!TextUtils.isEmpty(downUrl)) {
                            // Any old copy is deleted first, so the download always writes a fresh
                            // file. If the delete fails, the chain ends in the error consumer.
                            uploadDbPath = Common.getSubDbPath() + File.separator + "UPLOAD_CONFIGTASK_DB.db";
                            File file = new File(uploadDbPath);
                            if (file.exists()) {
                                if (file.delete()) {
                                    // The target directory and file name passed here are the two
                                    // parts of uploadDbPath, so later stages open exactly the file
                                    // this writes.
                                    return DownLoadManager.getInstance().downloadFile(downUrl, Common.getSubDbPath(), "UPLOAD_CONFIGTASK_DB.db");
                                } else
                                    return false;

                            } else {
                                return DownLoadManager.getInstance().downloadFile(downUrl, Common.getSubDbPath(), "UPLOAD_CONFIGTASK_DB.db");
                            }
                        } else {
                            return false;
                        }
                    }
                })
                .switchIfEmpty(Observable.<String>error(new Exception("获取提交db失败")))
                .subscribeOn(Schedulers.io())
                .filter(new Predicate<String>() {
                    // Fills the downloaded database with what is being submitted: media rows of
                    // the selected records, copied from the task database, and the records
                    // themselves. Returning false drops the item after switchIfEmpty has already
                    // been passed, so the chain then completes with neither consumer running.
                    @Override
                    public boolean test(String s) throws Exception {
                        TaskDataManager taskDataManager = TaskDataManagerFactory.getTaskDataManager(bizId);
                        if (uploadDbPath == null) {
                            uploadDbPath = Common.getSubDbPath() + File.separator + "UPLOAD_CONFIGTASK_DB.db";
                            File file = new File(uploadDbPath);
                            if (file.exists()) {
                                return false;
                            }
                        }
                        // Opens the downloaded file as a database for bizId through the factory; a
                        // null manager drops the item the same way a false insert does.
                        TaskDataManager uploadDbTaskDataManager = TaskDataManagerFactory.getUploadTaskDataManager(bizId, uploadDbPath);
                        if (uploadDbTaskDataManager == null)
                            return false;
                        // Builds one OR term per selected record, with its fid as the bound value.
                        // For three records the clause is f_galleryid = ? or f_galleryid = ? or
                        // f_galleryid = ?, with the three fids in whereValues in the same order.
                        StringBuilder sb = new StringBuilder();
                        String[] whereValues = new String[selectTbs.size()];
                        for (int i = 0; i < selectTbs.size(); i++) {
                            if (i != selectTbs.size() - 1) {
                                sb.append("f_galleryid = ? or ");
                            } else {
                                sb.append("f_galleryid = ?");
                            }

                            whereValues[i] = selectTbs.get(i).getFid();
                        }
//                        执行到这，获取到最新的db文件了。然后只保存tbid是选中这个图斑的数据
                        MediaDao dao = taskDataManager.getDaoFactory().getBaseDao(MediaDao.class, Media.class);
                        MediaDao uploadMediaDao = uploadDbTaskDataManager.getDaoFactory().getBaseDao(MediaDao.class, Media.class);
                        List<Media> medias = dao.query(new Media(), sb.toString(), whereValues);
                        if (CollectionUtil.isNotEmpty(medias)) {
                            for (Media media : medias) {
                                // Only types 1, 2, 3 and 6 are copied. These are the types
                                // resetStatus clears and uploadDatas1 selects, so other media rows
                                // of the records stay out of the upload database.
                                if (media.f_type == 1 || media.f_type == 2 || media.f_type == 3 || media.f_type == 6) {
                                    uploadMediaDao.insert(media);
                                }
                            }
                        }

                        // The record table's name is looked up through the TableInfo row whose
                        // f_bizid matches; the first match is used.
                        TableInfoDao tableInfoDao = uploadDbTaskDataManager.getDaoFactory().getBaseDao(TableInfoDao.class, TableInfo.class);
                        TableInfo tableInfo = new TableInfo();
                        tableInfo.f_bizid = bizId;
                        List<TableInfo> temps = tableInfoDao.query(tableInfo);
                        if (CollectionUtil.isNotEmpty(temps)) {
                            TableInfo table = temps.get(0);
                            // The insert result decides whether the item continues. With no
                            // TableInfo row the filter passes without inserting any records, and
                            // the file goes on holding only the copied media rows.
                            return uploadDbTaskDataManager.getDaoFactory().insert(selectTbs, table.f_tablename);
                        } else
                            return true;
                    }
                })
                .map(new Function<String, List<Media>>() {
                    // Picks the attachments to send from the upload database, not from the
                    // selection. Every media row in it, including rows it held before the copy
                    // above, is kept when its local file exists. For five rows of which two files
                    // are missing, three are returned.
                    @Override
                    public List<Media> apply(String s) throws Exception {

                        if (uploadDbPath == null) {
                            uploadDbPath = Common.getSubDbPath() + File.separator + "UPLOAD_CONFIGTASK_DB.db";
                            File file = new File(uploadDbPath);
                            if (file.exists()) {
                                throw new Exception("获取提交db失败1");
                            }
                        }
                        TaskDataManager uploadDbTaskDataManager = TaskDataManagerFactory.getUploadTaskDataManager(bizId, uploadDbPath);
                        if (uploadDbTaskDataManager == null)
                            throw new Exception("获取提交db失败2");
                        MediaDao dao = uploadDbTaskDataManager.getDaoFactory().getBaseDao(MediaDao.class, Media.class);

                        List<Media> allMedias = new ArrayList<>();
                        List<Media> temp = dao.queryAll();
                        if (CollectionUtil.isNotEmpty(temp)) {

                            for (Media media : temp) {
                                File file = new File(media.f_localpath);
                                if (file.exists())
                                    allMedias.add(media);
                            }
                        }
                        return allMedias;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function<List<Media>, List<Media>>() {
                    // Runs on the main thread because it touches the view. It sets the dialog
                    // total before any upload starts, since the progress calls that follow only
                    // add deltas to it. For two files of 300 and 700 bytes and a 4096-byte
                    // database, the total is 5096.
                    @Override
                    public List<Media> apply(List<Media> medias) throws Exception {
                        long totalSize = 0;
                        for (Media media : medias) {
                            File file = new File(media.f_localpath);
                            long fileLength = file.length();
                            totalSize += fileLength;
                        }
                        File file = new File(uploadDbPath);
                        totalSize += file.length();//把数据库文件的大小也加进去
                        getView().setUploadDialogTotalSize(totalSize);
                        return medias;
                    }
                })
                .observeOn(Schedulers.io())
                .map(new Function<List<Media>, List<Media>>() {
                    // Uploads every file in the list in turn on an io thread, choosing the client
                    // from OOSConfig.type. Type 2 uses the OSS SDK, 3 uses the S3 TransferUtility,
                    // and every other value, including the 1 that getOOSinfo assigns for huawei,
                    // uses the OBS client. Each file confirmed reachable is marked f_isApply 1 in
                    // both databases.
                    @Override
                    public List<Media> apply(List<Media> mediaList) throws Exception {
//                        执行上传富媒体数据，这里先不管视频大小等
                        if (OOSConfig.type == 2) {//阿里云

                            // One client is built for the whole list, using the STS credentials in
                            // OOSConfig.
                            OSS oss = initOOS();
                            for (final Media m : mediaList) {
                                // Both counters start at zero for each file, since the SDK reports
                                // progress per request from zero.
                                dexSize = 0;
                                transformTotalSize = 0;
                                PutObjectRequest put = new PutObjectRequest(OOSConfig.bucket, m.f_serverpath, m.f_localpath);
                                // currentSize is cumulative for this file, so subtracting the last
                                // value gives the new bytes; reports of 40 and then 100 yield 40
                                // and 60. The delta reaches the main thread through a small
                                // Observable because the view must be updated there.
                                put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                                    @Override
                                    public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                                        dexSize = currentSize - transformTotalSize;
                                        transformTotalSize = currentSize;
                                        //                    这里要显示进度条
                                        addSubscribe(Observable.just(dexSize)
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(new Consumer<Long>() {
                                                    @Override
                                                    public void accept(Long aLong) throws Exception {
                                                        getView().updateUploadDialogProgress(aLong);
                                                    }
                                                }));
                                    }

                                });

                                // The upload runs asynchronously and reports to this callback; the
                                // loop then blocks on the task so files go up one at a time.
                                OSSAsyncTask task = oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                                    // A finished upload is not taken as proof: the server is asked
                                    // for a signed URL of the object key, and the file must be
                                    // reachable there. A non-2xx reply, a null body, a status
                                    // other than ok, a missing status field or any exception
                                    // leaves isOk false.
                                    @Override
                                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                                        Call<JsonObject> call = NetManager.getInstance().getRetrofit(CommonArgs.BASEURL).create(MessageApi.class)
                                                .getSignUrl2(m.f_serverpath);
                                        boolean isOk = false;
                                        try {
                                            Response<JsonObject> jsonObjectResponse = call.execute();
                                            if (jsonObjectResponse.isSuccessful()) {
                                                JsonObject temp = jsonObjectResponse.body();
                                                if (temp != null && "ok".equalsIgnoreCase(temp.get("status").getAsString())) {
                                                    String url = temp.get("data").getAsString();
                                                    isOk = FileUtil.existHttpPath(url);
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // A throw here would not reach the chain, since this runs
                                        // in the SDK callback rather than inside the map. A failed
                                        // check therefore shows the error, closes the dialog and
                                        // disposes the whole chain itself.
                                        if (!isOk) {
                                            getView().showErrorMsg("提交附件到对象存储失败了");
                                            getView().closeUploadDialog();
                                            if (disposable != null && !disposable.isDisposed()) {
                                                disposable.dispose();
                                            }
                                        } else {
                                            //                            更新本地数据库为已提交状态
                                            m.f_isApply = 1;
                                            // The row is found by f_id in the task database and in
                                            // the upload database and written with f_isApply 1 in
                                            // both, so the posted database lists the file as
                                            // submitted. Failures here are only printed, and the
                                            // upload still counts.
                                            try {
                                                TaskDataManager taskDataManager = TaskDataManagerFactory.getTaskDataManager(bizId);
                                                MediaDao dao = taskDataManager.getDaoFactory().getBaseDao(MediaDao.class, Media.class);
                                                Media media = new Media();
                                                media.f_id = m.f_id;
                                                dao.update(m, media);

                                                TaskDataManager uploadDbTaskDataManager = TaskDataManagerFactory.getUploadTaskDataManager(bizId, uploadDbPath);
                                                MediaDao uploadMediaDao = uploadDbTaskDataManager.getDaoFactory().getBaseDao(MediaDao.class, Media.class);
                                                uploadMediaDao.update(m, media);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    // Shows the client exception message when there is one,
                                    // otherwise the service error code and message. It then closes
                                    // the dialog and disposes the chain, as a failed check does.
                                    @Override
                                    public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                                        if (clientExcepion != null) {
                                            getView().showErrorMsg("客户端异常" + clientExcepion.getMessage());
                                        } else {
                                            getView().showErrorMsg("服务器端异常" + serviceException.getErrorCode() + serviceException.getLocalizedMessage());
                                        }
                                        getView().closeUploadDialog();
                                        if (disposable != null && !disposable.isDisposed()) {
                                            disposable.dispose();
                                        }
                                    }
                                });
                                task.waitUntilFinished();//阻塞，等到一个一个完成这次上传动作
                            }
                        } else if (OOSConfig.type == 3) {//Aws
                            // The S3 client and TransferUtility are built once per run; the
                            // utility gets the application context rather than the view's own.
                            AmazonS3Client client = AwsUtil.getAwsClient();
                            TransferUtility transferUtility = AwsUtil.getTransferUtility(getView().getContxt().getApplicationContext(), client);
                            for (Media m : mediaList) {
                                dexSize = 0;
                                transformTotalSize = 0;


                                // A stored path that is a full URL, as written back after an
                                // earlier upload, is cut back to the key starting at media/. A
                                // path that already is a key is left alone.
                                if (m.f_serverpath.startsWith("http") && m.f_serverpath.contains("media/")) {
                                    m.f_serverpath = m.f_serverpath.substring(m.f_serverpath.indexOf("media/"));
                                }
                                final File file = new File(m.f_localpath);
                                ObjectMetadata myObjectMetadata = new ObjectMetadata();
                                myObjectMetadata.setContentLength(file.length());
                                // Length and Base64 MD5 of the file go into the metadata, and S3
                                // uses the MD5 to check the body it receives; the whole file is
                                // read once here to compute it.
                                myObjectMetadata.setContentMD5(Md5Utils.md5AsBase64(file));
                                // A one-element array lets the anonymous listener clear the flag
                                // the loop below polls, since a local captured by an inner class
                                // must be effectively final.
                                final boolean[] waitFor = new boolean[]{true};
                                // The object is written under the key with public-read access.
                                TransferObserver observer = transferUtility.upload(
                                        OOSConfig.bucket,
                                        m.f_serverpath,//上传后的文件名
                                        file,
                                        myObjectMetadata, CannedAccessControlList.PublicRead);
                                // COMPLETED, FAILED, CANCELED and WAITING_FOR_NETWORK all release
                                // the wait. Success is decided afterwards by the reachability
                                // check, not by which of these states arrived.
                                observer.setTransferListener(new TransferListener() {
                                    @Override
                                    public void onStateChanged(int i, TransferState transferState) {
                                        Log.d("kwm", "TransferState:" + transferState);
                                        if (TransferState.COMPLETED.equals(transferState)) {

                                            waitFor[0] = false;
                                        } else if (TransferState.FAILED.equals(transferState) || TransferState.CANCELED.equals(transferState) || TransferState.WAITING_FOR_NETWORK.equals(transferState)) {

                                            waitFor[0] = false;
                                        }
                                    }

                                    // Same delta scheme as the OSS branch, using bytesCurrent as
                                    // the cumulative count.
                                    @Override
                                    public void onProgressChanged(int i, final long bytesCurrent, long bytesTotal) {
                                        dexSize = bytesCurrent - transformTotalSize;
                                        transformTotalSize = bytesCurrent;
                                        //                    这里要显示进度条
                                        addSubscribe(Observable.just(dexSize)
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(new Consumer<Long>() {
                                                    @Override
                                                    public void accept(Long aLong) throws Exception {
                                                        getView().updateUploadDialogProgress(aLong);
                                                    }
                                                }));
                                    }

                                    // Shows the error when there is one, closes the dialog and
                                    // disposes the chain.
                                    @Override
                                    public void onError(int i, Exception e) {
                                        if (e != null) {
                                            getView().showErrorMsg("提交附件异常" + e.getMessage());
                                        }
                                        getView().closeUploadDialog();
                                        if (disposable != null && !disposable.isDisposed()) {
                                            disposable.dispose();
                                        }
                                    }
                                });

                                // Blocks this io thread in 500 ms steps until the listener clears
                                // the flag.
                                while (waitFor[0]) {
                                    try {
                                        Thread.sleep(500);
                                    } catch (Exception e) {
                                        return mediaList;// disposed (as onError does): the upload stops here
                                    }
                                }

                                // Rebuilds the full object URL from endpoint, bucket and key,
                                // which both the signed-URL check and the database rows then
                                // receive. With endpoint e, bucket b and key media/a.jpg it
                                // becomes e/b/media/a.jpg, which resetStatus later cuts back to
                                // media/a.jpg.
                                if (!m.f_serverpath.startsWith("http")) {
                                    m.f_serverpath = String.format(Locale.getDefault(), "%s/%s/%s", OOSConfig.endpoint, OOSConfig.bucket, m.f_serverpath);
                                }
                                Log.d("kwm", " m.f_serverpath:" + m.f_serverpath);
                                // Same reachability check as in the OSS callback, but here a
                                // failure throws, so the map ends and the error consumer closes
                                // the dialog; files already marked stay marked.
                                Call<JsonObject> call = NetManager.getInstance().getRetrofit(CommonArgs.BASEURL).create(MessageApi.class)
                                        .getSignUrl2(m.f_serverpath);
                                boolean isOk = false;
                                try {
                                    Response<JsonObject> jsonObjectResponse = call.execute();
                                    if (jsonObjectResponse.isSuccessful()) {
                                        JsonObject temp = jsonObjectResponse.body();
                                        if (temp != null && "ok".equalsIgnoreCase(temp.get("status").getAsString())) {
                                            String url = temp.get("data").getAsString();
                                            isOk = FileUtil.existHttpPath(url);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (!isOk) {
                                    throw new Exception("提交附件到对象存储失败了");
                                } else {
//                            更新本地数据库为已提交状态
                                    m.f_isApply = 1;
                                    try {
                                        TaskDataManager taskDataManager = TaskDataManagerFactory.getTaskDataManager(bizId);
                                        MediaDao dao = taskDataManager.getDaoFactory().getBaseDao(MediaDao.class, Media.class);
                                        Media media = new Media();
                                        media.f_id = m.f_id;
                                        dao.update(m, media);

                                        TaskDataManager uploadDbTaskDataManager = TaskDataManagerFactory.getUploadTaskDataManager(bizId, uploadDbPath);
                                        MediaDao uploadMediaDao = uploadDbTaskDataManager.getDaoFactory().getBaseDao(MediaDao.class, Media.class);
                                        uploadMediaDao.update(m, media);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }

                        } else {//华为云
                            // The OBS client takes the access key, secret and endpoint from
                            // OOSConfig and is closed after the loop.
                            ObsClient obsClient = initObs();
                            for (Media m : mediaList) {
                                dexSize = 0;
                                transformTotalSize = 0;
                                // Bucket and object key come from OOSConfig and the stored server
                                // path, with the local file as the body.
                                com.obs.services.model.PutObjectRequest request = new com.obs.services.model.PutObjectRequest(OOSConfig.bucket, m.f_serverpath);
                                request.setFile(new File(m.f_localpath));
                                request.setObjectKey(m.f_serverpath);
                                request.setProgressListener(new ProgressListener() {
                                    @Override
                                    public void progressChanged(ProgressStatus progressStatus) {
                                        dexSize = progressStatus.getTransferredBytes() - transformTotalSize;
                                        transformTotalSize = progressStatus.getTransferredBytes();
                                        //                    这里要显示进度条
                                        addSubscribe(Observable.just(dexSize)
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(new Consumer<Long>() {
                                                    @Override
                                                    public void accept(Long aLong) throws Exception {
                                                        getView().updateUploadDialogProgress(aLong);
                                                    }
                                                }));
                                    }
                                });
                                // putObject blocks until the file is sent, so no wait loop is
                                // needed. Anything it throws leaves the map and reaches the error
                                // consumer.
                                obsClient.putObject(request);
                                Call<JsonObject> call = NetManager.getInstance().getRetrofit(CommonArgs.BASEURL).create(MessageApi.class)
                                        .getSignUrl2(m.f_serverpath);
                                boolean isOk = false;
                                try {
                                    Response<JsonObject> jsonObjectResponse = call.execute();
                                    if (jsonObjectResponse.isSuccessful()) {
                                        JsonObject temp2 = jsonObjectResponse.body();
                                        if (temp2 != null && "ok".equalsIgnoreCase(temp2.get("status").getAsString())) {
                                            String url = temp2.get("data").getAsString();
                                            isOk = FileUtil.existHttpPath(url);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // As in the S3 branch, a file that cannot be found at its signed
                                // URL ends the chain through the error consumer.
                                if (!isOk) {
                                    throw new Exception("提交附件到对象存储失败了");
                                } else {
//                            更新本地数据库为已提交状态
                                    m.f_isApply = 1;
                                    try {
                                        TaskDataManager taskDataManager = TaskDataManagerFactory.getTaskDataManager(bizId);
                                        MediaDao dao = taskDataManager.getDaoFactory().getBaseDao(MediaDao.class, Media.class);
                                        Media media = new Media();
                                        media.f_id = m.f_id;
                                        dao.update(m, media);

                                        TaskDataManager uploadDbTaskDataManager = TaskDataManagerFactory.getUploadTaskDataManager(bizId, uploadDbPath);
                                        MediaDao uploadMediaDao = uploadDbTaskDataManager.getDaoFactory().getBaseDao(MediaDao.class, Media.class);
                                        uploadMediaDao.update(m, media);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            obsClient.close();
                        }

                        // The list goes on with only the fields set above changed; the next stage
                        // ignores its contents and uploads only the database.
                        return mediaList;
                    }
                })
                .flatMap(new Function<List<Media>, Observable<JsonObject>>() {
                    // Sends the upload database itself as the last step. The counters are reset so
                    // the first offset from ProgressRequestBody counts from zero, and its deltas
                    // add the database bytes the dialog total already includes.
                    @Override
                    public Observable<JsonObject> apply(List<Media> medias) throws Exception {
                        dexSize = 0;
                        transformTotalSize = 0;
                        final File file = new File(uploadDbPath);
                        ProgressRequestBody fileBody = new ProgressRequestBody(file, "multipart/form-data", new UploadCallbacks() {
                            @Override
                            public void onProgressUpdate(final long offset, long total, int progress) {
                                dexSize = offset - transformTotalSize;
                                transformTotalSize = offset;
                                //                    这里要显示进度条
                                addSubscribe(Observable.just(dexSize)
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Consumer<Long>() {
                                            @Override
                                            public void accept(Long aLong) throws Exception {
                                                getView().updateUploadDialogProgress(aLong);
                                            }
                                        }));
                            }
                        });
                        // The form has two parts: file, named after the database file, and bizId
                        // as a plain field.
                        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), fileBody);
                        MultipartBody.Part bodyBizId = MultipartBody.Part.createFormData("bizId", bizId);

                        ConfigUploadApi configUploadApi = NetManager.getInstance().getRetrofit(CommonArgs.BASEURL).create(ConfigUploadApi.class);
                        return configUploadApi.upload(bodyBizId, body);
                    }
                })
                .compose(RxUtil.<JsonObject>transToMain())
                .subscribe(new Consumer<JsonObject>() {
                               // Runs on the main thread after transToMain. The dialog is closed
                               // before the status is read, so it closes on both an ok and a
                               // rejected answer.
                               @Override
                               public void accept(JsonObject jsonObject) throws Exception {
                                   //                成功了，把本地的db 术语为提交状态
                                   getView().closeUploadDialog();
                                   Log.i("rt---->", "数据返回的json" + jsonObject.toString());

                                   // Only an ok status marks the records: each selected record
                                   // gets status 4 in memory and through updataStatus, then
                                   // afterUpload runs. An empty selection shows success but skips
                                   // both.
                                   if ("ok".equalsIgnoreCase(jsonObject.get("status").getAsString())) {
                                       getView().showSuccessMsg("提交成功");
                                       if (selectTbs.size() != 0) {
                                           TaskDataManager taskDataManager = TaskDataManagerFactory.getTaskDataManager(bizId);
                                           for (TaskTuban taskTuban : selectTbs) {
                                               taskTuban.setStatus(4);
                                               taskDataManager.updataStatus(bizId, taskTuban.getFid(), 4);
                                           }
                                           getView().afterUpload();
                                       }

                                   } else {
                                       // On any other status the server's message field is shown.
                                       // An answer without it makes getAsString throw, and RxJava
                                       // routes that to the error consumer below.
                                       String message = jsonObject.get("message").getAsString();
                                       getView().showErrorMsg("提交失败：" + message);
                                   }
                               }
                           }, new Consumer<Throwable>() {
                               // Receives every failure that reaches the end of the chain,
                               // including the switchIfEmpty error and the exceptions thrown by
                               // the map stages, and closes the dialog before showing the message.
                               @Override
                               public void accept(Throwable throwable) throws Exception {
                                   Log.d("kwm", "提交失败：" + throwable.getMessage());
                                   getView().closeUploadDialog();
                                   getView().showErrorMsg("提交失败：" + throwable.getLocalizedMessage());
                               }
                           }

                ));
    }

    /**
     * Submits the selected records using a copy of the local task database instead of a downloaded
     * one: the copy is trimmed to the selected records and their media, vacuumed, and sent after
     * the attachments. Attachments come from the task database, and only those not yet submitted
     * are sent, so a second run skips files already marked f_isApply 1.
     */
    public void uploadDatas1(String bizId, final List<TaskTuban> selectTbs) {
        //先要判断 从哪个地方下载地址,再拷贝出一个对象存啊db对象，然后把选中的图斑信息和附件信息塞到这个对象db文件中

        addSubscribe(disposable = Observable.just(bizId)
                .filter(new Predicate<String>() {
                    // An empty bizId drops the item; with no switchIfEmpty in this chain, it then
                    // completes without calling either consumer.
                    @Override
                    public boolean test(String bizId) throws Exception {
                        if (!TextUtils.isEmpty(bizId))
                            return true;
                        else return false;
                    }
                })
                .subscribeOn(Schedulers.io())
                .filter(new Predicate<String>() {
                    @Override
                    public boolean test(String bizId) throws Exception {
                        // A missing manager for bizId throws here and reaches the error consumer,
                        // and so does a failed copy, with the message of the buffer.
                        String configTaskPath = TaskDataManagerFactory.getTaskDataManager(bizId).getDaoFactory().getSqlitePath();
                        StringBuffer sb = new StringBuffer();
                        boolean isSuccess = initUploadDb(configTaskPath, sb);
                        if (!isSuccess) {
                            throw new Exception(sb.toString());
                        }
                        return true;
                    }
                })
                .filter(new Predicate<String>() {
                    // Removes from the copy everything not being submitted, then compacts it.
                    // uploadDbPath is built from the directory of the task database and the same
                    // name initUploadDb used, so it points at that copy.
                    @Override
                    public boolean test(String bizId) throws Exception {
                        String configTaskPath = TaskDataManagerFactory.getTaskDataManager(bizId).getDaoFactory().getSqlitePath();
                        File file = new File(configTaskPath);
                        uploadDbPath = file.getParent() + File.separator + "UPLOAD_CONFIGTASK_DB.db";
                        TaskDataManager uploadDbtaskDataManager = TaskDataManagerFactory.getUploadTaskDataManager(bizId, uploadDbPath);
                        if (uploadDbtaskDataManager == null)
                            return false;
                        StringBuffer sb = new StringBuffer();
                        StringBuffer mediaWhereCasue = new StringBuffer();
                        // Both clauses exclude every selected fid with AND. For two records the
                        // media clause is f_galleryid != ? and f_galleryid != ?, which deletes the
                        // media of all other records; the record clause does the same on the
                        // BaseField.fid column.
                        String[] whereValues = new String[selectTbs.size()];
                        for (int i = 0; i < selectTbs.size(); i++) {
                            if (i != selectTbs.size() - 1) {
                                sb.append(BaseField.fid + " != ? and ");
                                mediaWhereCasue.append("f_galleryid != ? and ");
                            } else {
                                sb.append(BaseField.fid + " != ? ");
                                mediaWhereCasue.append("f_galleryid != ?");
                            }

                            whereValues[i] = selectTbs.get(i).getFid();
                        }
                        MediaDao dao = uploadDbtaskDataManager.getDaoFactory().getBaseDao(MediaDao.class, Media.class);
                        dao.delete(mediaWhereCasue.toString(), whereValues);//先删除关联的媒体信息
                        // Media of types 4 and 5 are removed for every record, the selected ones
                        // included.
                        dao.delete("f_type = ? or f_type = ?", new String[]{"4", "5"});
                        Log.d("kwm", "mediaWhereCause: " + mediaWhereCasue.toString());

                        TableInfoDao tableInfoDao = uploadDbtaskDataManager.getDaoFactory().getBaseDao(TableInfoDao.class, TableInfo.class);
                        TableInfo tableInfo = new TableInfo();
                        tableInfo.f_bizid = bizId;
                        // The record table is found by the TableInfo row for bizId, and only the
                        // first match is used.
                        List<TableInfo> temps = tableInfoDao.query(tableInfo);
                        boolean deleted = false;
                        if (CollectionUtil.isNotEmpty(temps)) {
                            TableInfo table = temps.get(0);
                            // Without a TableInfo row for the bizId, deleted stays false and the chain
                            // ends silently after the VACUUM below.
                            deleted = uploadDbtaskDataManager.getDaoFactory().delete(table.f_tablename, sb.toString(), whereValues);
                            Log.d("kwm", "whereCasue: " + sb.toString());
                        }
                        // VACUUM rewrites the SQLite file without the space the deleted rows used,
                        // so the file posted at the end, and counted in the dialog total, is
                        // smaller.
                        uploadDbtaskDataManager.getDaoFactory().getSqLiteDatabase().execSQL("VACUUM");//压缩db文件
                        if (!deleted)
                            return false;
                        return true;
                    }
                })
                .map(new Function<String, List<Media>>() {
                    // Collects, per selected record, media of types 1, 2, 3 and 6 with f_isApply 0
                    // whose local file exists, reading the task database. For two records with
                    // three and zero such files, three are returned.
                    @Override
                    public List<Media> apply(String bizId) throws Exception {
                        TaskDataManager taskDataManager = TaskDataManagerFactory.getTaskDataManager(bizId);
                        MediaDao dao = taskDataManager.getDaoFactory().getBaseDao(MediaDao.class, Media.class);

                        List<Media> allMedias = new ArrayList<>();
                        for (TaskTuban taskTuban : selectTbs) {
                            List<Media> medias = dao.query(new Media(), "f_galleryid = ? and f_isApply = ? and ( f_type = ? or f_type= ? or f_type= ? or f_type= ? )",
                                    new String[]{taskTuban.getFid(), "0", "1", "2", "3", "6"});
                            if (CollectionUtil.isNotEmpty(medias)) {
                                for (Media media : medias) {
                                    File file = new File(media.f_localpath);
                                    if (file.exists())
                                        allMedias.add(media);
                                }
                            }
                        }
                        return allMedias;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Function<List<Media>, List<Media>>() {
                    // Main-thread stage that sets the dialog total from the attachment sizes plus
                    // the vacuumed database size.
                    @Override
                    public List<Media> apply(List<Media> medias) throws Exception {
                        long totalSize = 0;
                        for (Media media : medias) {
                            File file = new File(media.f_localpath);
                            long fileLength = file.length();
                            totalSize += fileLength;
                        }
                        File file = new File(uploadDbPath);
                        totalSize += file.length();//把数据库文件的大小也加进去
                        getView().setUploadDialogTotalSize(totalSize);
                        return medias;
                    }
                })
                .observeOn(Schedulers.io())
                .map(new Function<List<Media>, List<Media>>() {
                    // Uploads each attachment with the client chosen by OOSConfig.type, verifies
                    // it through a signed URL and marks it submitted in both databases, as
                    // uploadDatas does.
                    @Override
                    public List<Media> apply(List<Media> mediaList) throws Exception {
//                        执行上传富媒体数据，这里先不管视频大小等
                        if (OOSConfig.type == 2) {

                            OSS oss = initOOS();
                            for (final Media m : mediaList) {
                                dexSize = 0;
                                transformTotalSize = 0;
                                PutObjectRequest put = new PutObjectRequest(OOSConfig.bucket, m.f_serverpath, m.f_localpath);
                                put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
                                    @Override
                                    public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                                        dexSize = currentSize - transformTotalSize;
                                        transformTotalSize = currentSize;
                                        //                    这里要显示进度条
                                        addSubscribe(Observable.just(dexSize)
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(new Consumer<Long>() {
                                                    @Override
                                                    public void accept(Long aLong) throws Exception {
                                                        getView().updateUploadDialogProgress(aLong);
                                                    }
                                                }));
                                    }

                                });

                                OSSAsyncTask task = oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                                    @Override
                                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                                        Call<JsonObject> call = NetManager.getInstance().getRetrofit(CommonArgs.BASEURL).create(MessageApi.class)
                                                .getSignUrl2(m.f_serverpath);
                                        boolean isOk = false;
                                        try {
                                            Response<JsonObject> jsonObjectResponse = call.execute();
                                            if (jsonObjectResponse.isSuccessful()) {
                                                JsonObject temp = jsonObjectResponse.body();
                                                if (temp != null && "ok".equalsIgnoreCase(temp.get("status").getAsString())) {
                                                    String url = temp.get("data").getAsString();
                                                    isOk = FileUtil.existHttpPath(url);
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        if (!isOk) {
                                            getView().showErrorMsg("提交附件到对象存储失败了");
                                            getView().closeUploadDialog();
                                            if (disposable != null && !disposable.isDisposed()) {
                                                disposable.dispose();
                                            }
                                        } else {
                                            //                            更新本地数据库为已提交状态
                                            m.f_isApply = 1;
                                            try {
                                                TaskDataManager taskDataManager = TaskDataManagerFactory.getTaskDataManager(bizId);
                                                MediaDao dao = taskDataManager.getDaoFactory().getBaseDao(MediaDao.class, Media.class);
                                                Media media = new Media();
                                                media.f_id = m.f_id;
                                                dao.update(m, media);

                                                TaskDataManager uploadDbTaskDataManager = TaskDataManagerFactory.getUploadTaskDataManager(bizId, uploadDbPath);
                                                MediaDao uploadMediaDao = uploadDbTaskDataManager.getDaoFactory().getBaseDao(MediaDao.class, Media.class);
                                                uploadMediaDao.update(m, media);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                                        if (clientExcepion != null) {
                                            getView().showErrorMsg("客户端异常" + clientExcepion.getMessage());
                                        } else {
                                            getView().showErrorMsg("服务器端异常" + serviceException.getErrorCode() + serviceException.getLocalizedMessage());
                                        }
                                        getView().closeUploadDialog();
                                        if (disposable != null && !disposable.isDisposed()) {
                                            disposable.dispose();
                                        }
                                    }
                                });
                                task.waitUntilFinished();//阻塞，等到一个一个完成这次上传动作
                            }
                        } else if (OOSConfig.type == 3) {
                            AmazonS3Client client = AwsUtil.getAwsClient();
                            TransferUtility transferUtility = AwsUtil.getTransferUtility(getView().getContxt().getApplicationContext(), client);
                            for (Media m : mediaList) {
                                dexSize = 0;
                                transformTotalSize = 0;


                                // Full URLs are cut back to the media/ key before upload, as in
                                // uploadDatas.
                                if (m.f_serverpath.startsWith("http") && m.f_serverpath.contains("media/")) {
                                    m.f_serverpath = m.f_serverpath.substring(m.f_serverpath.indexOf("media/"));
                                }
                                final File file = new File(m.f_localpath);
                                ObjectMetadata myObjectMetadata = new ObjectMetadata();
                                myObjectMetadata.setContentLength(file.length());
                                myObjectMetadata.setContentMD5(Md5Utils.md5AsBase64(file));
                                final boolean[] waitFor = new boolean[]{true};
                                TransferObserver observer = transferUtility.upload(
                                        OOSConfig.bucket,
                                        m.f_serverpath,//上传后的文件名
                                        file,
                                        myObjectMetadata, CannedAccessControlList.PublicRead);
                                observer.setTransferListener(new TransferListener() {
                                    @Override
                                    public void onStateChanged(int i, TransferState transferState) {
                                        Log.d("kwm", "TransferState:" + transferState);
                                        if (TransferState.COMPLETED.equals(transferState)) {

                                            waitFor[0] = false;
                                        } else if (TransferState.FAILED.equals(transferState) || TransferState.CANCELED.equals(transferState) || TransferState.WAITING_FOR_NETWORK.equals(transferState)) {

                                            waitFor[0] = false;
                                        }
                                    }

                                    @Override
                                    public void onProgressChanged(int i, final long bytesCurrent, long bytesTotal) {
                                        dexSize = bytesCurrent - transformTotalSize;
                                        transformTotalSize = bytesCurrent;
                                        //                    这里要显示进度条
                                        addSubscribe(Observable.just(dexSize)
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(new Consumer<Long>() {
                                                    @Override
                                                    public void accept(Long aLong) throws Exception {
                                                        getView().updateUploadDialogProgress(aLong);
                                                    }
                                                }));
                                    }

                                    @Override
                                    public void onError(int i, Exception e) {
                                        if (e != null) {
                                            getView().showErrorMsg("提交附件异常" + e.getMessage());
                                        }
                                        getView().closeUploadDialog();
                                        if (disposable != null && !disposable.isDisposed()) {
                                            disposable.dispose();
                                        }
                                    }
                                });

                                // Waits in 500 ms steps for the listener above to clear the flag
                                // before the key is turned into a full URL below.
                                while (waitFor[0]) {
                                    try {
                                        Thread.sleep(500);
                                    } catch (Exception e) {
                                        return mediaList;// disposed (as onError does): the upload stops here
                                    }
                                }

                                // The stored path becomes endpoint/bucket/key here, and the update
                                // below writes that full URL to both databases.
                                if (!m.f_serverpath.startsWith("http")) {
                                    m.f_serverpath = String.format(Locale.getDefault(), "%s/%s/%s", OOSConfig.endpoint, OOSConfig.bucket, m.f_serverpath);
                                }
                                Log.d("kwm", " m.f_serverpath:" + m.f_serverpath);
                                Call<JsonObject> call = NetManager.getInstance().getRetrofit(CommonArgs.BASEURL).create(MessageApi.class)
                                        .getSignUrl2(m.f_serverpath);
                                boolean isOk = false;
                                try {
                                    Response<JsonObject> jsonObjectResponse = call.execute();
                                    if (jsonObjectResponse.isSuccessful()) {
                                        JsonObject temp = jsonObjectResponse.body();
                                        if (temp != null && "ok".equalsIgnoreCase(temp.get("status").getAsString())) {
                                            String url = temp.get("data").getAsString();
                                            isOk = FileUtil.existHttpPath(url);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (!isOk) {
                                    throw new Exception("提交附件到对象存储失败了");
                                } else {
//                            更新本地数据库为已提交状态
                                    m.f_isApply = 1;
                                    try {
                                        TaskDataManager taskDataManager = TaskDataManagerFactory.getTaskDataManager(bizId);
                                        MediaDao dao = taskDataManager.getDaoFactory().getBaseDao(MediaDao.class, Media.class);
                                        Media media = new Media();
                                        media.f_id = m.f_id;
                                        dao.update(m, media);

                                        TaskDataManager uploadDbTaskDataManager = TaskDataManagerFactory.getUploadTaskDataManager(bizId, uploadDbPath);
                                        MediaDao uploadMediaDao = uploadDbTaskDataManager.getDaoFactory().getBaseDao(MediaDao.class, Media.class);
                                        uploadMediaDao.update(m, media);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }

                        } else {
                            // Any type other than 2 and 3 uses the OBS client, which blocks in
                            // putObject for each file.
                            ObsClient obsClient = initObs();
                            for (Media m : mediaList) {
                                dexSize = 0;
                                transformTotalSize = 0;
                                com.obs.services.model.PutObjectRequest request = new com.obs.services.model.PutObjectRequest(OOSConfig.bucket, m.f_serverpath);
                                request.setFile(new File(m.f_localpath));
                                request.setObjectKey(m.f_serverpath);
                                request.setProgressListener(new ProgressListener() {
                                    @Override
                                    public void progressChanged(ProgressStatus progressStatus) {
                                        dexSize = progressStatus.getTransferredBytes() - transformTotalSize;
                                        transformTotalSize = progressStatus.getTransferredBytes();
                                        //                    这里要显示进度条
                                        addSubscribe(Observable.just(dexSize)
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(new Consumer<Long>() {
                                                    @Override
                                                    public void accept(Long aLong) throws Exception {
                                                        getView().updateUploadDialogProgress(aLong);
                                                    }
                                                }));
                                    }
                                });
                                obsClient.putObject(request);
                                Call<JsonObject> call = NetManager.getInstance().getRetrofit(CommonArgs.BASEURL).create(MessageApi.class)
                                        .getSignUrl2(m.f_serverpath);
                                boolean isOk = false;
                                try {
                                    Response<JsonObject> jsonObjectResponse = call.execute();
                                    if (jsonObjectResponse.isSuccessful()) {
                                        JsonObject temp2 = jsonObjectResponse.body();
                                        if (temp2 != null && "ok".equalsIgnoreCase(temp2.get("status").getAsString())) {
                                            String url = temp2.get("data").getAsString();
                                            isOk = FileUtil.existHttpPath(url);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (!isOk) {
                                    // A file not found at its signed URL throws, ending the chain
                                    // in the error consumer. Earlier files keep f_isApply 1, so a
                                    // later uploadDatas1 run skips them.
                                    throw new Exception("提交附件到对象存储失败了");
                                } else {
//                            更新本地数据库为已提交状态
                                    m.f_isApply = 1;
                                    try {
                                        TaskDataManager taskDataManager = TaskDataManagerFactory.getTaskDataManager(bizId);
                                        MediaDao dao = taskDataManager.getDaoFactory().getBaseDao(MediaDao.class, Media.class);
                                        Media media = new Media();
                                        media.f_id = m.f_id;
                                        dao.update(m, media);

                                        TaskDataManager uploadDbTaskDataManager = TaskDataManagerFactory.getUploadTaskDataManager(bizId, uploadDbPath);
                                        MediaDao uploadMediaDao = uploadDbTaskDataManager.getDaoFactory().getBaseDao(MediaDao.class, Media.class);
                                        uploadMediaDao.update(m, media);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            obsClient.close();
                        }
                        return mediaList;
                    }

                })
                .flatMap(new Function<List<Media>, Observable<JsonObject>>() {
                    // Posts the trimmed database with bizId, resetting the counters so its upload
                    // progress is counted from zero.
                    @Override
                    public Observable<JsonObject> apply(List<Media> medias) throws Exception {
                        dexSize = 0;
                        transformTotalSize = 0;
                        final File file = new File(uploadDbPath);
                        ProgressRequestBody fileBody = new ProgressRequestBody(file, "multipart/form-data", new UploadCallbacks() {
                            @Override
                            public void onProgressUpdate(final long offset, long total, int progress) {
                                dexSize = offset - transformTotalSize;
                                transformTotalSize = offset;
                                //                    这里要显示进度条
                                addSubscribe(Observable.just(dexSize)
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Consumer<Long>() {
                                            @Override
                                            public void accept(Long aLong) throws Exception {
                                                getView().updateUploadDialogProgress(aLong);
                                            }
                                        }));
                            }
                        });
                        // Same two-part form as uploadDatas: a file part named after the database
                        // copy and a bizId field.
                        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), fileBody);
                        MultipartBody.Part bodyBizId = MultipartBody.Part.createFormData("bizId", bizId);

                        ConfigUploadApi configUploadApi = NetManager.getInstance().getRetrofit(CommonArgs.BASEURL).create(ConfigUploadApi.class);
                        return configUploadApi.upload(bodyBizId, body);
                    }
                })
                .compose(RxUtil.<JsonObject>transToMain())
                .subscribe(new Consumer<JsonObject>() {
                               @Override
                               public void accept(JsonObject jsonObject) throws Exception {
                                   //                成功了，把本地的db 术语为提交状态
                                   getView().closeUploadDialog();
                                   Log.i("rt---->", "数据返回的json" + jsonObject.toString());

                                   // An ok status sets every selected record to status 4 and calls
                                   // afterUpload; any other status shows the server's message.
                                   if ("ok".equalsIgnoreCase(jsonObject.get("status").getAsString())) {
                                       getView().showSuccessMsg("提交成功");
                                       if (selectTbs.size() != 0) {
                                           TaskDataManager taskDataManager = TaskDataManagerFactory.getTaskDataManager(bizId);
                                           for (TaskTuban taskTuban : selectTbs) {
                                               taskTuban.setStatus(4);
                                               taskDataManager.updataStatus(bizId, taskTuban.getFid(), 4);
                                           }
                                           getView().afterUpload();
                                       }

                                   } else {
                                       String message = jsonObject.get("message").getAsString();
                                       getView().showErrorMsg("提交失败：" + message);
                                   }
                               }
                           }, new Consumer<Throwable>() {
                               // Also receives the exception built from initUploadDb's message
                               // when the copy fails, and closes the dialog first.
                               @Override
                               public void accept(Throwable throwable) throws Exception {
                                   Log.d("kwm", "提交失败：" + throwable.getMessage());
                                   getView().closeUploadDialog();
                                   getView().showErrorMsg("提交失败：" + throwable.getLocalizedMessage());
                               }
                           }

                ));
    }

    /**
     * 初始化提交数据库
     */
    private boolean initUploadDb(String taskPath, StringBuffer errorMsg) {
        // Places the copy next to the task database under a fixed name: for a task database at
        // a/b/task.db, the copy is a/b/UPLOAD_CONFIGTASK_DB.db.
        File file = new File(taskPath);
        String targetUploadPath = file.getParent() + File.separator + "UPLOAD_CONFIGTASK_DB.db";
        //        如果已经存在了，先删除
        File dbFile = new File(targetUploadPath);
        // An existing copy is deleted first so the copy starts from the current task database. If
        // that delete fails, the method returns false with errorMsg left empty, and the caller
        // throws an exception with an empty message.
        if (dbFile.exists()) {
            if (!dbFile.delete()) {
                return false;
            }
        }

        // A failed copy appends a message to errorMsg, which the caller turns into the exception
        // text.
        boolean isCopySuccess = FileUtil.copyFile(taskPath, targetUploadPath);
        if (!isCopySuccess) {
            errorMsg.append("拷贝文件错误!");
            return isCopySuccess;
        }

        return true;

    }

    /**
     * Builds an OSS client with 15 s connect and socket timeouts, up to five concurrent requests
     * and two retries after a failure. It is signed with the STS key, secret and token from
     * OOSConfig, and takes the view's context.
     */
    private OSS initOOS() {
        ClientConfiguration config = new ClientConfiguration();
        config.setConnectionTimeout(15 * 1000); // 连接超时15秒。
        config.setSocketTimeout(15 * 1000); // Socket超时15秒。
        config.setMaxConcurrentRequest(5); // 最大并发请求数5个。
        config.setMaxErrorRetry(2); // 失败后最大重试次数2次。

        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(
                OOSConfig.accessKeyId,
                OOSConfig.accessKeySecret,
                OOSConfig.token
        );

        return new OSSClient(getView().getContxt(), OOSConfig.endpoint, credentialProvider, config);
    }

    /**
     * Builds the OBS client from the access key, secret and endpoint in OOSConfig; no token is
     * passed.
     */
    private ObsClient initObs() {
        return new ObsClient(
                OOSConfig.accessKeyId,
                OOSConfig.accessKeySecret,
                OOSConfig.endpoint
        );
    }

    /**
     * This fetches storage settings only when OOSConfig is not valid and the device is online.
     * A failure is shown, and the old or empty config stays in place.
     */
    @Override
    public void getOOSinfo() {
        // OOSConfig.isValid decides whether to fetch. The values are static fields, so once valid
        // they serve every later upload in the process.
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
                            // The Gson object is re-parsed with org.json so the identify object
                            // can be read with getString. An answer without identify throws
                            // JSONException and goes to the error consumer.
                            JSONObject temp = new JSONObject(jsonObject.toString());
                            JSONObject identify = temp.getJSONObject("identify");
                            // ossType is matched case-sensitively by substring: a value containing
                            // huawei gives 1, one containing aws gives 3, and anything else, or no
                            // ossType key, gives 2. The upload stages send 2 to OSS, 3 to S3 and
                            // the rest to OBS.
                            if (identify.has("ossType")) {
                                if (identify.getString("ossType").contains("huawei")) {
                                    OOSConfig.type = 1;
                                } else if (identify.getString("ossType").contains("aws")) {
                                    OOSConfig.type = 3;
                                } else {
                                    OOSConfig.type = 2;
                                }
                            } else {
                                OOSConfig.type = 2;//默认阿里云
                            }
                            // Each key is required. If one is missing, getString throws part way,
                            // so type and the fields assigned before it are updated while the rest
                            // keep their old values, and the error consumer shows the failure.
                            OOSConfig.accessKeyId = identify.getString("accessKeyId");
                            OOSConfig.accessKeySecret = identify.getString("accessKeySecret");
                            OOSConfig.token = identify.getString("token");
                            OOSConfig.endpoint = identify.getString("endPoint");
                            OOSConfig.bucket = identify.getString("bucket");
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            getView().showErrorMsg("获取对象存储配置失败：" + throwable.getMessage());
                        }
                    }));
        }
    }

    /**
     * Returns this presenter as the action contract.
     */
    @Override
    public TaskDetailContract.TaskDetailPresenterContract getAction() {
        return this;
    }

    /**
     * Returns null; every data access in this presenter goes through TaskDataManagerFactory
     * instead of a model.
     */
    @Override
    protected TaskDetailContract.TaskDetailModelContract getModel() {
        return null;
    }


}
