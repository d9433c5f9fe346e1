/*
 * A stand-in for the station's print server, which can't be had here. It serves the /homeApi/v2/...
 * calls the program makes (station init and signed login, reports, the task queue, ad sets and
 * updates, error notices, the camera kiosk's products, orders, payment and AI task) and the files
 * those answers point at, from a data folder. Payment is a billing service: every order stays
 * unpaid. AI results are made from the uploaded photo itself.
 * It listens on 127.0.0.1 over HTTP and, for the task endpoint that the code always calls over
 * https://<host of serverUrl>, also over HTTPS with a self-signed certificate that the program's
 * JVM trusts through -Djavax.net.ssl.trustStore (see trustStoreArgs).
 * Tasks, ad sets, orders and updates are queued with command(...) (also reachable as
 * POST /standin/cmd, which StandIns' command line uses). Every request is recorded in calls(); one
 * with no rule is answered 404.
 * It also stands in for the offline licence server (POST /homeApi/sendPhoneCode and /homeApi/checkCode
 * at LICENCE_HOST, which the start command resolves to this machine): that one always refuses.
 */
package stubs.server;

import cn.hutool.extra.qrcode.QrCodeUtil;
import com.evtazo.joyspace.home.dto.PrintStationTaskType;
import com.evtazo.joyspace.home.dto.ResultCode;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class PrintServerStandIn implements AutoCloseable {
    static final ObjectMapper M = new ObjectMapper();
    static final String STORE_PASS = "standin";
    /** How far past the last accepted login sequence a signed sequence may be. */
    static final int SEQUENCE_WINDOW = 10;
    /** The licence server's host name that the program's offline licence calls use (over HTTPS, port 443). */
    public static final String LICENCE_HOST = "auth-service.example";

    final Path data;
    final OssStandIn oss;
    final String user, password, ossBucket = "standin-home-bucket";
    private final HttpServer http;
    private final HttpsServer https;
    private final Map<String, Integer> sessions = new ConcurrentHashMap<>();
    private final Map<Integer, ArrayNode> aiTasks = new ConcurrentHashMap<>();
    private final List<String> calls = new ArrayList<>();
    private State state;

    /** Persisted in <data>/state.json. */
    public static class State {
        public Map<Integer, Station> stations = new TreeMap<>();
        public List<Task> tasks = new ArrayList<>();
        public int nextId = 1;
        public ObjectNode adSet;
        public Integer version;
        /** Versions offered to one station only (update ... --station N), ahead of version. */
        public Map<Integer, Integer> stationVersions = new TreeMap<>();
        public List<Map<String, String>> iccConfigs = new ArrayList<>();
        public boolean useParameterQrCode;
        public String printerType = "Any";
    }

    public static class Station {
        public String uuid = "", publicKey = "";
        public int sequence;
        public boolean disabled;
    }

    public static class Task {
        public int id, stationId, type;
        public String param = "";
        public boolean fetched;
    }

    /**
     * Starts serving HTTP on 127.0.0.1:httpPort and, when httpsPort >= 0, HTTPS on 127.0.0.1:httpsPort
     * (0 = any free port). The manager account user/password is what station init must give.
     */
    public PrintServerStandIn(Path dataDir, int httpPort, int httpsPort, OssStandIn oss, String user, String password) throws Exception {
        this.data = dataDir.toAbsolutePath().normalize();
        this.oss = oss;
        this.user = user;
        this.password = password;
        Files.createDirectories(data.resolve("files"));
        Path sf = data.resolve("state.json");
        state = Files.exists(sf) ? M.readValue(sf.toFile(), State.class) : new State();
        if (!Files.exists(data.resolve("catalog.json"))) seedCatalog();
        if (httpsPort >= 0) { // bound first, so that a refused HTTPS port leaves nothing bound
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keyStores(data)[0])) {
                ks.load(in, STORE_PASS.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, STORE_PASS.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        } else {
            https = null;
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        serve(http);
        if (https != null) serve(https);
    }

    private void serve(HttpServer s) {
        s.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    Http.text(ex, 500, String.valueOf(e));
                } catch (Exception ignored) {
                    ex.close();
                }
            }
        });
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
    }

    public String httpUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** https://localhost[:port] (the certificate names localhost, 127.0.0.1 and LICENCE_HOST); null without HTTPS. */
    public String httpsUrl() {
        if (https == null) return null;
        int p = https.getAddress().getPort();
        return "https://localhost" + (p == 443 ? "" : ":" + p);
    }

    @Override
    public void close() {
        http.stop(0);
        if (https != null) https.stop(0);
    }

    /** For tests: a session of the station, as its signed loginWithKey would give. */
    public String session(int stationId) {
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, stationId);
        return sid;
    }

    /** Requests received so far, as "METHOD /path?query body", optionally only those whose path holds part. */
    public List<String> calls(String part) {
        synchronized (calls) {
            return calls.stream().filter(c -> part == null || c.split(" ", 3)[1].contains(part)).toList();
        }
    }

    // ---------------------------------------------------------------- TLS key and trust stores

    /** [server key store, trust store] under <data>/tls, made with the JDK's keytool on first use. */
    static synchronized Path[] keyStores(Path dataDir) throws Exception {
        Path dir = dataDir.resolve("tls"), ks = dir.resolve("standin-server.p12"), ts = dir.resolve("standin-trust.p12");
        if (!Files.exists(ks)) {
            Files.createDirectories(dir);
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1,dns:" + LICENCE_HOST, "-storetype", "PKCS12",
                    "-keystore", ks.toString(), "-storepass", STORE_PASS).inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
            Files.deleteIfExists(ts);
        }
        if (!Files.exists(ts)) {
            KeyStore k = KeyStore.getInstance("PKCS12"), t = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(ks)) {
                k.load(in, STORE_PASS.toCharArray());
            }
            t.load(null, null);
            t.setCertificateEntry("standin", k.getCertificate("standin"));
            try (OutputStream out = Files.newOutputStream(ts)) {
                t.store(out, STORE_PASS.toCharArray());
            }
        }
        return new Path[]{ks, ts};
    }

    /** The JVM options that make a client JVM trust this stand-in's certificate (and only it). */
    public static List<String> trustStoreArgs(Path dataDir) throws Exception {
        return List.of("-Djavax.net.ssl.trustStore=" + keyStores(dataDir.toAbsolutePath())[1],
                "-Djavax.net.ssl.trustStorePassword=" + STORE_PASS, "-Djavax.net.ssl.trustStoreType=PKCS12");
    }

    /** Same as trustStoreArgs, set in this JVM (call before any TLS client is built, e.g. in a test's setup). */
    public static void trustInThisJvm(Path dataDir) throws Exception {
        for (String a : trustStoreArgs(dataDir)) {
            String kv = a.substring(2);
            System.setProperty(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        byte[] body = Http.body(ex);
        String base = (ex instanceof HttpsExchange ? "https://" : "http://") + ex.getRequestHeaders().getFirst("Host");
        String line = ex.getRequestMethod() + " " + path + (ex.getRequestURI().getRawQuery() == null ? "" : "?"
                + ex.getRequestURI().getRawQuery()) + " " + new String(body, 0, Math.min(body.length, 4000), StandardCharsets.UTF_8);
        synchronized (calls) {
            if (calls.size() > 5000) calls.remove(0);
            calls.add(line);
        }
        System.out.println("[print-server stand-in] " + line.substring(0, Math.min(line.length(), 300)).replace('\n', ' '));
        Map<String, String> p = Http.query(ex);
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (ct.startsWith("application/x-www-form-urlencoded")) p.putAll(Http.form(new String(body, StandardCharsets.UTF_8)));
        if (path.startsWith("/homeApi/v2/")) {
            Object r = api(ex, path.substring("/homeApi/v2/".length()), p, body);
            if (r == null) {
                Http.send(ex, 404, "application/json", "{\"state\":1,\"msg\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                String s = r instanceof String str ? str : M.writeValueAsString(r);
                Http.send(ex, 200, r instanceof String ? "text/plain; charset=utf-8" : "application/json; charset=utf-8",
                        s.replace("{base}", base).getBytes(StandardCharsets.UTF_8));
            }
        } else if (path.equals("/homeApi/sendPhoneCode") || path.equals("/homeApi/checkCode")) { // the licence server
            Http.send(ex, 200, "application/json; charset=utf-8", M.writeValueAsBytes(M.createObjectNode().put("code", 403)
                    .put("message", "licence server stand-in: no licence can be granted here")));
        } else if (path.equals("/standin/cmd") && "POST".equals(ex.getRequestMethod())) {
            Http.text(ex, 200, command(M.readValue(body, String[].class)));
        } else if (path.startsWith("/printStation/qrCode/")) {
            Http.send(ex, 200, "image/png", QrCodeUtil.generatePng(base + "/printStation/" + path.substring(21), 360, 360));
        } else {
            Path f = data.resolve("files").resolve(path.substring(1)).normalize();
            if (f.startsWith(data.resolve("files")) && Files.isRegularFile(f)) Http.file(ex, f, null);
            else Http.text(ex, 404, "not found");
        }
    }

    /** Answers one /homeApi/v2 call: a String is sent as text, anything else as JSON, null as 404. */
    private synchronized Object api(HttpExchange ex, String name, Map<String, String> p, byte[] body) throws Exception {
        Integer st = sessions.get(p.getOrDefault("sessionId", ""));
        switch (name) {
            case "printStation/getHomeInitInfo": {
                ObjectNode r = M.createObjectNode();
                int id = parseInt(p.get("printStationId"));
                if (!user.equals(p.get("username")) || !password.equals(p.get("password"))) {
                    return r.put("result", ResultCode.MANAGER_NOT_LOG_IN.getValue());
                }
                if (id <= 0) return r.put("result", ResultCode.PRINT_STATION_NOT_FOUND.getValue());
                return r.put("result", ResultCode.SUCCESS.getValue()).put("printerType", state.printerType).put("supportDoc", true)
                        .put("supportCamera", true).put("cameraShotImageWidth", 2592).put("cameraShotImageHeight", 1944);
            }
            case "printStation/initHome": {
                JsonNode in = M.readTree(body);
                int id = in.path("printStationId").asInt();
                if (!user.equals(in.path("username").asText()) || !password.equals(in.path("password").asText())) {
                    return String.valueOf(ResultCode.MANAGER_NOT_LOG_IN.getValue());
                }
                if (id <= 0) return String.valueOf(ResultCode.PRINT_STATION_NOT_FOUND.getValue());
                Station s = state.stations.get(id);
                String uuid = in.path("uuid").asText();
                if (in.path("checkUuidChange").asBoolean() && s != null && !s.uuid.isEmpty() && !s.uuid.equals(uuid)) {
                    return String.valueOf(ResultCode.PRINT_STATION_UUID_CHANGED.getValue());
                }
                try {
                    publicKey(in.path("publicKey").asText());
                } catch (Exception e) {
                    return String.valueOf(ResultCode.PRINT_STATION_LOAD_PUB_KEY_FAILED.getValue());
                }
                if (s == null) state.stations.put(id, s = new Station());
                s.uuid = uuid;
                s.publicKey = in.path("publicKey").asText();
                s.sequence = 0; // the program writes loginSeq.txt = 0 after a successful init
                save();
                return String.valueOf(ResultCode.SUCCESS.getValue());
            }
            case "printStation/loginWithKey":
                return login(parseInt(p.get("printStationId")), p.getOrDefault("sign", ""));
            case "task/tasks": {
                ArrayNode r = M.createArrayNode();
                if (st == null) { // an unknown or expired session is told to log in again
                    r.addObject().put("id", -1).put("type", PrintStationTaskType.RE_LOGIN.getValue()).put("param", "");
                    return r;
                }
                int after = parseInt(p.get("taskIdAfter"));
                for (Task t : state.tasks) {
                    if (t.stationId == st && !t.fetched && t.id > after) {
                        r.addObject().put("id", t.id).put("type", t.type).put("param", t.param);
                    }
                }
                return r;
            }
            case "printStation/taskFetched": {
                int id = parseInt(p.get("taskId"));
                boolean ok = st != null && state.tasks.stream().filter(t -> t.id == id && t.stationId == st).peek(t -> t.fetched = true).count() > 0;
                save();
                return String.valueOf(ok);
            }
            case "printStation/log": {
                if (st == null) return "false";
                Path f = data.resolve("logs").resolve(String.valueOf(st)).resolve(Path.of(p.getOrDefault("fileName", "log.txt")).getFileName());
                Files.createDirectories(f.getParent());
                Files.write(f, body);
                return "true";
            }
            case "printStation/updateAndAdSet": {
                if (st == null) return null;
                ObjectNode r = M.createObjectNode().put("useParameterQrCode", state.useParameterQrCode);
                r.set("iccConfigs", M.valueToTree(state.iccConfigs));
                Integer version = state.stationVersions.getOrDefault(st, state.version);
                if (version != null) r.put("version", version);
                ObjectNode ad = state.adSet;
                if (ad != null && !(ad.path("id").asText().equals(p.get("currentAdSetId"))
                        && ad.path("updateTime").asText().equals(p.get("currentAdSetTime")))) {
                    r.set("adSet", ad);
                }
                return r;
            }
            case "printStation/printerInfo":
            case "printStation/reportPrinterStat":
            case "printStation/reportPrinterStateInfo":
            case "printStation/updatePositionIPAddress":
            case "uploadHomeNoticeInfo":
            case "printStation/updatePrintOrderStatus":
            case "printStation/updatePrintOrderImageStatus":
            case "printStation/createHotFolderPrintOrder":
            case "printStation/printOrderProcessInfo":
                return String.valueOf(st != null); // recorded in calls()
            case "homeTouch/checkAi":
                return M.createObjectNode().put("result", st != null ? 1 : 0);
            case "homeTouch/create": {
                JsonNode in = M.readTree(body);
                if (!in.path("orderItems").isArray() || in.path("orderItems").isEmpty()) {
                    return M.createObjectNode().put("orderId", "-1").put("qrQcodeUrl", "");
                }
                String id = String.valueOf(state.nextId++);
                save();
                return M.createObjectNode().put("orderId", id).put("qrQcodeUrl", "{base}/pay/" + id);
            }
            case "homeCamera/verifyOrderPay":
            case "homeCamera/createPrintStationTask": // payment is a billing service: no order is ever paid here
                return M.createObjectNode().put("state", 1).put("msg", "unpaid");
            case "ai/task":
                return aiTask(M.readTree(body));
            default:
        }
        String[] seg = name.split("/");
        JsonNode cat = M.readTree(data.resolve("catalog.json").toFile());
        if (name.startsWith("ai/task/list/")) {
            ArrayNode items = aiTasks.get(parseInt(seg[3]));
            return items == null ? M.createObjectNode().put("state", 1).put("msg", "no such task") : ok(items);
        }
        if (name.startsWith("ai/productLogicalClassificationAiItemIdList/")) {
            return ok(cat.path("aiGroups").path(seg[2]).isMissingNode() ? M.createArrayNode() : cat.path("aiGroups").path(seg[2]));
        }
        if (name.startsWith("product/detailInMM/")) {
            JsonNode t = cat.path("templates").path(seg[2]);
            return t.isMissingNode() ? M.createObjectNode().put("state", 1).put("msg", "no such product") : ok(t);
        }
        if (name.startsWith("product/") && seg.length == 2) {
            return ok(cat.path("products").path(seg[1]).isMissingNode() ? M.createArrayNode() : cat.path("products").path(seg[1]));
        }
        System.out.println("[print-server stand-in] no rule for " + name + ", answered 404");
        return null;
    }

    private static ObjectNode ok(JsonNode result) {
        ObjectNode r = M.createObjectNode().put("state", 0);
        r.set("result", result);
        return r.put("msg", "ok");
    }

    private ObjectNode login(int id, String sign) throws Exception {
        ObjectNode r = M.createObjectNode();
        Station s = state.stations.get(id);
        if (s == null) return r.put("result", ResultCode.PRINT_STATION_NOT_FOUND.getValue());
        if (s.disabled) return r.put("result", ResultCode.DEVICE_DISABLE.getValue());
        PublicKey key;
        try {
            key = publicKey(s.publicKey);
        } catch (Exception e) {
            return r.put("result", ResultCode.PRINT_STATION_LOAD_PUB_KEY_FAILED.getValue());
        }
        byte[] sig = Base64.getDecoder().decode(sign);
        for (int n = s.sequence + 1; n <= s.sequence + SEQUENCE_WINDOW; n++) {
            Signature v = Signature.getInstance("SHA256withRSA");
            v.initVerify(key);
            v.update(("printStationId: " + id + ", uuid: " + s.uuid + ", sequence: " + n).getBytes(StandardCharsets.UTF_8));
            if (v.verify(sig)) {
                s.sequence = n; // a sequence is accepted once: the next login must sign a higher one
                save();
                String sid = UUID.randomUUID().toString();
                sessions.values().removeIf(v2 -> v2 == id);
                sessions.put(sid, id);
                r.put("result", ResultCode.SUCCESS.getValue()).put("sessionId", sid);
                r.putObject("printerType").put("name", state.printerType).put("displayName", state.printerType).put("resolution", 300);
                // The OSS key id and secret are fixed strings that work only because OssStandIn
                // checks no signature; OSS itself refuses an unknown key id with
                // InvalidAccessKeyId.
                return r.put("cellPhone", "").put("supportDoc", true).put("supportCamera", true).put("cameraShotImageWidth", 2592)
                        .put("cameraShotImageHeight", 1944).put("ossEndpoint", oss == null ? "" : oss.endpoint())
                        .put("ossAccessKeyId", "standin-key-id").put("ossAccessKeySecret", "standin-key-secret")
                        .put("ossBucketName", ossBucket);
            }
        }
        String salt = HexFormat.of().formatHex(new SecureRandom().generateSeed(8));
        return r.put("result", ResultCode.PRINT_STATION_LOGIN_VERIFY_FAILED.getValue())
                .put("idUuidHash", salt + "|" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                        .digest((salt + s.uuid).getBytes(StandardCharsets.UTF_8))));
    }

    private static PublicKey publicKey(String b64) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(b64)));
    }

    /** Builds a PrintOrderDTO (one item per {productId, productType, productName, file under files/}) and queues it. */
    private int queueOrder(int stationId, List<Object[]> items) throws Exception {
        ObjectNode o = M.createObjectNode().put("id", state.nextId++).put("wxUserNickName", "stand-in user").put("printType", 0)
                .put("orderType", 0).put("orderTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        ArrayNode list = o.putArray("printOrderItems");
        int n = 1;
        for (Object[] it : items) {
            Path f = data.resolve("files").resolve((String) it[3]);
            BufferedImage img = ImageIO.read(f.toFile());
            ObjectNode item = list.addObject().put("id", state.nextId++).put("copies", 1).put("productId", (Integer) it[0])
                    .put("productType", (Integer) it[1]).put("productName", (String) it[2]);
            ObjectNode image = item.putArray("orderImages").addObject().put("id", state.nextId++).put("name", slotName((Integer) it[0], n++ + "_1"))
                    .put("processParams", "{\"x\":0.0,\"y\":0.0,\"scale\":1.0,\"rotate\":0.0,\"dpi\":360}");
            String fn = f.getFileName().toString();
            image.putObject("userImageFile").put("type", fn.substring(fn.lastIndexOf('.') + 1)).put("width", img == null ? 0 : img.getWidth())
                    .put("height", img == null ? 0 : img.getHeight()).put("url", "{base}/" + it[3]).put("fileName", fn);
        }
        return queueTask(stationId, PrintStationTaskType.PROCESS_PRINT_ORDER.getValue(), M.writeValueAsString(o));
    }

    /** "<page id>_<image id>" of the first user photo slot of the product's template: the program puts an order image in the slot of that name. */
    private String slotName(int productId, String otherwise) throws IOException {
        JsonNode scene = M.readTree(data.resolve("catalog.json").toFile()).path("templates").path(String.valueOf(productId)).path("scenes").path(0);
        for (JsonNode layer : scene.path("layers")) {
            for (JsonNode img : layer.path("images")) {
                if (img.path("type").asText().equals("user")) return scene.path("id").asText() + "_" + img.path("id").asText();
            }
        }
        return otherwise;
    }

    private int queueTask(int stationId, int type, String param) throws IOException {
        List<Integer> targets = stationId > 0 ? List.of(stationId) : new ArrayList<>(state.stations.keySet());
        int last = 0;
        for (int s : targets) {
            Task t = new Task();
            t.id = last = state.nextId++;
            t.stationId = s;
            t.type = type;
            t.param = param;
            state.tasks.add(t);
        }
        save();
        return last;
    }

    /** AI stand-in: the results are the uploaded photo itself, re-encoded, and its mirror image. */
    private Object aiTask(JsonNode in) throws Exception {
        String key = in.path("ossKey").asText();
        Path src = oss == null || key.isEmpty() ? null : oss.find(null, key);
        if (src == null) return M.createObjectNode().put("state", 1).put("msg", "no uploaded photo " + key);
        int taskId = state.nextId++;
        ArrayNode items = M.createArrayNode();
        BufferedImage img = ImageIO.read(src.toFile());
        if (img == null) {
            items.addObject().put("id", state.nextId++).put("status", 2).put("ossUrl", ""); // no person found
        } else {
            BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int v = 0; v < 2; v++) {
                Graphics2D g = rgb.createGraphics();
                g.drawImage(img, v == 0 ? new AffineTransform() : new AffineTransform(-1, 0, 0, 1, img.getWidth(), 0), null);
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(rgb, "jpg", out);
                String k = "ai_result/" + taskId + "/" + v + ".jpg";
                oss.put(ossBucket, k, out.toByteArray());
                items.addObject().put("id", state.nextId++).put("status", 1).put("ossUrl", oss.url(ossBucket, k));
            }
        }
        aiTasks.put(taskId, items);
        save();
        return M.createObjectNode().put("state", 0).put("result", taskId).put("msg", "ok");
    }

    // ---------------------------------------------------------------- commands

    /**
     * Queues work on the stand-in; returns a one-line result. Commands:
     * task TYPE [PARAM] [stationId]       — TYPE is a PrintStationTaskType name or number; no station = every station.
     * adset NAME FILE...                   — a new ad set of these images (and videos).
     * order PRODUCT_ID PRODUCT_TYPE IMAGE... [--station N] — a PROCESS_PRINT_ORDER task with one item per image.
     * update VERSION JAR... [--station N]  — puts JoySpaceHome.exe.json and the jars in OSS and offers the version
     *                                        (to station N only, else to every station).
     * icc PRINTER_MODEL FILE [OS_NAME]     — an ICC profile to offer for that printer model.
     * disable|enable STATION_ID; printer-type NAME; qr-param true|false; calls [PATH_PART].
     */
    public synchronized String command(String... a) throws Exception {
        switch (a.length == 0 ? "" : a[0]) {
            case "task": {
                int type = a[1].matches("-?\\d+") ? Integer.parseInt(a[1]) : PrintStationTaskType.valueOf(a[1]).getValue();
                String param = a.length > 2 ? a[2] : "";
                return "task " + queueTask(a.length > 3 ? Integer.parseInt(a[3]) : 0, type, param);
            }
            case "adset": {
                int id = state.nextId++;
                ObjectNode ad = M.createObjectNode().put("id", id).put("name", a[1])
                        .put("updateTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")));
                ArrayNode files = ad.putArray("imageFiles");
                for (int i = 2; i < a.length; i++) {
                    String fn = Path.of(a[i]).getFileName().toString();
                    Path dest = data.resolve("files/ad/" + id + "/" + fn);
                    Files.createDirectories(dest.getParent());
                    Files.copy(Path.of(a[i]), dest);
                    int dot = fn.lastIndexOf('.');
                    files.addObject().put("fileName", dot < 0 ? fn : fn.substring(0, dot)).put("fileType", dot < 0 ? "" : fn.substring(dot + 1))
                            .put("url", "{base}/ad/" + id + "/" + fn);
                }
                ad.putArray("joySpaceAdImageFiles");
                state.adSet = ad;
                save();
                return "adset " + id;
            }
            case "order": {
                int station = 0;
                List<Object[]> items = new ArrayList<>();
                for (int i = 3; i < a.length; i++) {
                    if (a[i].equals("--station")) {
                        station = Integer.parseInt(a[++i]);
                        continue;
                    }
                    String rel = "orders/cmd" + state.nextId++ + "/" + Path.of(a[i]).getFileName();
                    Files.createDirectories(data.resolve("files").resolve(rel).getParent());
                    Files.copy(Path.of(a[i]), data.resolve("files").resolve(rel));
                    items.add(new Object[]{Integer.parseInt(a[1]), Integer.parseInt(a[2]), "product " + a[1], rel});
                }
                return "task " + queueOrder(station, items);
            }
            case "update": {
                int v = Integer.parseInt(a[1]), station = 0;
                ArrayNode cp = M.createObjectNode().putArray("classPath");
                for (int i = 2; i < a.length; i++) {
                    if (a[i].equals("--station")) {
                        station = Integer.parseInt(a[++i]);
                        continue;
                    }
                    String jar = Path.of(a[i]).getFileName().toString();
                    cp.add("lib\\" + jar);
                    oss.put(ossBucket, "Camera_Home_Setup_Folder/" + v + "/lib/" + jar, Files.readAllBytes(Path.of(a[i])));
                }
                for (String bits : new String[]{"32", "64"}) {
                    oss.put(ossBucket, "Camera_Home_Setup_Folder/" + v + "/" + bits + "/JoySpaceHome.exe.json",
                            M.writeValueAsBytes(M.createObjectNode().set("classPath", cp)));
                }
                if (station > 0) state.stationVersions.put(station, v);
                else state.version = v;
                save();
                return "update " + v + (station > 0 ? " for station " + station : "");
            }
            case "icc": {
                String fn = Path.of(a[2]).getFileName().toString();
                Files.createDirectories(data.resolve("files/assets/icc"));
                Files.copy(Path.of(a[2]), data.resolve("files/assets/icc/" + fn), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                Map<String, String> c = new TreeMap<>(Map.of("printerModel", a[1], "iccFileName", fn));
                if (a.length > 3) c.put("osName", a[3]);
                state.iccConfigs.add(c);
                save();
                return "icc " + fn;
            }
            case "disable":
            case "enable":
                state.stations.get(Integer.parseInt(a[1])).disabled = a[0].equals("disable");
                save();
                return a[0] + " " + a[1];
            case "printer-type":
                state.printerType = a[1];
                save();
                return "printer-type " + a[1];
            case "qr-param":
                state.useParameterQrCode = Boolean.parseBoolean(a[1]);
                save();
                return "qr-param " + state.useParameterQrCode;
            case "calls":
                return String.join("\n", calls(a.length > 1 ? a[1] : null));
            default:
                throw new IllegalArgumentException("unknown command " + String.join(" ", a));
        }
    }

    private void save() throws IOException {
        M.writerWithDefaultPrettyPrinter().writeValue(data.resolve("state.json").toFile(), state);
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------- first-run catalogue

    /**
     * Writes <data>/catalog.json (product groups, AI groups, templates; edit it to change what the kiosk
     * shows) and the thumbnails and template overlay it names, drawn here.
     */
    private void seedCatalog() throws IOException {
        ObjectNode cat = M.createObjectNode(), products = cat.putObject("products"), templates = cat.putObject("templates");
        Object[][] prods = {{101, "6寸照片", 0, 1000, false}, {201, "相框模板", 2, 1500, true}, {1001, "AI 写真 一", 27, 2990, false},
                {1002, "AI 写真 二", 27, 2990, false}};
        for (Object[] pr : prods) {
            int id = (Integer) pr[0], type = (Integer) pr[2];
            String groups = type == 0 ? "0" : type == 2 ? "2,11,12,29" : "27";
            for (String g : groups.split(",")) {
                ArrayNode list = products.has(g) ? (ArrayNode) products.get(g) : products.putArray(g);
                list.addObject().put("id", id).put("name", (String) pr[1]).put("price", (Integer) pr[3])
                        .put("originalPrice", (Integer) pr[3] * 2).put("productType", type)
                        .put("thumbnailImageUrl", "{base}/assets/thumb/" + id + ".png");
            }
            templates.set(String.valueOf(id), template(id, (String) pr[1], (Boolean) pr[4]));
            BufferedImage t = new BufferedImage(400, 600, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = t.createGraphics();
            g.setColor(Color.getHSBColor(id % 7 / 7f, 0.4f, 0.95f));
            g.fillRect(0, 0, 400, 600);
            g.setColor(Color.DARK_GRAY);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 48));
            g.drawString(String.valueOf(id), 40, 320);
            g.dispose();
            Files.createDirectories(data.resolve("files/assets/thumb"));
            ImageIO.write(t, "png", data.resolve("files/assets/thumb/" + id + ".png").toFile());
        }
        templates.set("1", template(1, "AI", false)); // the kiosk asks for template 1 for every AI product
        ObjectNode ai = cat.putObject("aiGroups");
        for (String g : new String[]{"1315", "1316", "1317", "1318"}) ai.putArray(g).add(1001).add(1002);
        // the overlay of template 201: a frame, transparent where the photo shows (5 mm border at the
        // template's printResolution, 360 dpi, the scale the kiosk composes the photo slot at)
        BufferedImage front = new BufferedImage(1445, 2154, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = front.createGraphics();
        g.setColor(new Color(0xC0392B));
        g.setStroke(new BasicStroke(142));
        g.drawRect(0, 0, 1445, 2154);
        g.dispose();
        Path fp = data.resolve("files/assets/template/preview/201_v1/images/front.png");
        Files.createDirectories(fp.getParent());
        ImageIO.write(front, "png", fp.toFile());
        M.writerWithDefaultPrettyPrinter().writeValue(data.resolve("catalog.json").toFile(), cat);
    }

    /** A one-page 102 x 152 mm template with one user photo slot and, if framed, a front sticker. */
    private static ObjectNode template(int id, String name, boolean framed) {
        ObjectNode t = M.createObjectNode().put("id", id).put("version", 1).put("name", name).put("type", framed ? 2 : 0)
                .put("printResolution", 360);
        ObjectNode scene = t.putArray("scenes").addObject().put("id", id).put("name", "").put("index", 0).put("type", "page")
                .put("width", 102).put("height", 152);
        ArrayNode layers = scene.putArray("layers");
        layers.addObject().put("id", 1).put("type", "background").putArray("images");
        double m = framed ? 5 : 0;
        layers.addObject().put("id", 2).put("type", "image").putArray("images").addObject().put("id", id * 10 + 1).put("type", "user")
                .put("x", m).put("y", m).put("width", 102 - 2 * m).put("height", 152 - 2 * m).put("angleClip", 0).put("bgcolor", "")
                .put("resourceURL", "");
        ArrayNode front = layers.addObject().put("id", 3).put("type", "front").putArray("images");
        if (framed) {
            front.addObject().put("id", id * 10 + 2).put("type", "sticker").put("x", 0).put("y", 0).put("width", 102).put("height", 152)
                    .put("angleClip", 0).put("bgcolor", "").put("resourceURL", "{base}/assets/template/preview/" + id + "_v1/images/front.png");
        }
        layers.addObject().put("id", 4).put("type", "control").putArray("images");
        return t;
    }
}
