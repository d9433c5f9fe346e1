/*
 * A stand-in for Aliyun OSS (object storage), which can't be had here. It stores and serves the
 * objects the aliyun-sdk-oss client uploads and gets over plain HTTP: multipart upload
 * (InitiateMultipartUpload, UploadPart, CompleteMultipartUpload), GET with ranges, HEAD and
 * GetObjectMeta. Objects are files under <dir>/<bucket>/<key>. Requests are path-style (/bucket/key,
 * what the SDK sends to an IP endpoint). No signature is checked.
 */
package stubs.server;

import com.evtazo.joyspace.home.util.FileUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OssStandIn implements AutoCloseable {
    private final Path root;
    private final HttpServer server;
    /** uploadId -> bucket/key of the multipart uploads in progress; parts live in root/.uploads/<id>/. */
    private final Map<String, String> uploads = new ConcurrentHashMap<>();

    /** Starts serving on 127.0.0.1:port (0 = any free port), storing objects under dir. */
    public OssStandIn(Path dir, int port) throws IOException {
        root = dir.toAbsolutePath().normalize();
        Files.createDirectories(root);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                error(ex, 500, "InternalError", String.valueOf(e));
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The endpoint to hand to the OSS client, e.g. http://127.0.0.1:9000. */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Plain URL of an object (this stand-in serves GET without a signature). */
    public String url(String bucket, String key) {
        return endpoint() + "/" + bucket + "/" + key;
    }

    /** The file of an object, or of any bucket's object with this key when bucket is null; null if absent. */
    public Path find(String bucket, String key) throws IOException {
        if (bucket != null) {
            Path f = object(bucket, key);
            return Files.isRegularFile(f) ? f : null;
        }
        try (var dirs = Files.list(root)) {
            return dirs.filter(d -> !d.getFileName().toString().startsWith("."))
                    .map(d -> d.resolve(key).normalize()).filter(f -> f.startsWith(root) && Files.isRegularFile(f))
                    .findFirst().orElse(null);
        }
    }

    /** Stores an object directly (used by the print-server stand-in for update files and AI results). */
    public void put(String bucket, String key, byte[] data) throws IOException {
        Path f = object(bucket, key);
        Files.createDirectories(f.getParent());
        Files.write(f, data);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private Path object(String bucket, String key) throws IOException {
        Path f = root.resolve(bucket).resolve(key).normalize();
        if (!f.startsWith(root.resolve(bucket)) || bucket.startsWith(".") || bucket.isEmpty()) {
            throw new IOException("bad object name " + bucket + "/" + key);
        }
        return f;
    }

    private void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String p = path.substring(1);
        int i = p.indexOf('/');
        String bucket = i < 0 ? p : p.substring(0, i), key = i < 0 ? "" : p.substring(i + 1);
        Map<String, String> q = Http.query(ex);
        String method = ex.getRequestMethod();
        ex.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString().replace("-", "").toUpperCase());
        if (bucket.isEmpty() || key.isEmpty()) {
            error(ex, 400, "InvalidObjectName", "no bucket or key");
        } else if ("POST".equals(method) && q.containsKey("uploads")) {
            String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            object(bucket, key);
            // Uploads in progress are held only in this map, so after a restart a part or a
            // completion for an earlier uploadId gets NoSuchUpload, whereas OSS keeps an upload
            // until it is completed or aborted.
            uploads.put(id, bucket + "/" + key);
            Files.createDirectories(root.resolve(".uploads").resolve(id));
            xml(ex, 200, "<InitiateMultipartUploadResult><Bucket>" + esc(bucket) + "</Bucket><Key>" + esc(key)
                    + "</Key><UploadId>" + id + "</UploadId></InitiateMultipartUploadResult>");
        } else if (q.containsKey("uploadId")) {
            multipart(ex, method, bucket, key, q);
        } else if ("GET".equals(method) || "HEAD".equals(method)) {
            Path f = find(bucket, key);
            if (f == null) {
                // A missing bucket is answered NoSuchKey as well, whereas OSS answers
                // NoSuchBucket.
                error(ex, 404, "NoSuchKey", "The specified key does not exist.");
            } else { // GetObjectMeta (?objectMeta) answers with the same headers as HEAD
                Http.file(ex, f, Map.of("ETag", "\"" + md5(f) + "\"", "x-oss-object-type", "Normal"));
            }
        } else {
            error(ex, 405, "MethodNotAllowed", method);
        }
    }

    private void multipart(HttpExchange ex, String method, String bucket, String key, Map<String, String> q) throws Exception {
        String id = q.get("uploadId");
        Path dir = root.resolve(".uploads").resolve(id.replaceAll("[^A-Za-z0-9]", ""));
        if (!(bucket + "/" + key).equals(uploads.get(id)) || !Files.isDirectory(dir)) {
            error(ex, 404, "NoSuchUpload", "The specified upload does not exist.");
            return;
        }
        switch (method) {
            case "PUT" -> { // UploadPart
                // Any integer is taken as the part number, and a part of any size is kept. OSS
                // allows only part numbers 1 to 10000, and it refuses with EntityTooSmall any part
                // under 100 KB other than the last.
                Path part = dir.resolve(Integer.parseInt(q.get("partNumber")) + ".part");
                Files.write(part, Http.body(ex));
                ex.getResponseHeaders().set("ETag", "\"" + md5(part) + "\"");
                Http.send(ex, 200, null, new byte[0]);
            }
            case "POST" -> { // CompleteMultipartUpload: the parts named in the body, in order
                String body = new String(Http.body(ex), StandardCharsets.UTF_8);
                Map<Integer, Path> have = parts(dir);
                Path f = object(bucket, key), tmp = dir.resolve("object.tmp");
                Files.createDirectories(f.getParent());
                // Only the part numbers in the body are read, and the ETag listed for each part is
                // never compared, whereas OSS answers InvalidPart when an ETag does not match the
                // uploaded part.
                Matcher m = Pattern.compile("<PartNumber>\\s*(\\d+)\\s*</PartNumber>").matcher(body);
                try (var out = Files.newOutputStream(tmp)) {
                    while (m.find()) {
                        Path p = have.get(Integer.parseInt(m.group(1)));
                        if (p == null) {
                            error(ex, 400, "InvalidPart", "part " + m.group(1) + " was not uploaded");
                            return;
                        }
                        Files.copy(p, out);
                    }
                }
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
                uploads.remove(id);
                deleteTree(dir);
                // This ETag is the MD5 of the whole joined object, whereas OSS gives an object
                // made by multipart upload an ETag that is not the MD5 of its content.
                String etag = md5(f);
                xml(ex, 200, "<CompleteMultipartUploadResult><Location>" + esc(url(bucket, key)) + "</Location><Bucket>"
                        + esc(bucket) + "</Bucket><Key>" + esc(key) + "</Key><ETag>\"" + etag + "\"</ETag></CompleteMultipartUploadResult>");
            }
            default -> error(ex, 405, "MethodNotAllowed", method);
        }
    }

    private static Map<Integer, Path> parts(Path dir) throws IOException {
        Map<Integer, Path> m = new TreeMap<>();
        try (var s = Files.list(dir)) {
            s.filter(p -> p.toString().endsWith(".part"))
                    .forEach(p -> m.put(Integer.parseInt(p.getFileName().toString().replace(".part", "")), p));
        }
        return m;
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var s = Files.walk(dir)) {
            for (Path p : s.sorted(java.util.Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    private static String md5(Path f) {
        return FileUtil.INSTANCE.getFileMD5(f.toFile());
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void xml(HttpExchange ex, int code, String xml) throws IOException {
        Http.send(ex, code, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpExchange ex, int code, String errCode, String msg) throws IOException {
        String id = ex.getResponseHeaders().getFirst("x-oss-request-id");
        xml(ex, code, "<Error><Code>" + errCode + "</Code><Message>" + esc(msg) + "</Message><RequestId>" + id
                + "</RequestId><HostId>127.0.0.1</HostId></Error>");
    }
}
