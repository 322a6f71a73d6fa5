package com.garralin.cloudlib.manager;

import com.garralin.cloudlib.bean.CloudNode;
import com.garralin.cloudlib.bean.CloudQueryItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Looks up the query items CloudManager.initCloud loaded.
 */
public class CloudUtil {

    /**
     * The items of the node with that tag, in the node's order.
     */
    public static List<CloudQueryItem> getCloudQueryItemsByTag(String tag, String nodeId) {
        List<CloudQueryItem> items = new ArrayList<>();
        for (CloudQueryItem item : nodeItems(nodeId)) {
            if (tag.equals(item.getTag())) items.add(item);
        }
        return items;
    }

    /**
     * The node's item of that tag and analysis type, or null.
     */
    public static CloudQueryItem getCloudQueryItemFromAnalyzeType(String tag, String analyzeType, String nodeId) {
        for (CloudQueryItem item : nodeItems(nodeId)) {
            if (tag.equals(item.getTag()) && analyzeType.equals(item.getAnalyzeType())) return item;
        }
        return null;
    }

    private static List<CloudQueryItem> nodeItems(String nodeId) {
        for (CloudNode node : CloudManager.getInstance().getNodeAndCloudItemsList()) {
            if (node.getId().equals(nodeId) && node.getItems() != null) return node.getItems();
        }
        return Collections.emptyList();
    }
}
