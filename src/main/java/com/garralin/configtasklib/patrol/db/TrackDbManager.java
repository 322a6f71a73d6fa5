/*
 * Keeps track points (longitude, latitude, create time, batch number and an uploaded flag) in a
 * SQLite file in the user's directory, reached through one lazily built shared instance.
 * getInstance builds the instance, and its constructor opens or creates the file, adding the
 * f_batch column to an older table that lacks it. Callers read points by time window or by the
 * pending flag, and updateAllUploaded then marks every pending row as uploaded. The batch helpers
 * give the highest batch and the lowest pending batch. clearInstance closes the file and drops the
 * shared object, so the next getInstance opens it again.
 */
package com.garralin.configtasklib.patrol.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garralin.base.CommonArgs;
import com.garralin.base.PathConstant;
import com.garralin.configtasklib.patrol.bean.TrackPointEntity;
import com.garralin.configtasklib.util.DbUtil;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * 轨迹数据库管理类
 */
public class TrackDbManager {
    public static final String Table_Track = "track";
    public static final String DbName_Track = "track.db";

    /**
     * Null until initDb opens the file, and null again after clearInstance or a failed column
     * migration; getInstance treats null as a reason to build a fresh instance.
     */
    private SQLiteDatabase mDbTrack = null;

    private static TrackDbManager mInstance = null;

    /**
     * Creates the shared instance on first use, and later calls return that same object while its
     * database is open; one whose database did not open is made again.
     */
    public static TrackDbManager getInstance() {
        if (mInstance == null || mInstance.mDbTrack == null)
            mInstance = new TrackDbManager();

        return mInstance;
    }

    /**
     * The null assignment runs before getInstance stores the new object, so the caller still
     * receives it with mDbTrack null; its methods then return false or 0 through their catch
     * blocks, and the next getInstance retries.
     */
    private TrackDbManager() {
        if (!initDb()) {
            mInstance = null;
        }
    }

    /**
     * Closing before dropping the shared object releases the file handle; any caller still holding
     * this instance afterwards sees a null database.
     */
    public void clearInstance() {
        if (mDbTrack != null) {
            mDbTrack.close();
            mDbTrack = null;
        }

        if (mInstance != null)
            mInstance = null;
    }

    /**
     * Does nothing when a database is already open, and returns whether one is open afterwards;
     * any exception counts as failure.
     */
    private boolean initDb() {
        if (mDbTrack == null) {
            try {
                // 创建数据库
                String pathDbFile = PathConstant.getUserPath() + File.separator + DbName_Track;

                // Opening is refused while no user id is set, which leaves mDbTrack null.
                if (CommonArgs.USERID == null)
                    return false;

                File fileUser = new File(PathConstant.getUserPath());

                if (!fileUser.exists()) {
                    if (!fileUser.mkdirs())
                        return false;
                }

                File fileDb = new File(pathDbFile);
                if (!fileDb.exists()) {
                    mDbTrack = SQLiteDatabase.openOrCreateDatabase(pathDbFile, null);

                    if (mDbTrack == null)
                        return false;

                    // A newly created file gets the full table, f_batch included, at once.
                    mDbTrack.execSQL(trackCreateSql);
                } else {
                    int openFlags = SQLiteDatabase.OPEN_READWRITE;

                    mDbTrack = SQLiteDatabase.openDatabase(pathDbFile, null, openFlags);
                    // An existing file whose table lacks f_batch gets the column added here, so
                    // the batch reads and writes below work on it; if the ALTER fails, the
                    // database is closed and opening is reported as failed.
                    boolean isExist = DbUtil.checkColumnExists(mDbTrack, Table_Track, "f_batch", null);
                    if (!isExist) {
                        try {
                            final String sBatch =
                                    "ALTER TABLE %s ADD COLUMN f_batch INTEGER(4) ";
                            String sTrackSql = String.format(Locale.getDefault(), sBatch, Table_Track);
                            mDbTrack.execSQL(sTrackSql);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            mDbTrack.close();
                            mDbTrack = null;
                            return false;
                        }
                    }
                }
                fileDb = new File(pathDbFile);
                if (!fileDb.exists())
                    return false;

                if (mDbTrack != null) {
                    // Write-ahead logging lets reads run alongside a write instead of waiting for
                    // it.
                    mDbTrack.enableWriteAheadLogging();
                }
            } catch (Exception e) {
                return false;
            }
        }

        return mDbTrack != null;
    }

    /**
     * f_id is the primary key, so a second point with the same id is rejected. A new row's
     * f_isapply defaults to 0, which is the pending state that the upload queries select.
     */
    public static final String trackCreateSql = "create table if not exists " + Table_Track +
            "(f_id NVARCHAR2 PRIMARY KEY , " +
            "f_lon DOUBLE, " +
            "f_lat DOUBLE, " +
            "f_createtime INTEGER(4), " +
            "f_batch INTEGER(4), " +
            "f_isapply INTEGER(1) DEFAULT 0 " +
            ")";

    /**
     * Selects a half-open window, excluding startTime and including endTime, oldest first. For
     * example, start 1000 and end 2000 leave out a point at 1000 but keep one at 2000. A null list
     * returns false with strErr left empty.
     */
    public boolean getTrackPointList(List<TrackPointEntity> listInfo, long startTime, long endTime, StringBuffer strErr) {
        strErr.setLength(0);
        if (listInfo == null)
            return false;

        listInfo.clear();

        String sSql = "select * from %s where f_createtime > %s and f_createtime <= %s order by f_createtime ";

        String sql = String.format(sSql, Table_Track, startTime, endTime);
        Cursor cursor = null;
        try {
            cursor = mDbTrack.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                TrackPointEntity entity = new TrackPointEntity();
                entity.setId(cursor.getString(cursor.getColumnIndex("f_id")));
                entity.setLon(cursor.getDouble(cursor.getColumnIndex("f_lon")));
                entity.setLat(cursor.getDouble(cursor.getColumnIndex("f_lat")));
                entity.setCreatetime(cursor.getLong(cursor.getColumnIndex("f_createtime")));
                entity.setBatch(cursor.getLong(cursor.getColumnIndex("f_batch")));
                entity.setIsapply(cursor.getInt(cursor.getColumnIndex("f_isapply")) == 1);
                listInfo.add(entity);
            }
        } catch (Exception ex) {
            // Rows read before the failure stay in listInfo, so the false return, not the list,
            // tells whether the read finished.
            strErr.append("getTrackPointList error: ");
            strErr.append(ex.toString());
            return false;
        } finally {
            if (listInfo != null && cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return true;
    }

    /**
     * Returns every point still marked 0, oldest first, and clears listInfo before filling it.
     */
    public boolean getNotUploadTrackPointList(List<TrackPointEntity> listInfo, StringBuffer strErr) {
        strErr.setLength(0);
        if (listInfo == null)
            return false;

        listInfo.clear();

        String sSql = "select * from %s where f_isapply = 0 order by f_createtime ";

        String sql = String.format(sSql, Table_Track);
        Cursor cursor = null;
        try {
            cursor = mDbTrack.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                TrackPointEntity entity = new TrackPointEntity();
                entity.setId(cursor.getString(cursor.getColumnIndex("f_id")));
                entity.setLon(cursor.getDouble(cursor.getColumnIndex("f_lon")));
                entity.setLat(cursor.getDouble(cursor.getColumnIndex("f_lat")));
                entity.setCreatetime(cursor.getLong(cursor.getColumnIndex("f_createtime")));
                entity.setBatch(cursor.getLong(cursor.getColumnIndex("f_batch")));
                // The where clause only admits f_isapply = 0, so the flag is set directly rather
                // than read.
                entity.setIsapply(false);
                listInfo.add(entity);
            }
        } catch (Exception ex) {
            strErr.append("getNotUploadTrackPointList error: ");
            strErr.append(ex.toString());
            return false;
        } finally {
            if (listInfo != null && cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return true;
    }

    /**
     * A duplicate f_id breaks the primary key, so insertOrThrow throws and the method returns
     * false with the cause in strErr. A null info also returns false but leaves strErr empty.
     */
    public boolean insertTrackPoint(TrackPointEntity info, StringBuffer strErr) {
        strErr.setLength(0);
        if (info == null)
            return false;

        try {
            ContentValues values = new ContentValues();
            values.put("f_id", info.getId());
            values.put("f_lon", info.getLon());
            values.put("f_lat", info.getLat());
            values.put("f_createtime", info.getCreatetime());
            values.put("f_batch", info.getBatch());
            // Stored as 1 or 0 so that the == 1 test in getTrackPointList reads the same boolean
            // back.
            values.put("f_isapply", info.isIsapply() ? 1 : 0);

            // A row that is not stored throws, so the method returns false with the cause.
            mDbTrack.insertOrThrow(Table_Track, null, values);
        } catch (Exception ex) {
            strErr.append("insertTrackPoint error: ");
            strErr.append(ex.toString());
            return false;
        }
        return true;
    }

    /**
     * One statement flips every pending row to 1. It returns false on any exception, including
     * when no database is open.
     */
    public boolean updateAllUploaded(){
        try {
            String sSql = "update %s set f_isapply = 1 where f_isapply = 0";
            String sql = String.format(sSql, Table_Track);

            mDbTrack.execSQL(sql);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Returns the highest f_batch in the table, so batches 1, 2 and 3 give 3. An empty table and a
     * failed query both give 0, so the two cases look the same to the caller.
     */
    public long getLastBatch(){
        String sSql = "select f_batch from %s order by f_batch desc limit 1";
        String sql = String.format(sSql, Table_Track);
        Cursor cursor = null;
        try {
            cursor = mDbTrack.rawQuery(sql, null);
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Returns the lowest f_batch among pending rows: pending batches 4 and 5 give 4, and no
     * pending rows give 0. SQLite sorts NULL first in ascending order, so a pending row with no
     * batch comes first and reads as 0.
     */
    public long getFirstNotUploadBatch(){
        String sSql = "select f_batch from %s where f_isapply = 0 order by f_batch asc limit 1";
        String sql = String.format(sSql, Table_Track);
        Cursor cursor = null;
        try {
            cursor = mDbTrack.rawQuery(sql, null);
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return 0;
    }
}
