/*
 * Wraps one SQLite connection. It opens files, hands out daos bound to that connection, and
 * builds, reads, fills and clears tuban tables whose columns come from TaskFields. Rows travel as
 * TaskTuban objects, each holding one TaskFields per column with its value. putValue and
 * getTubanResult convert those values to and from column values. init must run before any other
 * call that uses the connection.
 */
package com.garralin.configtasklib.basedb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.garralin.configtasklib.basedb.dao.BaseDao;
import com.garralin.configtasklib.config.bean.TaskTuban;
import com.garralin.configtasklib.config.field.BaseField;
import com.garralin.configtasklib.config.fixtable.TaskFields;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * One SQLite connection and the daos on it. getInstance() is the shared one; code that must not
 * move the shared connection to another file builds its own instance through the declared
 * constructor.
 */
public class BaseDaoFactory {
    /**
     * Created on first use of getInstance; instances built with the constructor are separate and
     * have their own connection.
     */
    private static BaseDaoFactory instance;

    /**
     * Null until init succeeds, after close, and after an init that failed.
     */
    private SQLiteDatabase sqLiteDatabase;
    private String sqlitePath;

    public static synchronized BaseDaoFactory getInstance() {
        if (instance == null) {
            instance = new BaseDaoFactory();
        }
        return instance;
    }

    /**
     * Protected, so subclasses and this package can make a connection separate from the shared
     * one.
     */
    protected BaseDaoFactory() {
    }

    /** Opens the file, creating it and its folder when missing, in place of what was open. */
    public synchronized boolean init(String path) {
        // Closes the previous connection first, so daos made before this call are left holding a
        // closed database.
        close();
        try {
            File folder = new File(path).getParentFile();
            if (folder != null && !folder.exists()) {
                folder.mkdirs();
            }
            sqLiteDatabase = SQLiteDatabase.openOrCreateDatabase(path, null);
            // The path changes only on success; after a failed open it still names the previous
            // file while the connection is null.
            sqlitePath = path;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** A dao of the given class for the entity, its table created when missing; null on failure. */
    public <T, D extends BaseDao<T>> D getBaseDao(Class<D> daoClass, Class<T> entityClass) {
        // The dao class needs a no-argument constructor; setAccessible lets it be private. Any
        // failure, including dao.init, returns null.
        try {
            Constructor<D> constructor = daoClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            D dao = constructor.newInstance();
            // The dao is bound to whatever connection is open at this moment.
            dao.init(sqLiteDatabase, entityClass);
            return dao;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean checkTableExist(Class<? extends BaseDao> daoClass, Class<?> entityClass) {
        // Looks the table up in sqlite_master by the name BaseDao derives from the entity class,
        // and closes the cursor in all cases.
        Cursor cursor = sqLiteDatabase.rawQuery("select name from sqlite_master where type = 'table' and name = ?",
                new String[]{BaseDao.getTableName(entityClass)});
        try {
            return cursor.moveToNext();
        } finally {
            cursor.close();
        }
    }

    /** The tuban table: one column a field, typed by f_fieldtype, keyed by BaseField.fid. */
    public boolean createTable(String tableName, List<TaskFields> fields) {
        StringBuilder sql = new StringBuilder("create table if not exists ").append(tableName).append("(");
        for (TaskFields field : fields) {
            // Each field becomes "name type,". An empty type becomes TEXT, and the field whose
            // name matches BaseField.fid (ignoring case) becomes the primary key.
            sql.append(field.f_fieldname).append(' ').append(TextUtils.isEmpty(field.f_fieldtype) ? "TEXT" : field.f_fieldtype)
                    .append(BaseField.fid.equalsIgnoreCase(field.f_fieldname) ? " PRIMARY KEY," : ",");
        }
        // The last comma becomes the closing bracket, e.g. "t(a TEXT,b REAL," becomes "t(a TEXT,b
        // REAL)".
        sql.setCharAt(sql.length() - 1, ')');
        try {
            // "if not exists" leaves an existing table untouched, even if its columns differ from
            // these fields.
            sqLiteDatabase.execSQL(sql.toString());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fills out with the tubans of the table that match, reading the given fields. The clauses are
     * put into the statement as given, so limit may carry an offset ("1000 offset 2000").
     */
    public boolean query(List out, String tableName, List<TaskFields> fields, String selection, String[] selectionArgs,
                         String groupBy, String having, String orderBy, String limit) {
        StringBuilder sql = new StringBuilder("select ");
        for (TaskFields field : fields) {
            sql.append(field.f_fieldname).append(',');
        }
        // The last comma becomes a space, e.g. "select a,b," then "from t" gives "select a,b from
        // t".
        sql.setCharAt(sql.length() - 1, ' ');
        sql.append("from ").append(tableName);
        append(sql, " where ", selection);
        append(sql, " group by ", groupBy);
        append(sql, " having ", having);
        append(sql, " order by ", orderBy);
        append(sql, " limit ", limit);
        try {
            // Rows are added to what out already holds. On failure out is unchanged, since addAll
            // runs only after every row has been read.
            out.addAll(getTubanResult(sqLiteDatabase.rawQuery(sql.toString(), selectionArgs), fields));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A null or empty clause adds nothing, so callers pass null for the parts they do not need.
     */
    private static void append(StringBuilder sql, String keyword, String clause) {
        if (!TextUtils.isEmpty(clause)) {
            sql.append(keyword).append(clause);
        }
    }

    /** Reads every row of the cursor, then closes it, into tubans holding the given fields' values. */
    public List<TaskTuban> getTubanResult(Cursor cursor, List<TaskFields> fields) {
        // Each row becomes a new tuban. Fields whose column is absent from the cursor are skipped.
        // A NULL column adds the field with its value left unset; integers become Long, floats
        // Double, and any other type a String.
        List<TaskTuban> tubans = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                TaskTuban tuban = new TaskTuban();
                for (TaskFields field : fields) {
                    int index = cursor.getColumnIndex(field.f_fieldname);
                    if (index < 0) continue;
                    TaskFields value = new TaskFields();
                    value.f_fieldname = field.f_fieldname;
                    value.f_fieldalias = field.f_fieldalias;
                    value.f_fieldtype = field.f_fieldtype;
                    switch (cursor.getType(index)) {
                        case Cursor.FIELD_TYPE_NULL:
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            value.value = cursor.getLong(index);
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            value.value = cursor.getDouble(index);
                            break;
                        default:
                            value.value = cursor.getString(index);
                    }
                    tuban.tbFields.add(value);
                }
                tubans.add(tuban);
            }
        } finally {
            cursor.close();
        }
        return tubans;
    }

    /** Inserts the tubans into the table; false when any row is refused. */
    public boolean insert(List rows, String tableName) {
        // All rows go through one transaction, which is much faster than one commit per row.
        boolean allInserted = true;
        sqLiteDatabase.beginTransaction();
        try {
            for (Object row : rows) {
                ContentValues values = new ContentValues();
                for (TaskFields field : ((TaskTuban) row).tbFields) {
                    putValue(values, field.f_fieldname, field.value);
                }
                // A refused row only marks the result false; the loop goes on, and the rows that
                // were accepted are still committed.
                if (sqLiteDatabase.insert(tableName, null, values) == -1) {
                    allInserted = false;
                }
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            sqLiteDatabase.endTransaction();
        }
        return allInserted;
    }

    /**
     * Long and Integer are stored as integers, any other Number as a double (e.g. 3.5f as 3.5),
     * and anything else as its String.valueOf text (e.g. true as "true").
     */
    public static void putValue(ContentValues values, String column, Object value) {
        if (value == null) values.putNull(column);
        else if (value instanceof Long || value instanceof Integer) values.put(column, ((Number) value).longValue());
        else if (value instanceof Number) values.put(column, ((Number) value).doubleValue());
        else values.put(column, String.valueOf(value));
    }

    public boolean delete(String tableName, String whereClause, String[] whereArgs) {
        // The number of rows deleted is ignored, so a where clause that matches nothing still
        // returns true.
        try {
            sqLiteDatabase.delete(tableName, whereClause, whereArgs);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public SQLiteDatabase getSqLiteDatabase() {
        // May be null before init, after close, or after a failed init.
        return sqLiteDatabase;
    }

    public String getSqlitePath() {
        return sqlitePath;
    }

    /**
     * Safe to call again: it does nothing once the connection is already closed. The path is not
     * cleared.
     */
    public synchronized void close() {
        if (sqLiteDatabase != null) {
            sqLiteDatabase.close();
            sqLiteDatabase = null;
        }
    }
}
