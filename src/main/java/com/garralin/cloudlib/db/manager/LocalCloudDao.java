/*
 * Reads and writes rows of the cloud table through BaseDao, each row a LocalCloud with a cloudId,
 * a requestId that groups it with other rows, an isSuccess state and list data such as bhOrName
 * and isFavorite. Most lookups build a fresh LocalCloud, set only the fields the lookup is about
 * and pass it to query, update or delete, leaving the other fields at their initial values. Rows
 * that share a requestId form one group: the list methods pick rows per group and then count each
 * group's rows by state to fill the ListCloudBean totals. Image and detail-table reads only check
 * their arguments and hand off to the CloudDataManager singleton.
 */
package com.garralin.cloudlib.db.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.garralin.cloudlib.SortType;
import com.garralin.cloudlib.bean.ListCloudBean;
import com.garralin.cloudlib.db.ContentValue;
import com.garralin.cloudlib.db.dao.BaseDao;
import com.garralin.cloudlib.db.table.LocalCloud;
import com.garralin.cloudlib.manager.CollectionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class LocalCloudDao extends BaseDao<LocalCloud> {

    private static final String tableName = "cloud";

    @Override
    public long insert(LocalCloud bean) {

        // Works as an upsert keyed on cloudId: a null bean gives -1; if the cloudId-only probe
        // finds rows, bean and the probe go to update; otherwise the base insert adds the bean.
        // The return value is whatever update or insert returns.
        if (bean == null) return -1;
        LocalCloud tempBean = new LocalCloud();
        tempBean.cloudId = bean.cloudId;
        List<LocalCloud> localClouds = query(tempBean);
        if (CollectionUtil.isNotEmpty(localClouds)) {
            return update(bean, tempBean);
        } else {
            return super.insert(bean);
        }
    }

    public boolean updateSuccess(String cloudId, int isSuccess) {
        // Sets isSuccess on every row with this cloudId through a parameterised where clause, and
        // gives false when no database is open. The result is true whenever update does not return
        // -1, so a cloudId with no rows, which makes update return 0, still gives true.
        if (database == null) return false;

        ContentValues contentValues = new ContentValues();
        contentValues.put("isSuccess", isSuccess);
        //参数1 ：要更新的表名
        //参数2 ：ContentValues对象
        //参数3 ：where条件
        //参数4 ：where中占位符需要替换的值
        return database.update(tableName, contentValues, "cloudId = ?", new String[]{cloudId}) != -1;
    }

    /**
     * 获取分析时存入本地的未分析成功的数据
     *
     * @return 未分析成功的数据
     */
    public List<LocalCloud> getUnsuccessAnalysisLocalCloud() {
        // Matches rows whose isSuccess is ANALYSIS (0); rows at FAIL (2) are fetched separately by
        // getFailedLocalCLoud.
        LocalCloud tempLocalCloud = new LocalCloud();
        tempLocalCloud.isSuccess = LocalCloud.ANALYSIS;
        return query(tempLocalCloud);
    }

    /**
     * 获取分析时存入本地的成功的数据
     *
     * @return 成功的数据
     */
    public List<LocalCloud> getSuccessAnalysisLocalCloud() {
        LocalCloud tempLocalCloud = new LocalCloud();
        tempLocalCloud.isSuccess = LocalCloud.SUCCESS;
        return query(tempLocalCloud);
    }

    public List<LocalCloud> getSuccessAnalysisLocalCloud(String requestId) {
        // A null or empty requestId widens the lookup to every SUCCESS row instead of returning
        // nothing.
        if (TextUtils.isEmpty(requestId)) return getSuccessAnalysisLocalCloud();
        LocalCloud tempLocalCloud = new LocalCloud();
        tempLocalCloud.isSuccess = LocalCloud.SUCCESS;
        tempLocalCloud.requestId = requestId;
        return query(tempLocalCloud);
    }

    /**
     * 是否该组数据全部都取数完成
     */
    public boolean checkAllSuccessByRequestId(String requestId) {
        // Counts the group's SUCCESS rows and all of the group's rows, then compares the two
        // sizes; an empty requestId gives false without any query. Example: 5 rows of which 4 are
        // SUCCESS gives 4 against 5, so false.
        if (TextUtils.isEmpty(requestId)) return false;

        LocalCloud tempLocalCloud = new LocalCloud();
        tempLocalCloud.isSuccess = LocalCloud.SUCCESS;
        tempLocalCloud.requestId = requestId;
        List<LocalCloud> localClouds = query(tempLocalCloud);

        LocalCloud allProbe = new LocalCloud();
        allProbe.requestId = requestId;
        List<LocalCloud> allClouds = query(allProbe);

        return localClouds.size() == allClouds.size();
    }


    /**
     * 根据云序号清单id获取requestId
     *
     * @return requestId
     */
    public String getRequestIdByCloudId(String cloudId) {
        // The first matching row supplies the requestId; an empty cloudId or no match gives null.
        if (TextUtils.isEmpty(cloudId)) return null;

        LocalCloud tempLocalCloud = new LocalCloud();
        tempLocalCloud.cloudId = cloudId;
        List<LocalCloud> localClouds = query(tempLocalCloud);
        if (CollectionUtil.isNotEmpty(localClouds)) {
            return localClouds.get(0).requestId;
        }
        return null;
    }

    /**
     * Matches rows whose isSuccess is FAIL (2).
     */
    public List<LocalCloud> getFailedLocalCLoud() {
        LocalCloud tempLocalCloud = new LocalCloud();
        tempLocalCloud.isSuccess = LocalCloud.FAIL;
        return query(tempLocalCloud);
    }

    public byte[] getImage(String cloudId, String table, String date, int imageType) {
        // Both cloudId and table must be non-empty; date and imageType go through to
        // CloudDataManager unchecked, and that class produces the bytes.
        if (TextUtils.isEmpty(cloudId) || TextUtils.isEmpty(table)) return null;
        return CloudDataManager.getInstance().getImage(cloudId, table, date, imageType);
    }

    /**
     * 更新收藏
     */
    public boolean updateFav(ListCloudBean bean) {

        // Sets isFavorite on all rows of the group in one statement, because the flag is stored
        // per row but shown per requestId. Returns false for a null bean or an empty requestId,
        // and also when execSQL throws.
        if (bean == null || TextUtils.isEmpty(bean.requestId)) return false;

        try {
            // Single quotes in requestId are doubled so the value stays inside the SQL string
            // literal, for example a'b becomes 'a''b'; the flag is written as 1 or 0.
            final String sql = String.format(Locale.getDefault(), "update %s set isFavorite = %d where requestId = '%s'", tableName, bean.isFavorite ? 1 : 0, bean.requestId.replace("'", "''"));
            execSQL(sql);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 根据requestId删除多条记录
     *
     * @param requestId
     */
    public boolean delete(String requestId) {

        if (TextUtils.isEmpty(requestId)) return false;

        LocalCloud localCloud = new LocalCloud();
        localCloud.requestId = requestId;

        // Deletes every row of the group through a requestId-only probe; the result is true unless
        // the base delete returns -1.
        return delete(localCloud) != -1;
    }

    public List<LocalCloud> getLocalCloudList(int offset, int limit, SortType orderType) {

        // A null order falls back to ascending createTime and a limit of 0 to 20 rows; offset is
        // passed through unchanged.
        if (orderType == null) {
            orderType = SortType.Asc;
        }

        if (limit == 0) {
            limit = 20;
        }

        return query(new LocalCloud(), "requestId", orderType == SortType.Asc ? "createTime ASC" : "createTime DESC",
                offset, limit);
    }

    /**
     * 获取云数据列表js对象
     *
     * @param offset
     * @param limit
     * @param orderType
     * @param searchWord
     */
    public List<ListCloudBean> getListCloudBeans(int offset, int limit, SortType orderType, String searchWord, boolean isFavOnly) {

        // Same defaults as getLocalCloudList: a null order means ascending and a limit of 0 means
        // 20.
        if (orderType == null) {
            orderType = SortType.Asc;
        }

        if (limit == 0) {
            limit = 20;
        }

        // The where clause always starts with the cloudType filter for values 1 and 4 (CLOUD and
        // SHARECLOUD in LocalCloud), so builder is never empty and each later filter is joined
        // with and.
        StringBuilder builder = new StringBuilder();
        builder.append("(")
                .append("cloudType = 1 or cloudType = 4")
                .append(")");

        if (!TextUtils.isEmpty(searchWord)) {
            if (builder.length() > 0) {
                builder.append(" and ");
            }
            // The search word is matched as a substring of bhOrName or localName, with quotes
            // doubled as in updateFav. Example: x'y gives bhOrName like '%x''y%'.
            String escapedWord = searchWord.replace("'", "''");
            builder.append("(")
                    .append("bhOrName like '%" + escapedWord + "%' or localName like '%" + escapedWord + "%'")
                    .append(")");
        }

        if (isFavOnly) {
            if (builder.length() > 0) {
                builder.append(" and ");
            }
            builder.append("isFavorite = 1");
        }

        // The built text is the selection and has no arguments; requestId, the createTime order,
        // offset and limit go to query as further parameters.
        List<LocalCloud> localClouds = query(builder.toString(), null, "requestId",  orderType == SortType.Asc ? "createTime ASC" : "createTime DESC",
                offset, limit);

        if (CollectionUtil.isNotEmpty(localClouds)) {
            List<ListCloudBean> listCloudBeans = new ArrayList<>();
            for (LocalCloud localCloud : localClouds) {
                ListCloudBean listCloudBean = new ListCloudBean();
                listCloudBean.requestId = localCloud.requestId;
                listCloudBean.bhOrName = localCloud.bhOrName;
                listCloudBean.address = localCloud.localName;
                listCloudBean.createTime = localCloud.createTime;
                listCloudBean.wkt = localCloud.wkt;
                listCloudBean.isFavorite = (localCloud.isFavorite == 1);

                // Each listed group gets a second query for all of its rows, so one page costs one
                // extra query per group.
                LocalCloud requestProbe = new LocalCloud();
                requestProbe.requestId = localCloud.requestId;
                List<LocalCloud> requestClouds = query(requestProbe);
                if (CollectionUtil.isNotEmpty(requestClouds)) {
                    for (LocalCloud cloud : requestClouds) {
                        // SUCCESS rows add to finishNum and FAIL rows to failNum; ANALYSIS rows
                        // add only to totalNum. Example: states 1, 2, 0 give finish 1, fail 1,
                        // total 3.
                        if (cloud.isSuccess == LocalCloud.SUCCESS) {
                            listCloudBean.finishNum++;
                        } else if (cloud.isSuccess == LocalCloud.FAIL) {
                            listCloudBean.failNum++;
                        }
                        listCloudBean.totalNum++;
                    }
                }
                listCloudBeans.add(listCloudBean);
            }
            return listCloudBeans;
        }

        // No matching rows gives null rather than an empty list.
        return null;
    }


    public ListCloudBean getListCloudBean(String requestId) {

        if (TextUtils.isEmpty(requestId)) return null;

        LocalCloud tempBean = new LocalCloud();
        tempBean.requestId = requestId;
        // Only the group's earliest row by createTime is read; unlike getListCloudBeans, the
        // counts and isFavorite stay at the ListCloudBean defaults.
        List<LocalCloud> list = query(tempBean, "requestId", "createTime ASC", 0, 1);

        if (CollectionUtil.isEmpty(list)) {
            return null;
        } else {
            ListCloudBean listCloudBean = new ListCloudBean();

            LocalCloud bean = list.get(0);
            listCloudBean.requestId = bean.requestId;
            listCloudBean.bhOrName = bean.bhOrName;
            listCloudBean.address = bean.localName;
            listCloudBean.createTime = bean.createTime;
            listCloudBean.wkt = bean.wkt;

            return listCloudBean;
        }
    }

    /**
     * 获取云数据详细列表
     *
     * @param fieldsList
     * @param tableName
     * @param cloudId
     */
    public List<List<ContentValue>> getTableContentValue(List<String> fieldsList, String tableName, String cloudId) {

        // Returns null for an empty field list, table name or cloudId; otherwise CloudDataManager
        // builds the result.
        if (CollectionUtil.isEmpty(fieldsList) || TextUtils.isEmpty(tableName) || TextUtils.isEmpty(cloudId)) return null;
        return CloudDataManager.getInstance().getTableContentValueFormat(fieldsList, tableName, cloudId);

    }


    public List<List<ContentValue>> getTableContentValue(List<String> fieldsList, String tableName, String cloudId, String date) {

        if (CollectionUtil.isEmpty(fieldsList) || TextUtils.isEmpty(tableName) || TextUtils.isEmpty(cloudId)) return null;
        // Same checks as the three-argument form, but date is forwarded unchecked and a different
        // CloudDataManager reader builds the result.
        return CloudDataManager.getInstance().getItelligentTemporalTableContentValue(fieldsList, tableName, cloudId, date);

    }

    public List<LocalCloud> getLocalCloudByRequestId(String requestId){

        // Unlike the other lookups, requestId is not checked for empty before the probe is built.
        LocalCloud localCloud = new LocalCloud();
        localCloud.requestId = requestId;

        return query(localCloud);
    }

    public String getNewBhOrName() {
        if (database == null) return null;

        // The names arrive in descending text order, but the loop below keeps a running maximum
        // and does not rely on that order.
        Cursor cursor = database.rawQuery("select DISTINCT bhOrName from cloud order by bhOrName desc", null);
        List<String> bhOrNames = new ArrayList<>();
        while (cursor.moveToNext()) {
            bhOrNames.add(cursor.getString(cursor.getColumnIndex("bhOrName")));
        }

        cursor.close();

        if (CollectionUtil.isEmpty(bhOrNames)) {
            // With no names at all, numbering starts at 1.
            return "NO.1";
        } else {
            String maxname = null;
            for (String bhOrName : bhOrNames) {
                // Names without the "NO." prefix are ignored. The maximum is picked by number, so
                // NO.10 is above NO.9.
                if (!bhOrName.startsWith("NO.")) continue;

                if (maxname == null) {
                    maxname = bhOrName;
                } else {
                    // The longer string wins, and strings of equal length compare as text, which
                    // matches numeric order when neither has leading zeros. Example: NO.9 against
                    // NO.10 keeps NO.10, and NO.12 against NO.10 keeps NO.12.
                    if (maxname.length() < bhOrName.length() || maxname.length() == bhOrName.length() && maxname.compareTo(bhOrName) < 0) {
                        maxname = bhOrName;
                    }
                }
            }

            // If every name lacks the prefix, maxname stays null and numbering starts at 1.
            if (TextUtils.isEmpty(maxname)) return "NO.1";
            // The digits after NO. are incremented, so NO.10 yields NO.11.
            String no = maxname.substring(3, maxname.length());
            try{
                int newNo = Integer.parseInt(no) + 1;
                return "NO." + newNo;
            }catch (Exception e){
                // A suffix that does not parse as an int, such as text or a value beyond the int
                // range, gives NO. followed by a random UUID instead of continuing the sequence.
                String newNo = UUID.randomUUID().toString();
                return "NO." + newNo;
            }

        }
    }
}
