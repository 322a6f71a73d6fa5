/*
 * Sets up and holds the app's cloud query configuration. initContext must run first: it reads the
 * CLOUDKEY and APPSECRET meta-data into Common and initialises RetrofitManager, and initCloud
 * throws if no context is set. initCloud then loads the query nodes, each with its query items,
 * into nodeAndCloudItemsList. It uses either a single request against a user base URL set through
 * setBaseUrl, or a node list followed by one item request per node, and getNodeIdByTag searches
 * the result. Static fields carry the context and the mode across the singleton, and relese clears
 * pending requests, the list and the context.
 */
package com.garralin.cloudlib.manager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.garralin.base.PathConstant;
import com.garralin.cloudlib.bean.CloudNode;
import com.garralin.cloudlib.bean.CloudNodeResult;
import com.garralin.cloudlib.bean.CloudQueryItem;
import com.garralin.cloudlib.bean.Common;
import com.garralin.cloudlib.callback.OnResultCallback;
import com.garralin.cloudlib.db.manager.LocalCloudManager;
import com.garralin.cloudlib.manager.net.HttpResponse;
import com.garralin.cloudlib.util.NetworkUtils;
import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudManager {
    private static CloudManager instance;
    /**
     * Holds the subscriptions started by initCloud so that relese can cancel them.
     */
    private CompositeDisposable disposable;
    private static boolean isInit;
    /**
     * The result consumers fill it on the main thread, and getNodeAndCloudItemsList returns it as
     * is, so callers see later changes.
     */
    private List<CloudNode> nodeAndCloudItemsList;
    private Client client;
    /**
     * Static and public: initContext sets it, relese clears it, and initCloud checks it before any
     * request.
     */
    public static Context mContext;
    /**
     * Set once a non-empty base URL is given and not reset by relese, so initCloud keeps taking
     * the user-service path afterwards.
     */
    public static boolean isUserServie;

    private CloudManager() {
        disposable = new CompositeDisposable();
        nodeAndCloudItemsList = new ArrayList<>();
    }

    public static void initContext(Context context) {
        // Once a call has read both keys, later calls return at once, even when given another
        // context; relese resets the flag.
        if (isInit) return;
        mContext = context;

        try {
            // Both values come from the application's manifest meta-data; a key missing from
            // present meta-data puts null into Common rather than throwing.
            String cloudKey = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),
                    PackageManager.GET_META_DATA).metaData
                    .getString("CLOUDKEY");
            String appSecret = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),
                    PackageManager.GET_META_DATA).metaData
                    .getString("APPSECRET");
            Common.APPKEY = cloudKey;
            Common.APPSECRET = appSecret;
            isInit = true;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.e("gw -->", "未获取到APPKEY或者APPSECRET");
            // A failed package lookup leaves isInit false, so the next call tries again, and
            // RetrofitManager is still initialised below.
            isInit = false;
        }

        RetrofitManager.initContext(context);
    }

    /**
     * 设置用户自己的服务
     *
     * @param baseUrl
     */
    public static void setBaseUrl(String baseUrl) {
        // An empty URL is ignored and leaves the current mode unchanged.
        if (!TextUtils.isEmpty(baseUrl)) {
            isUserServie = true;
            RetrofitManager.getManager().setNewBaseUrl(baseUrl);
        }
    }

    /**
     * 初始化用户的云清单
     *
     * @param userId
     */
    public static void initUserDataCachePath(String userId) {
        // userId only gates the call and appears in the log; the database path itself comes from
        // Common.
        if (!TextUtils.isEmpty(userId)) {
            Log.i("haha", "initUserDataCachePath: "+userId+", "+ PathConstant.getUserPath()+", "+ Common.getCloudDbPath());
            LocalCloudManager.init(Common.getCloudDbPath(), 1);
        }
    }

    public static CloudManager getInstance() {
        // Lazy singleton: the second null check inside the lock stops a thread that waited on the
        // lock from creating a second instance.
        if (instance == null) {
            synchronized (CloudManager.class) {
                if (instance == null) {
                    instance = new CloudManager();
                }
            }
        }
        return instance;
    }

    /**
     * 获取云查询节点及其查询项
     *
     * @param appkey 渠道
     */
    public void initCloud(final String appkey, final OnResultCallback onResultCallback) {
        // A missing context or an empty appkey throws, while a lack of network is reported through
        // onFail without any request.
        if (mContext == null) {
            throw new IllegalArgumentException("未初始化上下文环境!");
        }
        if (TextUtils.isEmpty(appkey)) throw new IllegalArgumentException("APPKEY为空!");
        if (!NetworkUtils.isConnectInternet(mContext)) {
            onResultCallback.onFail("请连接网络!");
            return;
        }

        // The list is emptied before the request, so getNodeAndCloudItemsList returns an empty
        // list until the new results arrive.
        nodeAndCloudItemsList.clear();

        // With a user base URL, one request returns all nodes with their items; otherwise nodes
        // are listed by appkey and each node's items are fetched separately.
        if (isUserServie) {
            disposable.add(RetrofitManager.getManager()
                    .create(AppService.class)
                    .getCloudQueryItems()
                    .map(new Function<JsonObject, List<CloudNode>>() {
                        @Override
                        public List<CloudNode> apply(JsonObject response) throws Exception {
                            List<CloudNode> data = new ArrayList<>();
                            JSONObject jsonObject = new JSONObject(response.toString());
                            // status is compared to OK ignoring case; any other status throws with
                            // the server's message, which reaches onFail.
                            boolean success = "OK".equalsIgnoreCase(jsonObject.getString("status"));
                            if (success) {
                                String result = jsonObject.getString("data");
                                // data holds JSON whose nested objects arrive as quoted, escaped
                                // strings. The replacements strip the quotes around each object,
                                // unescape the inner quotes and drop escaped line breaks and tabs,
                                // so the text parses as one array. Example: ["{\"id\":1}"] becomes
                                // [{"id":1}].
                                String unquoted = result.replace("\"{", "{").replace("}\"", "}")
                                        .replace("\\\"", "\"")
                                        .replace("\\r", "")
                                        .replace("\\n", "")
                                        .replace("\\t", "");
                                JSONArray nodes = new JSONArray(unquoted);
                                if (nodes.length() > 0) {
                                    for (int i = 0; i < nodes.length(); i++) {
                                        // Each element is read as text and parsed by fastjson;
                                        // empty elements and elements that parse to null are
                                        // skipped.
                                        String node = nodes.getString(i);
                                        if (TextUtils.isEmpty(node)) continue;
                                        CloudNode cloudNode = com.alibaba.fastjson.JSONObject.parseObject(node, CloudNode.class);
                                        if (cloudNode == null) continue;
                                        data.add(cloudNode);
                                    }
                                }

                            } else {
                                throw new Exception(jsonObject.getString("message"));
                            }
                            return data;
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<List<CloudNode>>() {
                        @Override
                        public void accept(List<CloudNode> cloudNodes) throws Exception {
                            // Runs on the main thread, so onSuccess fires only after every node
                            // has been added.
                            nodeAndCloudItemsList.addAll(cloudNodes);
                            HttpResponse httpResponse = new HttpResponse();
                            httpResponse.setResult("成功!");
                            onResultCallback.onSuccess(httpResponse);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // Network errors, parse errors and a non-OK status all end here, and
                            // onSuccess is then not called.
                            onResultCallback.onFail(throwable.getLocalizedMessage());
                        }
                    }));

        } else {
            disposable.add(RetrofitManager.getManager()
                    .create(AppService.class)
                    .listByAppkey(appkey)
                    .flatMap(new Function<HttpResponse<List<CloudNodeResult>>, ObservableSource<CloudNodeResult>>() {
                        @Override
                        public ObservableSource<CloudNodeResult> apply(HttpResponse<List<CloudNodeResult>> listHttpResponse) throws Exception {
                            // Only code 200 emits the nodes one by one; any other code returns a
                            // null source, which RxJava turns into an error that reaches onFail.
                            if (listHttpResponse.getCode() == 200) {
                                return Observable.fromIterable(listHttpResponse.getResult());
                            }
                            return null;
                        }
                    })
                    .flatMap(new Function<CloudNodeResult, ObservableSource<CloudNode>>() {
                        @Override
                        public ObservableSource<CloudNode> apply(final CloudNodeResult node) throws Exception {

                            // Pairs each node with the response of its own item request, so the
                            // CloudNode built below gets the node's id, ip, name and region code
                            // together with its parsed items.
                            return Observable.zip(
                                    Observable.just(node),
                                    RetrofitManager.getManager()
                                            .create(AppService.class)
                                            .getCloudQueryItemByAppKeyJsonObject(appkey, node.getId()),
                                    new BiFunction<CloudNodeResult, JsonObject, CloudNode>() {
                                        @Override
                                        public CloudNode apply(CloudNodeResult cloudNodeResult, JsonObject response) throws Exception {
                                            JSONObject jsonObject = new JSONObject(response.toString());
                                            boolean success = jsonObject.getString("status").equalsIgnoreCase("OK");
                                            String data = null;
                                            // Same unescaping as the user-service branch; when
                                            // status is not OK, the node is still emitted with
                                            // null items.
                                            if (success) {
                                                String result = jsonObject.getString("data");
                                                data = result.replace("\"{", "{").replace("}\"", "}")
                                                        .replace("\\\"", "\"")
                                                        .replace("\\r", "")
                                                        .replace("\\n", "")
                                                        .replace("\\t", "");
                                            }
                                            List<CloudQueryItem> result = null;
                                            // An empty data string also leaves items null, and
                                            // getNodeIdByTag skips such nodes.
                                            if (!TextUtils.isEmpty(data)) result = JSON.parseArray(data, CloudQueryItem.class);
                                            CloudNode nodeAndCloudItems = new CloudNode();
                                            nodeAndCloudItems.setId(cloudNodeResult.getId());
                                            nodeAndCloudItems.setIp(cloudNodeResult.getIp());
                                            nodeAndCloudItems.setName(cloudNodeResult.getName());
                                            nodeAndCloudItems.setRegioncode(cloudNodeResult.getRegioncode());
                                            nodeAndCloudItems.setItems(result);
                                            return nodeAndCloudItems;
                                        }
                                    });
                        }
                    }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<CloudNode>() {
                        @Override
                        public void accept(CloudNode nodeAndCloudItems) throws Exception {
                            // Each node is appended as soon as its pair completes; if a later
                            // request fails, the nodes already added stay in the list.
                            nodeAndCloudItemsList.add(nodeAndCloudItems);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            onResultCallback.onFail(throwable.getLocalizedMessage());
                        }
                    }, new Action() {
                        @Override
                        public void run() throws Exception {
                            // onSuccess runs only on completion, after every node has arrived; an
                            // error ends the stream first and skips it.
                            HttpResponse httpResponse = new HttpResponse();
                            httpResponse.setResult("成功!");
                            onResultCallback.onSuccess(httpResponse);
                        }
                    }));
        }

    }

    public List<CloudNode> getNodeAndCloudItemsList() {
        return nodeAndCloudItemsList;
    }

    /**
     * The Client that sends queries and fetches their results.
     */
    public Client getClient() {
        // Created on first use and kept for the life of the instance; relese leaves it in place.
        if (client == null) client = new CloudClient();
        return client;
    }

    /**
     * 必须要执行，释放资源
     */
    public void relese() {
        // Both containers are cleared, not disposed, so requests started later on this instance
        // still run. This also stops work added through Client.
        if (!Client.compositeDisposable.isDisposed()) Client.compositeDisposable.clear();
        if (!disposable.isDisposed()) disposable.clear();
        nodeAndCloudItemsList.clear();
        // Without a context, initCloud throws until initContext runs again, and with isInit false
        // that call reads the keys anew; isUserServie and the client are kept.
        mContext = null;
        isInit = false;
    }

    public String getNodeIdByTag(String tag) {
        // Searches the nodes in list order and returns the node id of the first item whose tag
        // equals the given one. Returns null for an empty tag, for an empty list before initCloud
        // completes, or when nothing matches.
        if (TextUtils.isEmpty(tag)) return null;
        if (CollectionUtil.isEmpty(nodeAndCloudItemsList)) {
            return null;
        }
        for (CloudNode nodeAndCloudItems : nodeAndCloudItemsList) {
            if (CollectionUtil.isNotEmpty(nodeAndCloudItems.getItems())) {
                for (CloudQueryItem cloudQueryItem : nodeAndCloudItems.getItems()) {
                    if (cloudQueryItem.getTag().equals(tag)) {
                        return cloudQueryItem.getNodeId();
                    }
                }
            }
        }
        return null;
    }

}
