/*
 * Caches one DAO for each DAO class on the database LocalCloudManager has open, creating and
 * initialising each on its first request. A different database object empties the whole cache, so
 * no DAO outlives the database it was bound to. Calls are synchronized on the single instance.
 */
package com.garralin.cloudlib.db;

import android.database.sqlite.SQLiteDatabase;

import com.garralin.cloudlib.db.dao.BaseDao;
import com.garralin.cloudlib.db.manager.LocalCloudManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one DAO a class on the database LocalCloudManager opened.
 */
public class BaseDaoFactory {
    private static final BaseDaoFactory instance = new BaseDaoFactory();
    private final Map<Class<?>, BaseDao<?>> daos = new HashMap<>();
    private SQLiteDatabase daosDatabase;

    public static BaseDaoFactory getInstance() {
        return instance;
    }

    /**
     * Null while no database is open.
     */
    public synchronized <D extends BaseDao<E>, E> D getBaseDao(Class<D> daoClass, Class<E> entityClass) {
        SQLiteDatabase database = LocalCloudManager.getDatabase();
        if (database == null) return null;
        // Another user's database: the DAOs of the old one go.
        if (database != daosDatabase) {
            daos.clear();
            daosDatabase = database;
        }
        BaseDao<?> dao = daos.get(daoClass);
        if (dao == null) {
            try {
                // The DAO class needs a no-argument constructor; a failure here or in init prints
                // the trace, returns null and caches nothing.
                D newDao = daoClass.getDeclaredConstructor().newInstance();
                newDao.init(database, entityClass);
                dao = newDao;
                daos.put(daoClass, dao);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return daoClass.cast(dao);
    }
}
