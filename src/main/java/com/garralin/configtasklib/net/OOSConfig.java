package com.garralin.configtasklib.net;

import android.text.TextUtils;

/**
 * The object storage the server names (getOOSinfo's identify): type 1 Huawei OBS, 2 Aliyun OSS,
 * 3 AWS S3; the bucket, the endpoint and the credentials.
 */
public class OOSConfig {
    public static int type;
    public static String bucket;
    public static String endpoint;
    public static String accessKeyId;
    public static String accessKeySecret;
    public static String token;

    /** Whether there is what an upload needs: credentials, an endpoint and a bucket. */
    public static boolean isValid() {
        return !TextUtils.isEmpty(accessKeyId) && !TextUtils.isEmpty(accessKeySecret)
                && !TextUtils.isEmpty(endpoint) && !TextUtils.isEmpty(bucket);
    }
}
