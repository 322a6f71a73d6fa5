/*
 * Maps an entity class to an SQLite table by reflection. init scans the class once, keeps its
 * column fields and creates the table, and every other method reads that field map, so init must
 * run first. Writes turn an entity's non-null fields into ContentValues. Filters turn an example
 * object's non-null fields into an and-joined equality clause. Reads build each row with the
 * entity's no-argument constructor and set only the columns that are present and not null.
 */
package com.garralin.configtasklib.basedb.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the rows of one entity class in the table named after the class. Each public
 * field of type String, Integer, Long or Double is a column of the same name; other fields are not
 * stored. A field left null is not written, and in an example object it does not filter.
 */
public class BaseDao<T> {
    protected SQLiteDatabase database;
    protected Class<T> entityClass;
    protected String tableName;
    /**
     * Field name to field, in the order init added them; filled only by init.
     */
    private final Map<String, Field> columns = new LinkedHashMap<>();

    /** Binds the dao to the database and creates the entity's table when it is missing. */
    public void init(SQLiteDatabase database, Class<T> entityClass) {
        this.database = database;
        this.entityClass = entityClass;
        this.tableName = getTableName(entityClass);
        StringBuilder sql = new StringBuilder("create table if not exists ").append(tableName).append("(");
        for (Field field : entityClass.getFields()) {
            String type = columnType(field.getType());
            // Only boxed types count, so int, long or double primitives are not columns, and
            // neither are static fields.
            if (type != null && !Modifier.isStatic(field.getModifiers())) {
                columns.put(field.getName(), field);
                sql.append(field.getName()).append(' ').append(type).append(',');
            }
        }
        // Turns the trailing comma into the closing bracket. For example, fields name (String) and
        // age (Integer) give "create table if not exists Person(name TEXT,age INTEGER)".
        sql.setCharAt(sql.length() - 1, ')');
        database.execSQL(sql.toString());
    }

    /**
     * Classes with the same simple name in different packages share one table.
     */
    public static String getTableName(Class<?> entityClass) {
        return entityClass.getSimpleName();
    }

    private static String columnType(Class<?> type) {
        if (type == String.class) return "TEXT";
        if (type == Integer.class || type == Long.class) return "INTEGER";
        if (type == Double.class) return "REAL";
        return null;
    }

    public long insert(T entity) {
        return database.insert(tableName, null, toValues(entity));
    }

    public boolean insertAll(List<T> entities) {
        // All inserts share one transaction. An exception skips setTransactionSuccessful, so every
        // row is rolled back and the exception propagates; a row that SQLite rejects only makes
        // insert return -1 and does not stop the loop.
        database.beginTransaction();
        try {
            for (T entity : entities) {
                insert(entity);
            }
            database.setTransactionSuccessful();
            return true;
        } finally {
            database.endTransaction();
        }
    }

    public List<T> queryAll() {
        return query(null, (String) null, null);
    }

    /** The rows whose columns equal every non-null field of the example. */
    public List<T> query(T where) {
        // An example with every field null gives a null clause, so every row is returned.
        List<String> args = new ArrayList<>();
        return query(null, whereClause(where, args), args.toArray(new String[0]));
    }

    /** The rows matching the selection; the first argument only names the row type. */
    public List<T> query(T type, String selection, String[] selectionArgs) {
        List<T> rows = new ArrayList<>();
        Cursor cursor = database.query(tableName, null, selection, selectionArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                // Needs an accessible no-argument constructor. A reflection failure is rethrown as
                // IllegalStateException after the cursor is closed.
                T row = entityClass.getDeclaredConstructor().newInstance();
                for (Field field : columns.values()) {
                    int index = cursor.getColumnIndex(field.getName());
                    // A column absent from the table, or NULL in this row, leaves the field as the
                    // constructor set it.
                    if (index < 0 || cursor.isNull(index)) continue;
                    Class<?> fieldType = field.getType();
                    if (fieldType == String.class) field.set(row, cursor.getString(index));
                    else if (fieldType == Integer.class) field.set(row, cursor.getInt(index));
                    else if (fieldType == Long.class) field.set(row, cursor.getLong(index));
                    else field.set(row, cursor.getDouble(index));
                }
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return rows;
    }

    /** Writes the non-null fields of entity into the rows matching the example. */
    public int update(T entity, T where) {
        List<String> args = new ArrayList<>();
        // A null clause from an all-null example updates every row. Fields left null in entity
        // keep their stored values.
        String clause = whereClause(where, args);
        return database.update(tableName, toValues(entity), clause, args.toArray(new String[0]));
    }

    public int delete(T where) {
        List<String> args = new ArrayList<>();
        // As with update, an all-null example deletes every row of the table.
        String clause = whereClause(where, args);
        return database.delete(tableName, clause, args.toArray(new String[0]));
    }

    public int delete(String selection, String[] selectionArgs) {
        return database.delete(tableName, selection, selectionArgs);
    }

    private ContentValues toValues(T entity) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Object> column : nonNullFields(entity).entrySet()) {
            Object value = column.getValue();
            if (value instanceof String) values.put(column.getKey(), (String) value);
            else if (value instanceof Integer) values.put(column.getKey(), (Integer) value);
            else if (value instanceof Long) values.put(column.getKey(), (Long) value);
            else values.put(column.getKey(), (Double) value);
        }
        return values;
    }

    private String whereClause(T where, List<String> args) {
        StringBuilder clause = new StringBuilder();
        for (Map.Entry<String, Object> column : nonNullFields(where).entrySet()) {
            clause.append(clause.length() == 0 ? "" : " and ").append(column.getKey()).append(" = ?");
            // For example, an example with name "a" and age 3 gives "name = ? and age = ?" with
            // the args "a" and "3".
            args.add(String.valueOf(column.getValue()));
        }
        return clause.length() == 0 ? null : clause.toString();
    }

    private Map<String, Object> nonNullFields(T entity) {
        Map<String, Object> values = new LinkedHashMap<>();
        try {
            for (Field field : columns.values()) {
                Object value = field.get(entity);
                if (value != null) values.put(field.getName(), value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }
}
