/*
 * Stand-in for the flowscan backend, which cannot be had here: a small HTTP server on 127.0.0.1
 * that keeps the accounts, roles, orders and express companies of a seed file (stubs/seed.json)
 * and really changes them. It also serves the update check and package of the update SDK stand-in.
 * Start: mvn -q compile exec:java -Dexec.mainClass=backend.BackendServer [-Dbackend.port=18080]
 * [-Dbackend.seed=stubs/seed.json]
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BackendServer {

    /** One order as the server keeps it. */
    public static class Order {
        public String orderId;
        public String orderNumber;
        public int status;
        public boolean awaitConfirm;
        public String expId;
        public String oesNumber;
        public Integer isReceive;
        public String adjustedBy;
        public boolean decoctUpdated;
        public final List<String> pictures = new ArrayList<>();
        public final List<String> checkPictures = new ArrayList<>();
    }

    private final JsonObject seed;
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, Integer> scansToday = new HashMap<>();
    private final Path uploadDir;
    private final byte[] updatePackage;
    private final String updateEtag;
    private HttpServer server;

    public BackendServer(Path seedFile) throws IOException {
        seed = new Gson().fromJson(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8), JsonObject.class);
        for (JsonElement e : seed.getAsJsonArray("orders")) {
            Order order = new Gson().fromJson(e, Order.class);
            orders.put(order.orderId, order);
        }
        uploadDir = Files.createTempDirectory("flowscan-uploads");
        JsonObject update = seed.getAsJsonObject("update");
        updatePackage = new byte[update.get("size").getAsInt()];
        for (int i = 0; i < updatePackage.length; i++) {
            updatePackage[i] = (byte) (i * 31 + update.get("versionCode").getAsInt());
        }
        updateEtag = "\"" + update.get("versionCode").getAsInt() + "-" + updatePackage.length + "\"";
    }

    public synchronized Order order(String orderId) {
        return orders.get(orderId);
    }

    public synchronized boolean isUploaded(String fileName) {
        return Files.exists(uploadDir.resolve(fileName));
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/update/package")) {
                servePackage(exchange);
                return;
            }
            Map<String, String> params = new HashMap<>();
            List<byte[]> files = new ArrayList<>();
            readParams(exchange, params, files);
            JsonObject answer;
            synchronized (this) {
                answer = answer(path, params, files);
            }
            int code = answer.has("httpStatus") ? answer.remove("httpStatus").getAsInt() : 200;
            send(exchange, code, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        } catch (RuntimeException e) {
            send(exchange, 500, ("{\"message\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8), "application/json");
        }
    }

    private JsonObject answer(String path, Map<String, String> p, List<byte[]> files) throws IOException {
        switch (path) {
            case "/admin/device/login": return login(p.get("loginName"), p.get("password"));
            case "/admin/device/order/scansion/count":
                return result("errorCode", 100, "data", scansToday.getOrDefault(today(p.get("accountId")), 0));
            case "/admin/device/order": return changeStatus(p);
            case "/admin/device/order/confirm": {
                Order order = orders.get(p.get("orderId"));
                if (order == null) return unknownOrder(p.get("orderId"));
                order.awaitConfirm = false;
                return result("status", 1, "orderNumber", order.orderNumber);
            }
            case "/admin/device/order/adjust": {
                Order order = orders.get(p.get("odrId"));
                if (order == null) return error404(p.get("odrId"));
                order.adjustedBy = p.get("actId");
                return result("status", 1, "orderNumber", order.orderNumber);
            }
            case "/admin/device/update-order": {
                Order order = orders.get(p.get("odrId"));
                if (order == null) return error404(p.get("odrId"));
                order.decoctUpdated = true;
                return result("status", 1, "orderNumber", order.orderNumber);
            }
            case "/admin/upload/multi/file":
            case "/admin/device/upload/temporary/files": return upload(files);
            case "/admin/device/order/upload": return attach(p, false);
            case "/admin/device/ordercheck/upload": return attach(p, true);
            case "/admin/device/express/list":
                return result("errorCode", 0, "errorMessage", "", "data", seed.getAsJsonArray("express"));
            case "/update": {
                JsonObject update = seed.getAsJsonObject("update");
                if (!update.get("package").getAsString().equals(p.get("package"))) {
                    return result("httpStatus", 404, "message", "unknown package");
                }
                return result("versionCode", update.get("versionCode"), "versionName", update.get("versionName"),
                        "url", "/update/package");
            }
            default: return result("httpStatus", 404, "message", "no such path: " + path);
        }
    }

    private JsonObject login(String loginName, String password) {
        for (JsonElement e : seed.getAsJsonArray("accounts")) {
            JsonObject account = e.getAsJsonObject();
            if (account.get("loginName").getAsString().equals(loginName)
                    && account.get("password").getAsString().equals(password)) {
                JsonArray statusList = new JsonArray();
                for (JsonElement code : account.getAsJsonArray("roles")) {
                    for (JsonElement role : seed.getAsJsonArray("roles")) {
                        if (role.getAsJsonObject().get("statusCode").equals(code)) {
                            statusList.add(role);
                        }
                    }
                }
                return result("status", 1, "accountId", account.get("accountId").getAsString(), "statusList", statusList);
            }
        }
        return result("status", 0, "message", "用户名或密码错误");
    }

    private JsonObject changeStatus(Map<String, String> p) {
        Order order = orders.get(p.get("orderId"));
        if (order == null) return unknownOrder(p.get("orderId"));
        if (order.awaitConfirm) {
            return result("status", 12, "message", "订单" + order.orderNumber + "有待确认的修改，是否确定？",
                    "orderNumber", order.orderNumber);
        }
        int statusCode = Integer.parseInt(p.get("statusCode"));
        if (statusCode == 7) {
            order.expId = p.get("expId");
            order.oesNumber = p.get("oesNumber");
        } else if (statusCode == 8) {
            order.isReceive = Integer.valueOf(p.get("isReceive"));
        }
        order.status = statusCode;
        scansToday.merge(today(p.get("accountId")), 1, Integer::sum);
        return result("status", 1, "orderNumber", order.orderNumber);
    }

    private JsonObject upload(List<byte[]> files) throws IOException {
        files.removeIf(file -> file.length == 0);
        if (files.isEmpty()) {
            return result("errorCode", 101, "errorMessage", "没有文件");
        }
        JsonArray data = new JsonArray();
        for (byte[] file : files) {
            String name = UUID.randomUUID() + ".jpg";
            Files.write(uploadDir.resolve(name), file);
            data.add(result("fileName", name));
        }
        return result("errorCode", 100, "data", data);
    }

    private JsonObject attach(Map<String, String> p, boolean check) {
        Order order = orders.get(p.get("odrId"));
        if (order == null) {
            return result("errorCode", 2, "errorMessage", "订单不存在：" + p.get("odrId"));
        }
        String names = p.get("ofeName");
        List<String> list = names == null ? new ArrayList<>() : Arrays.asList(names.split(","));
        for (String name : list) {
            if (name.isEmpty() || name.contains("/") || !isUploaded(name)) {
                return result("errorCode", 3, "errorMessage", "文件不存在：" + name, "orderNumber", order.orderNumber);
            }
        }
        if (list.isEmpty()) {
            return result("errorCode", 3, "errorMessage", "没有文件名", "orderNumber", order.orderNumber);
        }
        (check ? order.checkPictures : order.pictures).addAll(list);
        return result("errorCode", 1, "orderNumber", order.orderNumber);
    }

    private JsonObject unknownOrder(String orderId) {
        return result("status", 0, "message", "订单不存在：" + orderId);
    }

    private JsonObject error404(String orderId) {
        return result("httpStatus", 404, "status", 0, "message", "订单不存在：" + orderId);
    }

    private static String today(String accountId) {
        return accountId + "@" + LocalDate.now();
    }

    private static JsonObject result(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            o.add((String) pairs[i], new Gson().toJsonTree(pairs[i + 1]));
        }
        return o;
    }

    /** The update package, with its ETag; a Range asks for the rest from an offset, and If-Match must still hold. */
    private void servePackage(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("ETag", updateEtag);
        String range = exchange.getRequestHeaders().getFirst("Range");
        String ifMatch = exchange.getRequestHeaders().getFirst("If-Match");
        if (ifMatch != null && !ifMatch.equals(updateEtag)) {
            send(exchange, 412, new byte[0], null);
        } else if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from >= updatePackage.length) {
                send(exchange, 416, new byte[0], null);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (updatePackage.length - 1) + "/" + updatePackage.length);
            send(exchange, 206, Arrays.copyOfRange(updatePackage, from, updatePackage.length), "application/vnd.android.package-archive");
        } else {
            send(exchange, 200, updatePackage, "application/vnd.android.package-archive");
        }
    }

    public byte[] updatePackage() {
        return updatePackage.clone();
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void readParams(HttpExchange exchange, Map<String, String> params, List<byte[]> files) throws IOException {
        decodeForm(exchange.getRequestURI().getRawQuery(), params);
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            readMultipart(body, boundary.getBytes(StandardCharsets.ISO_8859_1), params, files);
        } else {
            decodeForm(new String(body, StandardCharsets.UTF_8), params);
        }
    }

    private static void decodeForm(String form, Map<String, String> params) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static void readMultipart(byte[] body, byte[] boundary, Map<String, String> params, List<byte[]> files) {
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersStart = start + boundary.length + 2;
            int next = indexOf(body, boundary, headersStart);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            int nameAt = headers.indexOf("name=\"");
            String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
            if (headers.contains("filename=\"")) {
                files.add(content);
            } else {
                params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("backend.port", 18080);
        Path seedFile = Paths.get(System.getProperty("backend.seed", "stubs/seed.json"));
        new BackendServer(seedFile).start(port);
        System.out.println("flowscan backend stand-in on http://127.0.0.1:" + port);
    }
}
