/*
 * Keeps one BaseDaoFactory for message.db in the signed-in user's task folder and writes received
 * messages and their read flag through it. getDao and both write methods go through
 * getSqLiteDatabase, so before sign-in, or when the database does not open, writes are skipped
 * without an error. The synchronized methods keep the factory check and swap to one thread at a
 * time.
 */
package com.garralin.configtasklib.config.message;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.garralin.configtasklib.basedb.BaseDaoFactory;
import com.garralin.configtasklib.basedb.dao.BaseDao;
import com.garralin.configtasklib.config.Common;

import java.io.File;
import java.lang.reflect.Constructor;

/** The signed-in user's messages, in message.db beside the task databases. */
public class GwMessageManager {
    private static GwMessageManager instance;
    private BaseDaoFactory daoFactory;

    public static synchronized GwMessageManager getInstance() {
        if (instance == null) {
            instance = new GwMessageManager();
        }
        return instance;
    }

    /** The message database of the user signed in, opened on first use; null before sign-in. */
    public synchronized SQLiteDatabase getSqLiteDatabase() {
        String folder = Common.getConfigTaskDbPath();
        if (TextUtils.isEmpty(folder)) {
            return null;
        }
        String path = folder + File.separator + "message.db";
        // Comparing the full path means a change of user, and so of folder, opens a new factory on
        // that user's message.db.
        if (daoFactory == null || !path.equals(daoFactory.getSqlitePath())) {
            try {
                // A reflection failure is rethrown as IllegalStateException rather than returned
                // as null.
                Constructor<BaseDaoFactory> constructor = BaseDaoFactory.class.getDeclaredConstructor();
                constructor.setAccessible(true);
                daoFactory = constructor.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            if (!daoFactory.init(path)) {
                return null;
            }
            daoFactory.getBaseDao(BaseDao.class, Message.class);
        }
        return daoFactory.getSqLiteDatabase();
    }

    synchronized <T> BaseDao<T> getDao(Class<T> entityClass) {
        // Returns null whenever getSqLiteDatabase does, that is before sign-in or when opening
        // fails.
        return getSqLiteDatabase() == null ? null : daoFactory.getBaseDao(BaseDao.class, entityClass);
    }

    public void addMessage(Message message) {
        BaseDao<Message> dao = getDao(Message.class);
        if (dao != null) {
            // A message arriving without a read flag is stored as unread (0). A flag already set
            // is kept.
            if (message.isRead == null) {
                message.isRead = 0;
            }
            dao.insert(message);
        }
    }

    public void setMessageIsRead(String messageId) {
        BaseDao<Message> dao = getDao(Message.class);
        if (dao != null) {
            // The update row carries only isRead = 1 and the example row only the id, so just that
            // message's flag changes.
            Message read = new Message();
            read.isRead = 1;
            Message where = new Message();
            where.id = messageId;
            dao.update(read, where);
        }
    }
}
