/*
 * Builds the explicit intents and service starts that connect the core module to the cloud query,
 * contacts, scanner and config task screens and services, all reached by package name plus class
 * name from NavigaCommon. Methods returning an Intent only build it, and the caller must start it,
 * while reLogin, sendSynCloud, previewShareCloud and acceptShareCloud start services themselves.
 * previewShareCloud and acceptShareCloud store a listener under the request id in the shared map,
 * and acceptShareCloudResult later looks that id up, fires the listener once and drops it. Chat
 * and scanner extras are objects built by reflection, so this module needs no compile-time link to
 * those classes.
 */
package com.garralin.core.navigation;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.garralin.core.R;
import com.garralin.core.bean.GeoPoint;
import com.garralin.core.bean.ShareCloud;
import com.garralin.core.databus.RxBus;
import com.garralin.core.listener.AcceptShareCloudListener;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Used through the single instance from getInstance, so every caller shares one listener map.
 */
public class ARouterManager {

    private static ARouterManager instance;
    /**
     * Hashtable, so a null requestId passed to put throws NullPointerException before any intent
     * is sent. A second registration with the same id replaces the first listener, and only the
     * later one is ever called.
     */
    private Map<String, AcceptShareCloudListener> requestIdCloudListenerMap = new Hashtable<String, AcceptShareCloudListener>();

    /**
     * Creates the instance on the first call. The second null check inside the class lock stops
     * two threads that both saw null from each creating an instance.
     */
    public static ARouterManager getInstance() {
        if (instance == null) {
            synchronized (ARouterManager.class) {
                if (instance == null) {
                    instance = new ARouterManager();
                }
            }
        }
        return instance;
    }

    //云查询
    public Intent startToCloudMain() {
        // Only sets the target component, with no extras, so the main screen opens with its own
        // defaults.
        Intent mIntent = new Intent();
        mIntent.setClassName(NavigaCommon.CLOUD_QUERY_PACKAGE
                , NavigaCommon.CLOUD_QUERY_MAIN);
        return mIntent;
    }

    /**
     * The declare, service and result service builders below follow the same pattern, changing
     * only the target class name.
     */
    public Intent startToCloudDeclare() {
        Intent mIntent = new Intent();
        mIntent.setClassName(NavigaCommon.CLOUD_QUERY_PACKAGE
                , NavigaCommon.CLOUD_QUERY_DECLARE);
        return mIntent;
    }

    public Intent startToCLoudService() {
        Intent mIntent = new Intent();
        mIntent.setClassName(NavigaCommon.CLOUD_QUERY_PACKAGE
                , NavigaCommon.CLOUD_SERVICE);
        return mIntent;
    }

    public Intent startToCloudResultService() {
        Intent mIntent = new Intent();
        mIntent.setClassName(NavigaCommon.CLOUD_QUERY_PACKAGE
                , NavigaCommon.CLOUD_RESULT_SERVICE);
        return mIntent;
    }

    /**
     * Starts two services in turn, first the config task one and then the cloud one. The second is
     * started even if the first target does not exist, because startService does not throw for a
     * missing explicit component.
     */
    public void reLogin(Context mContext) {
        Intent configIntent = new Intent();
        configIntent.setClassName(NavigaCommon.CONFIG_TASK_PACKAGE
                , NavigaCommon.CONFIG_TASK_RELOGIN_SERVICE);
        mContext.startService(configIntent);

        Intent cloudIntent = new Intent();
        cloudIntent.setClassName(NavigaCommon.CLOUD_QUERY_PACKAGE
                , NavigaCommon.CLOUD_RELOGIN_SERVICE);
        mContext.startService(cloudIntent);
    }

    //同步云参数数据
    public void sendSynCloud(Context mContext, String requestId) {
        // Unlike preview and accept, no listener is stored, so a later acceptShareCloudResult for
        // this id only fires a listener registered by another call with the same id.
        if (mContext == null) throw new RuntimeException("上下文环境不能为NULL");
        Intent mIntent = new Intent();
        mIntent.setClassName(NavigaCommon.CLOUD_QUERY_PACKAGE
                , NavigaCommon.CLOUD_SYN_SERVICE);
        mIntent.putExtra("requestId", requestId);
        mIntent.putExtra("tag", "syn");
        mContext.startService(mIntent);
    }

    //预览数据
    public void previewShareCloud(Context mContext, String requestId, String bhOrName
            , AcceptShareCloudListener listener) {
        // Both checks run before the map is touched, so a bad call leaves no listener behind.
        if (mContext == null) throw new RuntimeException("上下文环境不能为NULL");
        if (listener == null) throw new RuntimeException("AcceptShareCloudListener 回调不能为空");
        // The listener is stored before the service starts, so a fast reply through
        // acceptShareCloudResult still finds it.
        requestIdCloudListenerMap.put(requestId, listener);
        Intent mIntent = new Intent();
        mIntent.setClassName(NavigaCommon.CLOUD_QUERY_PACKAGE
                , NavigaCommon.CLOUD_SYN_SERVICE);
        mIntent.putExtra("requestId", requestId);
        // The "tag" extra is what tells the service which job to run. All three callers send it to
        // the same sync service, with the values "syn", "previewCloud" and "acceptCloud".
        mIntent.putExtra("tag", "previewCloud");
        mIntent.putExtra("bhOrName", bhOrName);
        mContext.startService(mIntent);

    }

    //同步云参数或任务图斑
    public void acceptShareCloud(Context mContext, String requestId, String bhOrName
            , AcceptShareCloudListener listener) {
        if (mContext == null) throw new RuntimeException("上下文环境不能为NULL");
        if (listener == null) throw new RuntimeException("AcceptShareCloudListener 回调不能为空");
        // Same flow as previewShareCloud, differing only in the tag value.
        requestIdCloudListenerMap.put(requestId, listener);
        Intent mIntent = new Intent();
        mIntent.setClassName(NavigaCommon.CLOUD_QUERY_PACKAGE
                , NavigaCommon.CLOUD_SYN_SERVICE);
        mIntent.putExtra("requestId", requestId);
        mIntent.putExtra("tag", "acceptCloud");
        mIntent.putExtra("bhOrName", bhOrName);
        mContext.startService(mIntent);
    }

    /**
     * Reply side of previewShareCloud and acceptShareCloud. A null or empty id, or one with no
     * stored listener, is ignored without error. Example: after acceptShareCloud with id "r1", a
     * call with ("r1", false, msg) calls onError(msg), and a second identical call does nothing.
     */
    public void acceptShareCloudResult(String requestId, boolean result, String errorMgs) {
        if (!TextUtils.isEmpty(requestId)) {
            AcceptShareCloudListener listener = requestIdCloudListenerMap.get(requestId);
            if (listener != null) {
                if (result) listener.onSuccess(requestId);
                else listener.onError(errorMgs);
                // Removing the entry after the callback makes each registration fire at most once
                // and keeps the map from growing.
                requestIdCloudListenerMap.remove(requestId);
            }
        }

    }

    /**
     * Posts the list on RxBus under the tag "getShareClouds". Subscribers must use that exact
     * string to receive it.
     */
    public void sendLocalCloudDatas(List<ShareCloud> datas) {
        RxBus.getInstance().sendDataActoin(datas, "getShareClouds");
    }

    //diaohuan_map
    public Intent startNavGaode(GeoPoint pos) {
        // Builds an implicit VIEW-style intent from an external map app's URI scheme with the
        // destination latitude and longitude. If no app handles the scheme, the failure happens
        // when the caller starts it, not here.
        Intent intent = new Intent();
        intent.setData(Uri.parse("androidamap://route?sourceApplication=softname"
                + "&dlat=" + pos.getLat() + "&dlon=" + pos.getLon()
                + "&dname=" + "目的地" + "&dev=0&m=0&t=2&showType=1"));

        return intent;
    }

    /**
     * Same idea as the previous builder, using a different map app's scheme with "lat,lon" order.
     */
    public Intent startNavBaidu(GeoPoint pos) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("baidumap://map/navi?location=" + pos.getLat() + "," + pos.getLon()));

        return intent;
    }
    //diaohuan_map

    //contacts
    public Intent startToChat(String id, String accid, String name, String post, String role) {
        // Each argument is copied into a private field of the contacts Personal class through
        // reflection, so the class and its field names must match exactly. Any of the four caught
        // exceptions prints a stack trace and returns the intent without the chat extras.
        Intent mIntent = new Intent();
        mIntent.setClassName(NavigaCommon.CONTACTS_PACKAGE
                , NavigaCommon.CONTACTS_CHAT);
        try {
            // newInstance needs a no-argument constructor that this code can reach, or it throws
            // InstantiationException or IllegalAccessException.
            Class personalClass = Class.forName(NavigaCommon.CONTACTS_BEAN_PERSONAL);
            Object personal = personalClass.newInstance();

            Field fId = personalClass.getDeclaredField("id");
            fId.setAccessible(true);
            fId.set(personal, id);

            Field fAccid = personalClass.getDeclaredField("accid");
            fAccid.setAccessible(true);
            fAccid.set(personal, accid);

            Field fName = personalClass.getDeclaredField("name");
            fName.setAccessible(true);
            fName.set(personal, name);

            Field fPost = personalClass.getDeclaredField("post");
            fPost.setAccessible(true);
            fPost.set(personal, post);

            Field fRole = personalClass.getDeclaredField("zhuanBanRole");
            fRole.setAccessible(true);
            fRole.set(personal, role);

            Bundle mBundle = new Bundle();
            mBundle.putInt("chatType", 1);
            // The cast succeeds only if Personal implements Serializable. Otherwise a
            // ClassCastException escapes, because it is not among the caught exceptions.
            mBundle.putSerializable("personal", (Serializable) personal);
            mIntent.putExtras(mBundle);
            mIntent.putExtra("from", false);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return mIntent;
    }

    /**
     * Fills a scanner config object by reflection in the same way as startToChat. On a reflection
     * failure the intent carries no "zxingConfig" extra.
     */
    public Intent startToScanQR() {
        Intent mIntent = new Intent();
        mIntent.setClassName(NavigaCommon.CONTACTS_PACKAGE
                , NavigaCommon.CONTACTS_CAPTURE);
        try {
            Class configClass = Class.forName(NavigaCommon.CONTACTS_CONFIG);
            Object config = configClass.newInstance();

            Field fPlayBeep = configClass.getDeclaredField("isPlayBeep");
            fPlayBeep.setAccessible(true);
            fPlayBeep.set(config, false);


            Field fBackColor = configClass.getDeclaredField("reactColor");
            fBackColor.setAccessible(true);
            // Stores the resource id R.color.blue, not a resolved ARGB value, so the receiving
            // side must resolve it in its own context. The same applies to the two colour fields
            // below.
            fBackColor.set(config, R.color.blue);

            Field fFrameColor = configClass.getDeclaredField("frameLineColor");
            fFrameColor.setAccessible(true);
            fFrameColor.set(config, R.color.blue);

            Field fScanColor = configClass.getDeclaredField("scanLineColor");
            fScanColor.setAccessible(true);
            fScanColor.set(config, R.color.blue);

            Field fIsFullScreen = configClass.getDeclaredField("isFullScreenScan");
            fIsFullScreen.setAccessible(true);
            fIsFullScreen.set(config, false);

            mIntent.putExtra("zxingConfig", (Serializable) config);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return mIntent;
    }

    /**
     * No extras are added, so the selection screen opens with no pre-selected people.
     */
    public Intent startContactsSelectPersonActivity() {
        Intent mIntent = new Intent();
        mIntent.setClassName(NavigaCommon.CONTACTS_PACKAGE
                , NavigaCommon.CONTACTS_SELECT_PERSON);
        return mIntent;
    }

    //contacts
    //configtask
    public Intent startConfigTaskTubanSelectList(String targetUserIds) {
        // targetUserIds is passed through as a single string, and this code applies no format to
        // it.
        Intent mIntent = new Intent();
        mIntent.setClassName(NavigaCommon.CONFIG_TASK_PACKAGE
                , NavigaCommon.CONFIG_TASK_TUBAN_SELECT_LIST);
        mIntent.putExtra("targetUserIds", targetUserIds);
        return mIntent;
    }

    /**
     * The tb and medias strings are forwarded as given, under the extra keys "tuban" and "medias".
     */
    public Intent startConfigTaskTubanPreview(String bizId, String tb
            , String medias) {
        Intent mIntent = new Intent();
        mIntent.setClassName(NavigaCommon.CONFIG_TASK_PACKAGE
                , NavigaCommon.CONFIG_TASK_TUBAN_PREVIEW);
        mIntent.putExtra("bizId", bizId);
        mIntent.putExtra("tuban", tb);
        mIntent.putExtra("medias", medias);
        return mIntent;
    }

    /**
     * Opens the same preview activity as startConfigTaskTubanPreview, but sends "tbId" in place of
     * "tuban" and "medias". The receiving activity has to tell the two calls apart by which extras
     * are present.
     */
    public Intent startConfigTaskTubanLocal(String bizId, String tbId) {
        Intent mIntent = new Intent();
        mIntent.setClassName(NavigaCommon.CONFIG_TASK_PACKAGE
                , NavigaCommon.CONFIG_TASK_TUBAN_PREVIEW);
        mIntent.putExtra("bizId", bizId);
        mIntent.putExtra("tbId", tbId);
        return mIntent;
    }

    public Intent startConfigTaskMain() {
        Intent mIntent = new Intent();
        mIntent.setClassName(NavigaCommon.CONFIG_TASK_PACKAGE
                , NavigaCommon.CONFIG_TASK_MAIN);
        return mIntent;
    }


}
