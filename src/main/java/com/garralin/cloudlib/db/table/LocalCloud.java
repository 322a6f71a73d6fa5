/*
 * Maps one row of the cloud table. Each annotated field names its column, and isNotNull marks the
 * required ones. LocalCloudDao uses instances both as rows and as query probes. The constants give
 * the isSuccess states and the cloudType values.
 */
package com.garralin.cloudlib.db.table;

import com.garralin.cloudlib.db.annotation.Table;
import com.garralin.cloudlib.db.annotation.TableField;
import com.garralin.cloudlib.db.dao.BaseDao;

@Table("cloud")
public class LocalCloud {
    @TableField(fieldName = "requestId", isNotNull = true)
    public String requestId;

    @TableField(fieldName = "bhOrName", isNotNull = true)
    public String bhOrName;

    @TableField(fieldName = "localName")
    public String localName;

    @TableField(fieldName = "cloudType")
    public String cloudType;

    @TableField(fieldName = "tag", isNotNull = true)
    public String tag;

    @TableField(fieldName = "noteId", isNotNull = true)
    public String noteId;

    /**
     * cloudId is the key LocalCloudDao.insert uses to choose between update and insert.
     */
    @TableField(fieldName = "cloudId", isQue = true, isNotNull = true)
    public String cloudId;

    /**
     * isSuccess, createTime, isFavorite and mj all start at BaseDao.UNSET. A probe built with new
     * LocalCloud() keeps that value in every field it does not set.
     */
    @TableField(fieldName = "isSuccess", isNotNull = true)
    public int isSuccess = BaseDao.UNSET;

    @TableField(fieldName = "createTime")
    public long createTime = BaseDao.UNSET;

    /**
     * The object starts at UNSET, while the annotation declares a column default of 0.
     */
    @TableField(defaultIntValue = 0, fieldName = "isFavorite")
    public int isFavorite = BaseDao.UNSET;

    @TableField(fieldName = "wkt")
    public String wkt;

    @TableField(fieldName = "mark")
    public String mark;

    @TableField(fieldName = "analyzeType_exchange")
    public String analyzeType_exchange;

    @TableField(fieldName = "mj")
    public double mj = BaseDao.UNSET;

    /**
     * url and isDeleted carry no TableField annotation, unlike the fields above.
     */
    public String url;
    public int isDeleted;

    /**
     * isSuccess states: LocalCloudDao counts SUCCESS and FAIL separately in the list totals, and
     * ANALYSIS rows count only toward the total.
     */
    public static final int SUCCESS = 1;
    public static final int ANALYSIS = 0;
    public static final int FAIL = 2;
    /**
     * cloudType values are strings; the list query in LocalCloudDao keeps only types 1 and 4.
     */
    public static final String CLOUD = "1";
    public static final String SNAPCLOUD = "2";
    public static final String TASKCLOUD = "3";
    public static final String SHARECLOUD = "4";
}
