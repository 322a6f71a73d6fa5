/*
 * Stand-in for the cloud query server, the backend's cloud part: the nodes an app key may query
 * (one national, one provincial) with their query items, and the queries sent to them. A new
 * query's results are computed from its shapes against plain made-up land layers: a grid of
 * 0.01 degree cells, each cell's class following from its position (and, for the temporal
 * service, the year). A shape outside a node's extent fails on that node.
 */
package com.garralin.stub;

import static com.garralin.stub.StubServer.json;
import static com.garralin.stub.StubServer.params;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.WKTReader;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class CloudPart {
    /** The app key the manifest's CLOUDKEY holds. */
    public static final String APPKEY = "lp-cloud-key";
    private static final double CELL = 0.01;
    private static final int PAGE_SIZE = 20;
    private static final Color[] COLORS = {new Color(0xE8C547), new Color(0x3C8D2F), new Color(0x9BCB6C),
            new Color(0xD0524A), new Color(0x4A90D0)};

    private final Gson gson = new Gson();
    private final GeometryFactory factory = new GeometryFactory();
    private final List<Node> nodes = new ArrayList<>();
    private final Map<String, List<Query>> requests = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> results = new ConcurrentHashMap<>();

    public CloudPart() {
        String[] landClasses = {"耕地", "林地", "草地", "建设用地", "水域"};
        Node national = node("node-national", "国家级节点", "100000", new Envelope(73, 136, 3, 54));
        item(national, "基础查询", "土地利用现状", 1, "第三次全国国土调查", "tb_tdlyxz", "地类名称", landClasses, null);
        item(national, "基础查询", "永久基本农田", 2, "永久基本农田划定成果", "tb_yjjbnt", "类型",
                new String[]{"永久基本农田", null, null}, null);
        item(national, "时序查询", "历年地类变化", 1, "年度变更调查", "tb_lndlbh", "地类名称", landClasses,
                new String[]{"2019", "2020", "2021"});
        Node province = node("node-province", "重庆市级节点", "500000", new Envelope(105.28, 110.2, 28.15, 32.21));
        item(province, "重庆基础", "生态保护红线", 1, "生态保护红线划定成果", "tb_stbhhx", "类型",
                new String[]{"生态保护红线", null, null, null}, null);
    }

    public void register(StubServer server) {
        String host = URI.create(server.baseUrl()).getHost();
        for (Node node : nodes) node.ip = host;
        server.handle("/cloudQuery/node/listByAppkey", this::listByAppkey);
        server.handle("/cloudQuery/app/getCloudQueryItemByAppKey", this::items);
        server.handle("/cloudQuery/queryMyCloudItem.json", this::myCloudItems);
        server.handle("/cloudQuery/app/addCloudQuery", this::addCloudQuery);
        server.handle("/cloudQuery/app/getCloudResult", this::getCloudResult);
        server.handle("/cloudQuery/app/getCloudByRequestId", this::getCloudByRequestId);
        server.handle("/cloudQuery/app/delCloudQuery", this::delCloudQuery);
    }

    private void listByAppkey(HttpExchange ex) throws IOException {
        if (!APPKEY.equals(params(ex).get("appkey"))) {
            json(ex, answer(403, "appkey无效", null));
            return;
        }
        List<Map<String, String>> list = new ArrayList<>();
        for (Node node : nodes) {
            Map<String, String> n = new LinkedHashMap<>();
            n.put("id", node.id);
            n.put("ip", node.ip);
            n.put("name", node.name);
            n.put("regioncode", node.regioncode);
            list.add(n);
        }
        json(ex, answer(200, "", list));
    }

    private void items(HttpExchange ex) throws IOException {
        Map<String, String> params = params(ex);
        Node node = APPKEY.equals(params.get("appkey")) ? find(params.get("nodeid")) : null;
        json(ex, node == null ? status(false, "", "节点不存在") : status(true, node.items, ""));
    }

    /**
     * A user's own service: the nodes with their items, only those of one analysis type when
     * analyzeType names one (0: every type). The app sends no appkey here; one that is sent must be
     * known. No item says which display set it belongs to, so displaySet selects nothing.
     */
    private void myCloudItems(HttpExchange ex) throws IOException {
        Map<String, String> params = params(ex);
        String appkey = params.get("appkey");
        if (appkey != null && !APPKEY.equals(appkey)) {
            json(ex, status(false, "", "appkey无效"));
            return;
        }
        String type = params.get("analyzeType");
        boolean all = type == null || type.isEmpty() || "0".equals(type);
        List<Node> mine = new ArrayList<>();
        for (Node node : nodes) {
            Node copy = new Node();
            copy.id = node.id;
            copy.ip = node.ip;
            copy.name = node.name;
            copy.regioncode = node.regioncode;
            for (Item item : node.items) {
                if (all || type.equals(item.analyzeType)) copy.items.add(item);
            }
            if (!copy.items.isEmpty()) mine.add(copy);
        }
        json(ex, status(true, mine, ""));
    }

    private void addCloudQuery(HttpExchange ex) throws IOException {
        Query query = gson.fromJson(new String(StubServer.body(ex), StandardCharsets.UTF_8), Query.class);
        if (!APPKEY.equals(query.appkey)) {
            json(ex, answer(403, "appkey无效", null));
            return;
        }
        Geometry shape = null;
        try {
            for (String wkt : query.wkts) {
                Geometry polygon = new WKTReader(factory).read(wkt);
                shape = shape == null ? polygon : shape.union(polygon);
            }
        } catch (Exception e) {
            shape = null;
        }
        if (shape == null || shape.getArea() == 0 || !shape.isValid()) {
            json(ex, answer(400, "图形无效", null));
            return;
        }
        String requestId = UUID.randomUUID().toString();
        List<Query> services = new ArrayList<>();
        for (Node node : nodes) {
            Map<String, List<Item>> byTag = new LinkedHashMap<>();
            for (Item item : node.items) byTag.computeIfAbsent(item.tag, t -> new ArrayList<>()).add(item);
            for (Map.Entry<String, List<Item>> service : byTag.entrySet()) {
                Query cloud = new Query();
                cloud.wkts = query.wkts;
                cloud.x = query.x;
                cloud.y = query.y;
                cloud.requestId = requestId;
                cloud.cloudId = UUID.randomUUID().toString();
                cloud.nodeId = node.id;
                cloud.tag = service.getKey();
                List<String> types = new ArrayList<>();
                for (Item item : service.getValue()) types.add(item.analyzeType);
                cloud.analyzeType = String.join("、", types);
                results.put(cloud.cloudId, result(node, service.getValue(), shape, cloud.cloudId));
                services.add(cloud);
            }
        }
        requests.put(requestId, services);
        json(ex, answer(200, "", services));
    }

    private void getCloudResult(HttpExchange ex) throws IOException {
        Map<String, Object> result = results.get(String.valueOf(params(ex).get("cloudId")));
        json(ex, result == null ? answer(404, "云查询不存在", null) : answer(200, "", result));
    }

    /** A request's services, PAGE_SIZE a page; pages count from 1. */
    private void getCloudByRequestId(HttpExchange ex) throws IOException {
        Map<String, String> params = params(ex);
        List<Query> services = requests.get(String.valueOf(params.get("requestId")));
        if (services == null) {
            json(ex, answer(404, "云查询不存在", null));
            return;
        }
        String pageId = params.get("pageId");
        int from = (pageId == null || pageId.isEmpty() ? 0 : Integer.parseInt(pageId) - 1) * PAGE_SIZE;
        json(ex, answer(200, "", services.subList(Math.min(from, services.size()), Math.min(from + PAGE_SIZE, services.size()))));
    }

    private void delCloudQuery(HttpExchange ex) throws IOException {
        List<Query> services = requests.remove(String.valueOf(params(ex).get("requestId")));
        if (services == null) {
            json(ex, answer(404, "云查询不存在", null));
            return;
        }
        for (Query service : services) results.remove(service.cloudId);
        json(ex, answer(200, "", "删除成功"));
    }

    /** One service's result: the shape's area, and per item the cells it meets and two pictures. */
    private Map<String, Object> result(Node node, List<Item> items, Geometry shape, String cloudId) throws IOException {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("cloudId", cloudId);
        if (!node.extent.contains(shape.getEnvelopeInternal())) {
            result.put("isSuccess", 2);
            return result;
        }
        result.put("isSuccess", 1);
        result.put("mj", area(shape));
        List<Map<String, Object>> images = new ArrayList<>();
        List<Map<String, Object>> tables = new ArrayList<>();
        Envelope env = shape.getEnvelopeInternal();
        String footprint = factory.toGeometry(env).toText();
        for (Item item : items) {
            List<String> dates = item.dates == null ? Arrays.asList((String) null) : Arrays.asList(item.dates);
            for (int d = 0; d < dates.size(); d++) {
                Map<String, Double> areas = new LinkedHashMap<>();
                List<Geometry> pieces = new ArrayList<>();
                List<Integer> kinds = new ArrayList<>();
                for (long i = (long) Math.floor(env.getMinX() / CELL); i * CELL < env.getMaxX(); i++) {
                    for (long j = (long) Math.floor(env.getMinY() / CELL); j * CELL < env.getMaxY(); j++) {
                        int kind = (int) Math.floorMod(i * 7 + j * 3 + d, (long) item.classes.length);
                        if (item.classes[kind] == null) continue;
                        Geometry piece = factory.toGeometry(new Envelope(i * CELL, (i + 1) * CELL, j * CELL, (j + 1) * CELL)).intersection(shape);
                        if (piece.getArea() == 0) continue;
                        areas.merge(item.classes[kind], area(piece), Double::sum);
                        pieces.add(piece);
                        kinds.add(kind);
                    }
                }
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map.Entry<String, Double> entry : areas.entrySet()) {
                    Map<String, String> row = new LinkedHashMap<>();
                    row.put(item.tableContent.fields.get(0), entry.getKey());
                    row.put(item.tableContent.fields.get(1), String.valueOf(entry.getValue()));
                    rows.add(row);
                }
                Map<String, Object> table = new LinkedHashMap<>();
                table.put("name", item.tableContent.name);
                table.put("date", dates.get(d));
                table.put("rows", rows);
                tables.add(table);
                for (int type = 0; type < 2; type++) {
                    Map<String, Object> image = new LinkedHashMap<>();
                    image.put("table", item.tableContent.imageTable.name);
                    image.put("date", dates.get(d));
                    image.put("imageType", type);
                    // 0: the shape alone; 1: the cells it meets, none when it meets none.
                    image.put("image", type == 1 && pieces.isEmpty() ? "" : png(shape, env, type == 1 ? pieces : null, kinds));
                    image.put("wkt", footprint);
                    images.add(image);
                }
            }
        }
        result.put("images", images);
        result.put("tables", tables);
        return result;
    }

    /** Square metres of a lon/lat shape. */
    private static double area(Geometry g) {
        return g.getArea() * 111320 * 110574 * Math.cos(Math.toRadians(g.getCentroid().getY()));
    }

    private static String png(Geometry shape, Envelope env, List<Geometry> pieces, List<Integer> kinds) throws IOException {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 256, 256);
        if (pieces != null) {
            for (int i = 0; i < pieces.size(); i++) {
                g.setColor(COLORS[kinds.get(i) % COLORS.length]);
                g.fill(path(pieces.get(i), env));
            }
        }
        g.setColor(Color.RED);
        g.draw(path(shape, env));
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static Path2D path(Geometry geometry, Envelope env) {
        Path2D path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
        for (int n = 0; n < geometry.getNumGeometries(); n++) {
            if (!(geometry.getGeometryN(n) instanceof Polygon)) continue;
            Polygon polygon = (Polygon) geometry.getGeometryN(n);
            for (int r = -1; r < polygon.getNumInteriorRing(); r++) {
                com.vividsolutions.jts.geom.Coordinate[] ring = (r < 0 ? polygon.getExteriorRing() : polygon.getInteriorRingN(r)).getCoordinates();
                for (int k = 0; k < ring.length; k++) {
                    double x = (ring[k].x - env.getMinX()) / env.getWidth() * 255;
                    double y = 255 - (ring[k].y - env.getMinY()) / env.getHeight() * 255;
                    if (k == 0) path.moveTo(x, y);
                    else path.lineTo(x, y);
                }
                path.closePath();
            }
        }
        return path;
    }

    private Node node(String id, String name, String regioncode, Envelope extent) {
        Node node = new Node();
        node.id = id;
        node.name = name;
        node.regioncode = regioncode;
        node.extent = extent;
        nodes.add(node);
        return node;
    }

    private void item(Node node, String tag, String analyzeType, int sort, String datasource, String table,
                      String classField, String[] classes, String[] dates) {
        Item item = new Item();
        item.tag = tag;
        item.nodeId = node.id;
        item.analyzeType = analyzeType;
        item.sort = sort;
        item.displayname = analyzeType;
        item.datasource = datasource;
        item.tableContent = new TableContent();
        item.tableContent.name = table;
        item.tableContent.fields = Arrays.asList(classField, "面积");
        item.tableContent.imageTable = new ImageTable();
        item.tableContent.imageTable.name = table.replace("tb_", "img_");
        item.classes = classes;
        item.dates = dates;
        node.items.add(item);
    }

    private Node find(String id) {
        for (Node node : nodes) {
            if (node.id.equals(id)) return node;
        }
        return null;
    }

    private static Map<String, Object> answer(int code, String message, Object result) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", code);
        answer.put("message", message);
        answer.put("result", result);
        return answer;
    }

    private static Map<String, Object> status(boolean ok, Object data, String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", ok ? "OK" : "ERROR");
        answer.put("data", data);
        answer.put("message", message);
        return answer;
    }

    static class Node {
        String id;
        String ip;
        String name;
        String regioncode;
        List<Item> items = new ArrayList<>();
        transient Envelope extent;
    }

    static class Item {
        String tag;
        String nodeId;
        String analyzeType;
        int sort;
        String displayname;
        String datasource;
        TableContent tableContent;
        transient String[] classes;
        transient String[] dates;
    }

    static class TableContent {
        String name;
        List<String> fields;
        ImageTable imageTable;
    }

    static class ImageTable {
        String name;
    }

    /** A query as the app sends it, and one service of it as it goes back (CloudQueryBean). */
    static class Query {
        String appkey;
        List<String> wkts;
        double x;
        double y;
        String requestId;
        String cloudId;
        String nodeId;
        String tag;
        String analyzeType;
    }
}
