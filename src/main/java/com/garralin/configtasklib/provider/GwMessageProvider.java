/*
 * Exposes the local message store through a content provider. Reads query the "Message" table of
 * the database held by GwMessageManager, inserts build a Message from the given values and pass it
 * to that manager, and updates mark one message as read. Each request first goes through the
 * static UriMatcher, so a URI of any other shape does nothing and returns null or 0.
 */
package com.garralin.configtasklib.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garralin.configtasklib.config.message.GwLogManager;
import com.garralin.configtasklib.config.message.GwMessageManager;
import com.garralin.configtasklib.config.message.Message;

/**
 * 功能描述：消息数据提供类
 */

public class GwMessageProvider extends ContentProvider {

    /**
     * Maps the four URI shapes under AUTHORITY to the codes below; any other URI gives NO_MATCH
     * and falls through every handler.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String AUTHORITY = "com.garralin.landprotect_guiyang.GwMessageProvider";
    private static final int QUERYALL = 0;
    private static final int QUERYONE = 1;
    private static final int UpdateOneMgs = 2;
    private static final int InsertOneMgs = 3;

    static {
        // "#" matches only a numeric segment, so "GwMessage/Update/5" gives UpdateOneMgs while
        // "GwMessage/Update/abc" matches nothing.
        sURIMatcher.addURI(AUTHORITY, "GwMessage", QUERYALL);
        sURIMatcher.addURI(AUTHORITY, "GwMessage/#", QUERYONE);
        sURIMatcher.addURI(AUTHORITY, "GwMessage/Update/#", UpdateOneMgs);
        sURIMatcher.addURI(AUTHORITY, "GwMessage/Insert/#", InsertOneMgs);
    }

    @Override
    public boolean onCreate() {
        // Returning false tells the framework the provider failed to start, so startup depends on
        // GwLogManager having been initialised first.
        return GwLogManager.getInstance().isInit();
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {

        // Both codes share one path; the numeric id in a QUERYONE URI is never read, so filtering
        // rests entirely on selection and selectionArgs.
        switch (sURIMatcher.match(uri)) {
            case QUERYONE:
            case QUERYALL:
                SQLiteDatabase mDb = GwMessageManager.getInstance().getSqLiteDatabase();
                if (mDb != null) {
                    Log.i("yk-->", "GwMessageProvider : " + mDb.getPath());
                    try {
                        // The returned cursor is live and must be closed by the caller; any SQLite
                        // error, such as an unknown column in projection, becomes null.
                        return mDb.query("Message", projection, selection, selectionArgs, null, null, sortOrder);
                    } catch (Exception e) {
                        return null;
                    }
                }
                return null;
        }
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {

        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // The trailing number of the insert URI is not read; the stored id comes from the "id"
        // value.
        if (sURIMatcher.match(uri) == InsertOneMgs) {
            // An empty ContentValues adds nothing; absent keys leave the matching Message field
            // null.
            if (values.size() > 0) {
                Message message = new Message();
                message.id = values.getAsString("id");
                message.taskBizId = values.getAsString("taskBizId");
                message.title = values.getAsString("title");
                message.content = values.getAsString("content");
                message.senddate = values.getAsString("senddate");
                GwMessageManager.getInstance().addMessage(message);
            }
        }
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        // The message id is taken from selectionArgs[0], not from the URI, values or selection;
        // with no args nothing is marked.
        if (sURIMatcher.match(uri) == UpdateOneMgs) {
            SQLiteDatabase mDb = GwMessageManager.getInstance().getSqLiteDatabase();
            if (mDb != null) {
                if (selectionArgs != null && selectionArgs.length > 0) {
                    String messageId = selectionArgs[0];
                    GwMessageManager.getInstance().setMessageIsRead(messageId);
                }
            }
        }
        // Returns 0 whether or not a message was marked read.
        return 0;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }
}
