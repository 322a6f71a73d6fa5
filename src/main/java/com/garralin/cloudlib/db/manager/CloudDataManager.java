/*
 * saveResult writes a fetched CloudResultBean into tables created on demand: picture tables with
 * fixed columns, and result tables that gain a TEXT column for each new field a row brings. The
 * readers select by cloudId and by date, where a null date selects rows saved without one, and
 * give empty lists or null when the database or table is missing. Every table and column name goes
 * through name(), which double-quotes it. All calls use whichever database LocalCloudManager has
 * open at the time.
 */
package com.garralin.cloudlib.db.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Base64;

import com.garralin.cloudlib.bean.jsonbean.CloudResultBean;
import com.garralin.cloudlib.db.ContentValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The pictures and tables of the results, kept in the cloud database: one table a picture table
 * name (cloudId, imageType, date, image, wkt) and one a result table name (cloudId, date and a
 * column a field).
 */
public class CloudDataManager {
    private static final CloudDataManager instance = new CloudDataManager();

    public static CloudDataManager getInstance() {
        return instance;
    }

    /**
     * Keeps a fetched result; it replaces what its cloudId had in the tables it names.
     */
    public void saveResult(CloudResultBean result) {
        // Needs an open database; unlike the readers, this does not check for null.
        SQLiteDatabase db = LocalCloudManager.getDatabase();
        // Tables whose rows for this cloudId were already deleted in this call, so a second image
        // or table entry with the same name adds to the first rather than replacing it.
        Set<String> cleared = new HashSet<>();
        // One transaction: an exception anywhere ends it without setTransactionSuccessful, so none
        // of the result is kept.
        db.beginTransaction();
        try {
            if (result.images != null) {
                for (CloudResultBean.Image image : result.images) {
                    String table = name(image.table);
                    db.execSQL("create table if not exists " + table + " (cloudId TEXT, imageType INTEGER, date TEXT, image BLOB, wkt TEXT)");
                    if (cleared.add(table)) db.delete(table, "cloudId = ?", new String[]{result.cloudId});
                    ContentValues values = new ContentValues();
                    values.put("cloudId", result.cloudId);
                    values.put("imageType", image.imageType);
                    values.put("date", image.date);
                    // Stored as decoded bytes; a null picture becomes an empty blob, and text that
                    // is not Base64 throws, rolling the whole result back.
                    values.put("image", image.image == null ? new byte[0] : Base64.decode(image.image, Base64.DEFAULT));
                    values.put("wkt", image.wkt);
                    db.insert(table, null, values);
                }
            }
            if (result.tables != null) {
                for (CloudResultBean.Table resultTable : result.tables) {
                    String table = name(resultTable.name);
                    db.execSQL("create table if not exists " + table + " (cloudId TEXT, date TEXT)");
                    if (cleared.add(table)) db.delete(table, "cloudId = ?", new String[]{result.cloudId});
                    // Existing columns, read once for each table entry and grown as columns are
                    // added below.
                    Set<String> columns = columns(db, table);
                    // An entry without rows has still cleared this cloudId's old rows.
                    if (resultTable.rows == null) continue;
                    for (Map<String, String> row : resultTable.rows) {
                        StringBuilder names = new StringBuilder("cloudId, date");
                        StringBuilder marks = new StringBuilder("?, ?");
                        List<Object> args = new ArrayList<>();
                        args.add(result.cloudId);
                        args.add(resultTable.date);
                        for (Map.Entry<String, String> cell : row.entrySet()) {
                            // Example: a row with fields A and B in a table that has only A adds
                            // column B, then inserts cloudId, date, A and B; later rows lacking B
                            // leave it NULL.
                            if (columns.add(cell.getKey())) {
                                db.execSQL("alter table " + table + " add column " + name(cell.getKey()) + " TEXT");
                            }
                            names.append(", ").append(name(cell.getKey()));
                            marks.append(", ?");
                            args.add(cell.getValue());
                        }
                        // Values are bound; only the quoted names go into the SQL text.
                        db.execSQL("insert into " + table + " (" + names + ") values (" + marks + ")", args.toArray());
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public byte[] getImage(String cloudId, String imageTable, String date, int imageType) {
        return (byte[]) imageColumn("image", cloudId, imageTable, date, imageType);
    }

    public String getImageWkt(String cloudId, String imageTable, String date, int imageType) {
        return (String) imageColumn("wkt", cloudId, imageTable, date, imageType);
    }

    /**
     * The rows of the result, one ContentValue a field in the fields' order; decimals shown with
     * two places.
     */
    public List<List<ContentValue>> getTableContentValueFormat(List<String> fields, String tableName, String cloudId) {
        // Date null: only rows saved with no date.
        return rows(fields, tableName, cloudId, null, true);
    }

    /**
     * The rows of a temporal result for one date, values as kept.
     */
    public List<List<ContentValue>> getItelligentTemporalTableContentValue(List<String> fields, String tableName, String cloudId, String date) {
        return rows(fields, tableName, cloudId, date, false);
    }

    /**
     * The dates a temporal result has in the table, oldest first.
     */
    public List<String> getDates(String tableName, String cloudId) {
        List<String> dates = new ArrayList<>();
        SQLiteDatabase db = LocalCloudManager.getDatabase();
        if (db == null) return dates;
        // Dates are ordered as stored text.
        String sql = "select distinct date from " + name(tableName) + " where cloudId = ? and date is not null order by date";
        try (Cursor cursor = db.rawQuery(sql, new String[]{cloudId})) {
            while (cursor.moveToNext()) {
                dates.add(cursor.getString(0));
            }
        } catch (SQLiteException e) {
            // No result has brought this table yet.
        }
        return dates;
    }

    private Object imageColumn(String column, String cloudId, String imageTable, String date, int imageType) {
        SQLiteDatabase db = LocalCloudManager.getDatabase();
        if (db == null) return null;
        List<String> args = new ArrayList<>();
        args.add(cloudId);
        args.add(String.valueOf(imageType));
        // Example: a null date gives where cloudId = ? and imageType = ? and date is null with two
        // arguments; a date gives date = ? and a third argument.
        String sql = "select " + column + " from " + name(imageTable) + " where cloudId = ? and imageType = ? and " + dateClause(date, args);
        try (Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]))) {
            // Only the first matching row is read; none gives null.
            if (!cursor.moveToFirst()) return null;
            // The image column is read as a blob, any other as text.
            return "image".equals(column) ? cursor.getBlob(0) : cursor.getString(0);
        } catch (SQLiteException e) {
            // No result has brought this table yet.
            return null;
        }
    }

    private List<List<ContentValue>> rows(List<String> fields, String tableName, String cloudId, String date, boolean format) {
        List<List<ContentValue>> rows = new ArrayList<>();
        SQLiteDatabase db = LocalCloudManager.getDatabase();
        if (db == null) return rows;
        Set<String> columns = columns(db, name(tableName));
        StringBuilder select = new StringBuilder();
        for (String field : fields) {
            if (select.length() > 0) select.append(", ");
            // A field no row has brought reads as empty.
            select.append(columns.contains(field) ? name(field) : "null");
        }
        List<String> args = new ArrayList<>();
        args.add(cloudId);
        // order by rowid keeps rows in the order saveResult inserted them.
        String sql = "select " + select + " from " + name(tableName) + " where cloudId = ? and " + dateClause(date, args) + " order by rowid";
        try (Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]))) {
            while (cursor.moveToNext()) {
                List<ContentValue> row = new ArrayList<>();
                for (int i = 0; i < fields.size(); i++) {
                    // Read by position in the fields' order; a NULL cell gives null.
                    String value = cursor.getString(i);
                    row.add(new ContentValue(fields.get(i), format ? format(value) : value));
                }
                rows.add(row);
            }
        } catch (SQLiteException e) {
            // No result has brought this table yet.
        }
        return rows;
    }

    private static String dateClause(String date, List<String> args) {
        // Equality never matches NULL in SQL, so undated rows need their own clause.
        if (date == null) return "date is null";
        args.add(date);
        return "date = ?";
    }

    private static Set<String> columns(SQLiteDatabase db, String table) {
        Set<String> columns = new HashSet<>();
        // Callers pass the name already quoted; the column names come back unquoted, so they
        // compare with raw field names.
        try (Cursor cursor = db.rawQuery("pragma table_info(" + table + ")", null)) {
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(cursor.getColumnIndex("name")));
            }
        }
        return columns;
    }

    /**
     * A table or column name from the server, quoted.
     */
    private static String name(String name) {
        // Example: a"b becomes "a""b"; the doubled quote stays inside the identifier.
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private static String format(String value) {
        // Only values with a point are touched: 3.14159 becomes 3.14, 12 stays 12, and text that
        // does not parse is returned as it is.
        if (value == null || !value.contains(".")) return value;
        try {
            return String.format(Locale.US, "%.2f", Double.parseDouble(value));
        } catch (NumberFormatException e) {
            return value;
        }
    }
}
