package com.garralin.cloudlib.db.annotation;

import com.garralin.cloudlib.db.dao.BaseDao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field as a column. Fields without it are not stored.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TableField {
    String fieldName();

    boolean isNotNull() default false;

    /**
     * The column is unique: one row a value.
     */
    boolean isQue() default false;

    /**
     * The column's default; BaseDao.UNSET, the value of an unset field, means none.
     */
    int defaultIntValue() default BaseDao.UNSET;
}
