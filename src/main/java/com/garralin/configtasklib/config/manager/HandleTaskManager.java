/*
 * Keeps a registry of task database files in lowertask.db under the directory from
 * Common.getConfigTaskDbPath, and manages each file recorded there. addNewTask reads the first
 * TableInfo row of an incoming file and records it. updateTask either copies the old rows into a
 * higher-version file and moves that file onto the recorded path, or hands off to addNewData,
 * which appends the incoming rows to the recorded file and deletes the incoming one. deleteTask
 * removes the file and its record, and updateTbState passes status changes to a TaskDataManager
 * taken from TaskDataManagerFactory or built from the recorded path. Apart from the shared
 * BaseDaoFactory used in addNewTask, every database is opened through its own reflectively built
 * factory, which is closed on the normal path once its work is done.
 */
package com.garralin.configtasklib.config.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.garralin.configtasklib.basedb.BaseDaoFactory;
import com.garralin.configtasklib.basedb.dao.BaseDao;
import com.garralin.configtasklib.config.Common;
import com.garralin.configtasklib.config.TaskDataManagerFactory;
import com.garralin.configtasklib.config.dao.LowerTaskNoteDao;
import com.garralin.configtasklib.config.dao.MediaDao;
import com.garralin.configtasklib.config.dao.TableInfoDao;
import com.garralin.configtasklib.config.fixtable.LowerTaskNote;
import com.garralin.configtasklib.config.fixtable.Media;
import com.garralin.configtasklib.config.fixtable.TableInfo;
import com.garralin.configtasklib.config.fixtable.TaskFields;
import com.garralin.configtasklib.util.CollectionUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Every method that opens the registry first requires Common.getConfigTaskDbPath to be non-empty,
 * and otherwise throws IllegalAccessException.
 */
public class HandleTaskManager implements HandleTaskAction {

    /**
     * Created lazily by getInstance. The class has no instance fields, so each call works only
     * from its arguments, the registry and the factories it opens.
     */
    private static HandleTaskManager handleTaskManager;

    private static Context mContext;

    /**
     * 初始化方法
     */
    public static void init(Context context) {
        mContext = context;
    }



    /**
     * 单例获取实例
     * 线程安全
     */
    public static HandleTaskManager getInstance() {
        // The outer check skips the lock once the instance exists. The inner check stops two
        // threads that both saw null from each creating an instance.
        if (handleTaskManager == null) {
            synchronized (HandleTaskManager.class) {
                if (handleTaskManager == null) {
                    handleTaskManager = new HandleTaskManager();
                }
            }
        }

        return handleTaskManager;
    }

    /**
     * 添加一个新的任务
     * @param bizId 业务id
     * @param path 任务所在路径
     * */
    @Override
    public boolean addNewTask(String bizId,String path) throws Exception{
        // TextUtils.isEmpty treats null as empty, so null and "" are both rejected before the file
        // system is touched.
        if (TextUtils.isEmpty(path)||TextUtils.isEmpty(bizId)){
            throw new IllegalArgumentException("参数不正确!");
        }
        File file = new File(path);
        if (!file.exists()){
            throw new FileNotFoundException("文件不存在!");
        }
       // The shared BaseDaoFactory instance is pointed at the incoming file and is not closed in
       // this method. The MediaDao and TableInfoDao calls below read that file.
       if (!BaseDaoFactory.getInstance().init(path)){
           throw new IllegalAccessException("数据库初始化错误!");
       }
        // getBaseDao is called only when checkTableExist reports the media table missing, and its
        // returned dao is discarded, so the call matters only for what it does inside the factory.
        if (!BaseDaoFactory.getInstance().checkTableExist(MediaDao.class, Media.class)){
            BaseDaoFactory.getInstance().getBaseDao(MediaDao.class, Media.class);
        }
       // Only the first TableInfo row is used. If the file has no TableInfo rows, nothing is
       // recorded and the method still returns true.
       List<TableInfo> tableInfos = BaseDaoFactory.getInstance().getBaseDao(TableInfoDao.class, TableInfo.class).queryAll();
       if (CollectionUtil.isNotEmpty(tableInfos)){
           TableInfo tableInfo = tableInfos.get(0);
           // The user check happens only here, after the incoming file has been opened, so a file
           // without TableInfo rows is accepted even when no user directory is set.
           if (TextUtils.isEmpty(Common.getConfigTaskDbPath())){
               throw new IllegalAccessException("未初始化用户!");
           }else {
               Class<BaseDaoFactory> baseDaoFactory = BaseDaoFactory.class;
               // Fetching the no-argument constructor and calling setAccessible(true) works even
               // if it is not public. It yields a factory separate from
               // BaseDaoFactory.getInstance(), so opening lowertask.db does not repoint the shared
               // instance, which is still open on the task file.
               Constructor<BaseDaoFactory> declaredConstructor = baseDaoFactory.getDeclaredConstructor();
               declaredConstructor.setAccessible(true);
               BaseDaoFactory upperDbFactory = declaredConstructor.newInstance();
               upperDbFactory.init(Common.getConfigTaskDbPath()+File.separator+"lowertask.db");
               LowerTaskNoteDao lowerTaskNoteDao = upperDbFactory.getBaseDao(LowerTaskNoteDao.class,LowerTaskNote.class);
               // The record copies table name, business name, version, mode, class id and remark
               // from TableInfo and stores the incoming path as locapath, which every later method
               // uses to find the task file.
               LowerTaskNote lowerTaskNote = new LowerTaskNote();
               lowerTaskNote.bizId = bizId;
               lowerTaskNote.tableName = tableInfo.f_tablename;
               lowerTaskNote.taskName = tableInfo.f_bizname;
               lowerTaskNote.tableVersion = tableInfo.f_tableversion;
               lowerTaskNote.locapath = path;
               lowerTaskNote.mode = tableInfo.f_mode;
               lowerTaskNote.classId = tableInfo.f_classid;
               lowerTaskNote.remark = tableInfo.f_remark;
               lowerTaskNoteDao.insert(lowerTaskNote);
               upperDbFactory.close();
           }

       }

        // Duplicate bizIds are not checked here. The other methods use only the first record that
        // a bizId query returns.
        return true;
    }

    /**
     * 处理更新任务，任务状态的更新还需要另外处理
     * @param path 新的任务数据的所在路径
     * @param bizId 更新的任务id，该任务已存在本地库中
     * */
    @Override
    public boolean updateTask(String bizId,String path) throws Exception{
        if (TextUtils.isEmpty(Common.getConfigTaskDbPath())) {
            throw new IllegalAccessException("未初始化用户!");
        }else {
            Class<BaseDaoFactory> baseDaoFactory = BaseDaoFactory.class;
            Constructor<BaseDaoFactory> declaredConstructor = baseDaoFactory.getDeclaredConstructor();
            declaredConstructor.setAccessible(true);
            BaseDaoFactory upperDbFactory = declaredConstructor.newInstance();
            upperDbFactory.init(Common.getConfigTaskDbPath()+File.separator+"lowertask.db");
            LowerTaskNoteDao lowerTaskNoteDao = upperDbFactory.getBaseDao(LowerTaskNoteDao.class, LowerTaskNote.class);

            LowerTaskNote lowerTaskNote = new LowerTaskNote();
            lowerTaskNote.bizId = bizId;
            // A note with only bizId set serves as the query filter. The first matching record is
            // the task being updated.
            List<LowerTaskNote> lowerTaskNotes = lowerTaskNoteDao.query(lowerTaskNote);
            LowerTaskNote oldLowerTaskNote;
            if (CollectionUtil.isNotEmpty(lowerTaskNotes)){
                oldLowerTaskNote = lowerTaskNotes.get(0);
                // locapath is the file stored by addNewTask. After a version upgrade the new file
                // is moved onto this same path, so the record's locapath stays valid without being
                // rewritten.
                File file = new File(oldLowerTaskNote.locapath);//老的数据库的file
               if (file.exists()){

                   Class<BaseDaoFactory> oldbaseDaoFactory = BaseDaoFactory.class;
                   Constructor<BaseDaoFactory> oldbaseDaoFactoryDeclaredConstructor = oldbaseDaoFactory.getDeclaredConstructor();
                   oldbaseDaoFactoryDeclaredConstructor.setAccessible(true);
                   BaseDaoFactory oldbaseDaoUpperDbFactory = oldbaseDaoFactoryDeclaredConstructor.newInstance();
                   // Two more independent factories are created so that the recorded file and the
                   // incoming file at path can be open at the same time.
                   if (oldbaseDaoUpperDbFactory.init(oldLowerTaskNote.locapath)){

                       Constructor<BaseDaoFactory> newbaseDaoFactoryDeclaredConstructor = oldbaseDaoFactory.getDeclaredConstructor();
                       newbaseDaoFactoryDeclaredConstructor.setAccessible(true);
                       BaseDaoFactory newbaseDaoUpperDbFactory = newbaseDaoFactoryDeclaredConstructor.newInstance();
                       // Neither file is changed until both are open and both have TableInfo rows.
                       if (newbaseDaoUpperDbFactory.init(path)){
                           TableInfoDao oldTableInfoDao = oldbaseDaoUpperDbFactory.getBaseDao(TableInfoDao.class, TableInfo.class);
                           TableInfoDao newTableInfoDao = newbaseDaoUpperDbFactory.getBaseDao(TableInfoDao.class, TableInfo.class);
                           List<TableInfo> oldTableInfos = oldTableInfoDao.queryAll();
                           List<TableInfo> newTableInfos = newTableInfoDao.queryAll();
                           if (CollectionUtil.isNotEmpty(oldTableInfos)&&CollectionUtil.isNotEmpty(newTableInfos)){
                               TableInfo oldInfo = oldTableInfos.get(0);
                               TableInfo newInfo = newTableInfos.get(0);
                               // Only a strictly higher version takes the copy-and-replace route.
                               // For example, old version 3 and new version 4 migrates, while 4
                               // and 4 falls to the else branch and appends through addNewData.
                               if (newInfo.f_tableversion > oldInfo.f_tableversion){


                                    // The column list comes from the old file's TaskFields table.
                                    // It is used to read rows of oldInfo.f_tablename, which are
                                    // then written into newInfo.f_tablename of the new file.
                                    List<TaskFields> taskFieldsList = oldbaseDaoUpperDbFactory.getBaseDao(BaseDao.class, TaskFields.class).queryAll();

                                    int insertTotal = 0;
                                    int querySize;
                                   //分页把老库数据拷贝到新库，每页1000条
                                   do {
                                       List queryInfoList = new ArrayList<>();
                                       boolean insertSuccess = false;
                                       // The last argument is the page clause, starting at the
                                       // running total. With 2500 old rows, the pages read 1000 at
                                       // offset 0, 1000 at offset 1000 and 500 at offset 2000, and
                                       // the loop stops because 500 is not 1000.
                                       insertSuccess = oldbaseDaoUpperDbFactory.query(queryInfoList, oldInfo.f_tablename, taskFieldsList, null, null, null, null, null, " 1000  offset " +
                                               insertTotal);
                                       // With an exact multiple of 1000 rows, such as 2000, a
                                       // third query returns an empty page, which is still handed
                                       // to insert before the loop ends.
                                       querySize = queryInfoList.size();
                                       insertTotal += querySize;
                                       // A page that is not read or not written stops the migration
                                       // before the existing database is deleted.
                                       if (!insertSuccess || !newbaseDaoUpperDbFactory.insert(queryInfoList, newInfo.f_tablename)) {
                                           throw new IllegalAccessException("迁移老的数据错误!");
                                       }
                                   } while (querySize == 1000);
                                   //更新media表、
                                    MediaDao newMediaDao = newbaseDaoUpperDbFactory.getBaseDao(MediaDao.class, Media.class);
                                    // newMediaDao is obtained before the check, and old media rows
                                    // are copied only when the old file has a media table.
                                    if (oldbaseDaoUpperDbFactory.checkTableExist(MediaDao.class, Media.class)) {
                                       List<Media> oldMedias = oldbaseDaoUpperDbFactory.getBaseDao(MediaDao.class, Media.class).queryAll();
                                       newMediaDao.insertAll(oldMedias);
                                    }
                                       // Both files are closed before the old file is deleted and
                                       // the new file is renamed onto its path. If either step
                                       // fails, the exception is thrown before the registry's
                                       // version is touched.
                                       oldbaseDaoUpperDbFactory.close();
                                       newbaseDaoUpperDbFactory.close();
                                   //删除老的数据文件
                                   //新的数据库的路径重命名为老的数据库的路径
                                       if (!file.delete() || !new File(path).renameTo(new File(oldLowerTaskNote.locapath))) {
                                           throw new IllegalAccessException("替换老的数据DB错误!");
                                       }
                                   //更新下发表数据
                                       oldLowerTaskNote.tableVersion = newInfo.f_tableversion;
                                       lowerTaskNoteDao.update(oldLowerTaskNote,lowerTaskNote);
                                       // After the registry is closed, any TaskDataManager cached
                                       // for this bizId is dropped from TaskDataManagerFactory,
                                       // since it may refer to the file that was just replaced.
                                       upperDbFactory.close();

                                      //清理掉缓存
                                       TaskDataManagerFactory.remove(bizId);
                               }else {
                                   oldbaseDaoUpperDbFactory.close();
                                   newbaseDaoUpperDbFactory.close();
                                   upperDbFactory.close();
                                   // All three factories are closed first because addNewData opens
                                   // the registry, the recorded file and the incoming file again
                                   // on its own. Its return value is not used, and this method
                                   // then returns true.
                                   addNewData(bizId, path);//版本未升高时只追加新数据
                               }

                           }else {
                               // A file without a TableInfo row stops the update before anything
                               // is copied, renamed or deleted.
                               throw new IllegalArgumentException("未获取到表信息!");
                           }

                       }else {
                           throw new IllegalAccessException("初始化新的数据DB错误!");
                       }

                   }else {
                       throw new IllegalAccessException("初始化老的数据DB错误!");
                   }


               }else {
                   throw new IllegalAccessException("本地未获取到该任务!");
               }

            }else {
                throw new IllegalAccessException("本地下发记录中未获取到该任务!");
            }


        }

        return true;
    }

    @Override
    public boolean addNewData(String bizId, String path) throws Exception {
        Log.d("bzh", "addNewData start");
        if (TextUtils.isEmpty(Common.getConfigTaskDbPath())) {
            throw new IllegalAccessException("未初始化用户!");
        }else {
            Class<BaseDaoFactory> baseDaoFactory = BaseDaoFactory.class;
            Constructor<BaseDaoFactory> declaredConstructor = baseDaoFactory.getDeclaredConstructor();
            declaredConstructor.setAccessible(true);
            BaseDaoFactory upperDbFactory = declaredConstructor.newInstance();
            upperDbFactory.init(Common.getConfigTaskDbPath()+File.separator+"lowertask.db");
            LowerTaskNoteDao lowerTaskNoteDao = upperDbFactory.getBaseDao(LowerTaskNoteDao.class, LowerTaskNote.class);

            LowerTaskNote lowerTaskNote = new LowerTaskNote();
            lowerTaskNote.bizId = bizId;
            // The registry is closed right after the lookup, since this method only reads the
            // record and never writes it back.
            List<LowerTaskNote> lowerTaskNotes = lowerTaskNoteDao.query(lowerTaskNote);
            upperDbFactory.close();
            LowerTaskNote oldLowerTaskNote;
            if (CollectionUtil.isNotEmpty(lowerTaskNotes)){
                oldLowerTaskNote = lowerTaskNotes.get(0);
                File file = new File(oldLowerTaskNote.locapath);//老的数据库的file
                if (file.exists()){

                    Class<BaseDaoFactory> oldbaseDaoFactory = BaseDaoFactory.class;
                    Constructor<BaseDaoFactory> oldbaseDaoFactoryDeclaredConstructor = oldbaseDaoFactory.getDeclaredConstructor();
                    oldbaseDaoFactoryDeclaredConstructor.setAccessible(true);
                    BaseDaoFactory oldbaseDaoUpperDbFactory = oldbaseDaoFactoryDeclaredConstructor.newInstance();
                    if (oldbaseDaoUpperDbFactory.init(oldLowerTaskNote.locapath)){

                        Class<BaseDaoFactory> newbaseDaoFactory = BaseDaoFactory.class;
                        Constructor<BaseDaoFactory> newbaseDaoFactoryDeclaredConstructor = newbaseDaoFactory.getDeclaredConstructor();
                        newbaseDaoFactoryDeclaredConstructor.setAccessible(true);
                        BaseDaoFactory newbaseDaoUpperDbFactory = newbaseDaoFactoryDeclaredConstructor.newInstance();
                        if (newbaseDaoUpperDbFactory.init(path)){
                            TableInfoDao oldTableInfoDao = oldbaseDaoUpperDbFactory.getBaseDao(TableInfoDao.class, TableInfo.class);
                            TableInfoDao newTableInfoDao = newbaseDaoUpperDbFactory.getBaseDao(TableInfoDao.class, TableInfo.class);
                            List<TableInfo> oldTableInfos = oldTableInfoDao.queryAll();
                            List<TableInfo> newTableInfos = newTableInfoDao.queryAll();
                            if (CollectionUtil.isNotEmpty(oldTableInfos)&&CollectionUtil.isNotEmpty(newTableInfos)){
                                TableInfo oldInfo = oldTableInfos.get(0);
                                TableInfo newInfo = newTableInfos.get(0);
                                // Reads and writes both use the old file's table name and the old
                                // file's TaskFields columns, so rows are taken from the incoming
                                // file's table named oldInfo.f_tablename.
                                List<TaskFields> taskFieldsList = oldbaseDaoUpperDbFactory.getBaseDao(BaseDao.class, TaskFields.class).queryAll();

                                int insertTotal = 0;
                                int querySize;
                                //分页把新库数据追加到老库，每页1000条
                                do {
                                    Log.d("bzh", "insertTotal:"+insertTotal);
                                    List queryInfoList = new ArrayList<>();
                                   // Uses the same 1000-row paging as updateTask, but here from
                                   // the incoming file into the recorded one. The recorded file
                                   // keeps its path, and its registry version is not changed.
                                   newbaseDaoUpperDbFactory.query(queryInfoList, oldInfo.f_tablename, taskFieldsList, null, null, null, null, null, " 1000 offset " +
                                            insertTotal);
                                    querySize = queryInfoList.size();
                                    insertTotal+=querySize;
                                        oldbaseDaoUpperDbFactory.insert(queryInfoList, oldInfo.f_tablename);

                                } while (querySize == 1000);
                                    // Both databases are closed before the incoming file is deleted,
                                    // and only after every page has been appended.
                                    oldbaseDaoUpperDbFactory.close();
                                    newbaseDaoUpperDbFactory.close();
                                //删除新的数据文件
                                    File newFile = new File(path);
                                    // The incoming file is removed only after every page has been
                                    // appended. The recorded file stays at locapath.
                                    if (newFile.exists()){
                                        newFile.delete();
                                    }
                            }else {
                                throw new IllegalArgumentException("未获取到表信息!");
                            }

                        }else {
                            throw new IllegalAccessException("初始化新的数据DB错误!");
                        }


                    }else {
                        throw new IllegalAccessException("初始化老的数据DB错误!");
                    }


                }else {
                    throw new IllegalAccessException("本地未获取到该任务!");
                }
                Log.d("bzh", "addNewData finish");
            }else {
                throw new IllegalAccessException("本地下发记录中未获取到该任务!");
            }

        }

        return true;
    }

    /**
     * 处理删除任务
     * @param bizId 任务id
     * */
    @Override
    public boolean deleteTask(String bizId) throws Exception{


        if (TextUtils.isEmpty(Common.getConfigTaskDbPath())) {
            throw new IllegalAccessException("未初始化用户!");
        }else {
            Class<BaseDaoFactory> baseDaoFactory = BaseDaoFactory.class;
            Constructor<BaseDaoFactory> declaredConstructor = baseDaoFactory.getDeclaredConstructor();
            declaredConstructor.setAccessible(true);
            BaseDaoFactory upperDbFactory = declaredConstructor.newInstance();
            upperDbFactory.init(Common.getConfigTaskDbPath()+File.separator+"lowertask.db");
            LowerTaskNoteDao lowerTaskNoteDao = upperDbFactory.getBaseDao(LowerTaskNoteDao.class, LowerTaskNote.class);

            LowerTaskNote lowerTaskNote = new LowerTaskNote();
            lowerTaskNote.bizId = bizId;
            // The bizId-only note is both the query filter here and the delete condition below.
            List<LowerTaskNote> lowerTaskNotes = lowerTaskNoteDao.query(lowerTaskNote);
            LowerTaskNote oldLowerTaskNote;
            if (CollectionUtil.isNotEmpty(lowerTaskNotes)) {
                oldLowerTaskNote = lowerTaskNotes.get(0);
                // The cached TaskDataManager is dropped before the file is touched, whether or not
                // the file still exists.
                TaskDataManagerFactory.remove(bizId);
                File file = new File(oldLowerTaskNote.locapath);//老的数据库的file
                if (file.exists()){
                    file.delete();
                    lowerTaskNoteDao.delete(lowerTaskNote);
                    upperDbFactory.close();
                }else {
                    // When the file is already gone, the registry record is still deleted, so the
                    // bizId is unregistered even though the method then throws.
                    lowerTaskNoteDao.delete(lowerTaskNote);
                    upperDbFactory.close();
                    throw new IllegalAccessException("本地未获取到该任务!");
                }
            }else {
                throw new IllegalAccessException("本地下发记录中未获取到该任务!");
            }
        }

        return true;
    }

    /**
     * 处理更新子任务状态
     * @param bizId 业务id
     * @param stateEnum 状态枚举
     * @param tbIds 传入可能为 多个，也可能为单个
     * */
    @Override
    public boolean updateTbState(String bizId,String tbIds, int stateEnum) throws Exception{
        // A cached TaskDataManager is used when present. The registry is read only on a cache
        // miss, to find the file path the factory needs to build one.
        TaskDataManager taskDataManager = TaskDataManagerFactory.getTaskDataManager(bizId);
        if (taskDataManager==null){
            if (TextUtils.isEmpty(Common.getConfigTaskDbPath())) {
                throw new IllegalAccessException("未初始化用户!");
            }else {
                Class<BaseDaoFactory> baseDaoFactory = BaseDaoFactory.class;
                Constructor<BaseDaoFactory> declaredConstructor = baseDaoFactory.getDeclaredConstructor();
                declaredConstructor.setAccessible(true);
                BaseDaoFactory upperDbFactory = declaredConstructor.newInstance();
                upperDbFactory.init(Common.getConfigTaskDbPath()+File.separator+"lowertask.db");
                LowerTaskNoteDao lowerTaskNoteDao = upperDbFactory.getBaseDao(LowerTaskNoteDao.class, LowerTaskNote.class);

                LowerTaskNote lowerTaskNote = new LowerTaskNote();
                lowerTaskNote.bizId = bizId;
                List<LowerTaskNote> lowerTaskNotes = lowerTaskNoteDao.query(lowerTaskNote);
                upperDbFactory.close();
                LowerTaskNote oldLowerTaskNote;
                if (CollectionUtil.isNotEmpty(lowerTaskNotes)){
                    oldLowerTaskNote = lowerTaskNotes.get(0);

                    // The manager is built for the first record's locapath.
                    taskDataManager = TaskDataManagerFactory.getTaskDataManager(bizId,oldLowerTaskNote.locapath);
                }else {
                    throw new IllegalAccessException("本地下发记录中未获取到该任务!");
                }

            }
        }

        // For comma-separated ids, each piece is updated on its own, and true is returned only when
        // every piece was updated. Consecutive commas produce an empty id, and trailing commas are
        // dropped by split.
        if (tbIds.contains(",")){//tbIds是多个不连续的情况
            String[] ids = tbIds.split(",");
            boolean allUpdated = true;
            for (String id : ids) {
                // &= does not short-circuit, so every id is still attempted after one fails. For
                // "3,4" with 3 failing, 4 is still updated and false is returned.
                allUpdated &= taskDataManager.updataStatus(bizId, id, stateEnum);
            }
            return allUpdated;
        }

        // A value without a comma, including an empty string, goes through as a single id. A null
        // tbIds throws NullPointerException at the contains call above.
        return taskDataManager.updataStatus(bizId, tbIds, stateEnum);
    }

    @Override
    public boolean existTaskByBizid(String bizId) throws Exception {

        if (TextUtils.isEmpty(Common.getConfigTaskDbPath())) {
            throw new IllegalAccessException("未初始化用户!");
        }else {
            Class<BaseDaoFactory> baseDaoFactory = BaseDaoFactory.class;
            Constructor<BaseDaoFactory> declaredConstructor = baseDaoFactory.getDeclaredConstructor();
            declaredConstructor.setAccessible(true);
            BaseDaoFactory upperDbFactory = declaredConstructor.newInstance();
            upperDbFactory.init(Common.getConfigTaskDbPath() + File.separator + "lowertask.db");
            LowerTaskNoteDao lowerTaskNoteDao = upperDbFactory.getBaseDao(LowerTaskNoteDao.class, LowerTaskNote.class);

            LowerTaskNote lowerTaskNote = new LowerTaskNote();
            lowerTaskNote.bizId = bizId;
            List<LowerTaskNote> lowerTaskNotes = lowerTaskNoteDao.query(lowerTaskNote);
            upperDbFactory.close();
            // Only the registry record is checked, so a record whose file no longer exists still
            // counts as present.
            if (CollectionUtil.isNotEmpty(lowerTaskNotes)) {
                return true;
            }else{
                return false;
            }
        }
    }
}
