/*
 * init reads the entity's annotations into an ordered column map and creates the table; insert,
 * update, delete and the queries then turn beans into SQL through that map. setFields decides what
 * a bean says: insert and update write only its set fields, and update, delete and probe queries
 * build col = ? conditions from them, so a probe with nothing set matches every row. Query results
 * are read back by reflection into new beans whose missing or NULL columns keep the constructor's
 * values. init must run before any other call.
 */
package com.garralin.cloudlib.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garralin.cloudlib.db.annotation.Table;
import com.garralin.cloudlib.db.annotation.TableField;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reflection ORM for one entity class: the table comes from @Table, the columns from the fields
 * marked @TableField. A bean used as a probe or as update values counts only the fields it sets:
 * null Strings and numbers still at UNSET are left out.
 */
public class BaseDao<T> {

    /**
     * The value an entity's numeric fields start at, meaning "not set".
     */
    public static final int UNSET = -98762345;

    protected SQLiteDatabase database;
    private Class<T> entityClass;
    private String tableName;
    /**
     * Column name to field, in declared order; filled once by init.
     */
    private final Map<String, Field> columns = new LinkedHashMap<>();

    /**
     * Called by BaseDaoFactory: binds the DAO to the database and creates the table when missing.
     */
    public void init(SQLiteDatabase database, Class<T> entityClass) {
        this.database = database;
        this.entityClass = entityClass;
        // Throws NullPointerException when the entity class has no @Table.
        tableName = entityClass.getAnnotation(Table.class).value();
        StringBuilder sql = new StringBuilder("create table if not exists ").append(tableName).append(" (");
        for (Field field : entityClass.getDeclaredFields()) {
            TableField tableField = field.getAnnotation(TableField.class);
            if (tableField == null) continue;
            field.setAccessible(true);
            // Comma before every column but the first; the map's size serves as the counter.
            if (!columns.isEmpty()) sql.append(", ");
            columns.put(tableField.fieldName(), field);
            // int and long become INTEGER, double REAL, every other type TEXT.
            sql.append(tableField.fieldName()).append(' ').append(sqlType(field.getType()));
            if (tableField.isNotNull()) sql.append(" NOT NULL");
            if (tableField.isQue()) sql.append(" UNIQUE");
            // Example: defaultIntValue 0 adds DEFAULT 0; the UNSET default adds nothing.
            if (tableField.defaultIntValue() != UNSET) sql.append(" DEFAULT ").append(tableField.defaultIntValue());
        }
        // create table if not exists leaves an existing table's columns as they are, so a field
        // added to the entity later gains no column here.
        database.execSQL(sql.append(')').toString());
    }

    public long insert(T bean) {
        // Returns the new rowid, or -1 on failure; unset fields take the column defaults.
        return database.insert(tableName, null, values(bean));
    }

    /**
     * Writes entity's set fields on the rows matching where's set fields; a where with nothing set
     * updates every row.
     */
    public int update(T entity, T where) {
        List<String> args = new ArrayList<>();
        String whereClause = where(where, args);
        return database.update(tableName, values(entity), whereClause, args.toArray(new String[0]));
    }

    /**
     * A probe with nothing set deletes every row.
     */
    public int delete(T where) {
        List<String> args = new ArrayList<>();
        String whereClause = where(where, args);
        return database.delete(tableName, whereClause, args.toArray(new String[0]));
    }

    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    /**
     * Rows matching the probe; never null.
     */
    public List<T> query(T where) {
        // Offset 0 and limit -1: all matching rows.
        return query(where, null, null, 0, -1);
    }

    public List<T> query(T where, String groupBy, String orderBy, int offset, int limit) {
        List<String> args = new ArrayList<>();
        String whereClause = where(where, args);
        return query(whereClause, args.toArray(new String[0]), groupBy, orderBy, offset, limit);
    }

    /**
     * Rows matching a raw WHERE clause. A negative limit means no limit.
     */
    public List<T> query(String whereClause, String[] whereArgs, String groupBy, String orderBy, int offset, int limit) {
        StringBuilder sql = new StringBuilder("select * from ").append(tableName);
        if (whereClause != null && !whereClause.isEmpty()) sql.append(" where ").append(whereClause);
        if (groupBy != null) sql.append(" group by ").append(groupBy);
        if (orderBy != null) sql.append(" order by ").append(orderBy);
        // Limit and offset are bound after the WHERE arguments; SQLite reads a negative limit as
        // no limit.
        sql.append(" limit ? offset ?");
        List<String> args = new ArrayList<>();
        if (whereArgs != null) args.addAll(Arrays.asList(whereArgs));
        args.add(String.valueOf(limit));
        args.add(String.valueOf(offset));

        List<T> list = new ArrayList<>();
        // try-with-resources closes the cursor even when read throws.
        try (Cursor cursor = database.rawQuery(sql.toString(), args.toArray(new String[0]))) {
            while (cursor.moveToNext()) {
                list.add(read(cursor));
            }
        }
        return list;
    }

    private static String sqlType(Class<?> type) {
        if (type == int.class || type == long.class) return "INTEGER";
        if (type == double.class) return "REAL";
        return "TEXT";
    }

    /**
     * Maps a row back by column name; a column absent from the cursor leaves the new bean's value.
     */
    private T read(Cursor cursor) {
        try {
            T bean = entityClass.getDeclaredConstructor().newInstance();
            for (Map.Entry<String, Field> column : columns.entrySet()) {
                int index = cursor.getColumnIndex(column.getKey());
                // A NULL column leaves the field unset.
                if (index < 0 || cursor.isNull(index)) continue;
                Field field = column.getValue();
                Class<?> type = field.getType();
                // Only String, int, long and double fields are filled; fields of other types keep
                // their defaults.
                if (type == String.class) field.set(bean, cursor.getString(index));
                else if (type == int.class) field.setInt(bean, cursor.getInt(index));
                else if (type == long.class) field.setLong(bean, cursor.getLong(index));
                else if (type == double.class) field.setDouble(bean, cursor.getDouble(index));
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The fields the bean sets, column name to value.
     */
    private Map<String, Object> setFields(T bean) {
        Map<String, Object> set = new LinkedHashMap<>();
        // A null bean sets nothing, giving empty values and a null WHERE.
        if (bean == null) return set;
        try {
            for (Map.Entry<String, Field> column : columns.entrySet()) {
                Object value = column.getValue().get(bean);
                if (value == null) continue;
                // Example: a probe whose only set field is a String yields one condition, since
                // every number still at UNSET is skipped.
                if (value instanceof Number && ((Number) value).doubleValue() == UNSET) continue;
                set.put(column.getKey(), value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return set;
    }

    private ContentValues values(T bean) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Object> entry : setFields(bean).entrySet()) {
            Object value = entry.getValue();
            // The boxed type picks the ContentValues overload; any other value, such as a String,
            // is stored as its toString().
            if (value instanceof Integer) values.put(entry.getKey(), (Integer) value);
            else if (value instanceof Long) values.put(entry.getKey(), (Long) value);
            else if (value instanceof Double) values.put(entry.getKey(), (Double) value);
            else values.put(entry.getKey(), value.toString());
        }
        return values;
    }

    /**
     * "a = ? and b = ?" over the fields the probe sets, or null for all rows.
     */
    private String where(T probe, List<String> args) {
        StringBuilder where = new StringBuilder();
        for (Map.Entry<String, Object> entry : setFields(probe).entrySet()) {
            if (where.length() > 0) where.append(" and ");
            where.append(entry.getKey()).append(" = ?");
            // Every value is bound as a string; an INTEGER or REAL column still matches, since
            // SQLite converts the unaffined parameter to the column's numeric affinity.
            args.add(entry.getValue().toString());
        }
        return where.length() > 0 ? where.toString() : null;
    }
}
