/*
 * Builds an S3 client that takes its key pair and endpoint from the static fields of OOSConfig,
 * and wraps such a client in a TransferUtility tied to an Android Context. OOSConfig must already
 * hold the endpoint when getAwsClient runs, because that value is passed to the client once. The
 * keys are read from OOSConfig each time the SDK asks the provider for credentials.
 */
package com.garralin.configtasklib.net.obs;

import android.content.Context;
import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Region;
import com.garralin.configtasklib.net.OOSConfig;

public class AwsUtil {

    /**
     * 获取AwsClient对象
     *
     * @return
     */
    public static AmazonS3Client getAwsClient() {
        // The provider caches no keys, which is why refresh does nothing; a later change to
        // OOSConfig's key fields is seen whenever the SDK next asks for credentials.
        AmazonS3Client amazonS3Client = new AmazonS3Client(new AWSCredentialsProvider() {
            @Override
            public AWSCredentials getCredentials() {
                AWSCredentials awsCredentials = new AWSCredentials() {
                    @Override
                    public String getAWSAccessKeyId() {
                        Log.d("bzh", " getAwsClient  OOSConfig.accessKeyId" + OOSConfig.accessKeyId);
                        return OOSConfig.accessKeyId;
                    }

                    @Override
                    public String getAWSSecretKey() {
                        Log.d("bzh", " getAwsClient  OOSConfig.accessKeySecret");
                        return OOSConfig.accessKeySecret;
                    }
                };
                return awsCredentials;
            }

            @Override
            public void refresh() {
            }
        });
        // Both timeouts are in milliseconds: 300 * 1000 allows 300 seconds of socket inactivity,
        // while a connection must open within 5 seconds.
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        clientConfiguration.setProtocol(Protocol.HTTPS);
        //设置超时
        clientConfiguration.setSocketTimeout(300 * 1000);
        clientConfiguration.setConnectionTimeout(5 * 1000);
        amazonS3Client.setConfiguration(clientConfiguration);
        //设置区域
        amazonS3Client.setRegion(com.amazonaws.regions.Region.getRegion(Regions.fromName(Region.CN_Beijing.toString())));
        //设置终端节点
        Log.d("bzh"," getAwsClient  OOSConfig.endpoint" + OOSConfig.endpoint);
        // Set after the region so that this endpoint replaces the one that choosing a region puts
        // in place.
        amazonS3Client.setEndpoint(OOSConfig.endpoint);
        return amazonS3Client;
    }

    /**
     * The returned TransferUtility uses the given client, so it carries the endpoint, timeouts and
     * credentials set up in getAwsClient.
     */
    public static TransferUtility getTransferUtility(Context context, AmazonS3Client amazonS3Client) {
        return TransferUtility.builder().s3Client(amazonS3Client).context(context).build();
    }
}
