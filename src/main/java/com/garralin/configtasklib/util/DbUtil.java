/*
 * Checks sqlite_master for a row with the given table name whose CREATE text contains the column
 * name. Any error is appended to the optional buffer and gives false.
 */
package com.garralin.configtasklib.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DbUtil {
    /** Whether the table's definition in sqlite_master names the column; errors go to strErr when given. */
    public static boolean checkColumnExists(SQLiteDatabase db, String tableName, String columnName, StringBuffer strErr) {
        Cursor cursor = null;
        try {
            // Putting % on both sides makes the column name match anywhere in the stored SQL; the
            // cursor is closed in finally on every path.
            cursor = db.rawQuery("select * from sqlite_master where name = ? and sql like ?",
                    new String[]{tableName, "%" + columnName + "%"});
            return cursor.moveToFirst();
        } catch (Exception e) {
            if (strErr != null) {
                strErr.append(e.toString());
            }
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
