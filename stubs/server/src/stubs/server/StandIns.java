/*
 * Starts the stand-ins for the station's print server and for Aliyun OSS (PrintServerStandIn,
 * OssStandIn), or sends a command to a running print-server stand-in.
 *
 *   start [--data DIR] [--http PORT] [--https PORT] [--oss PORT]
 *       defaults: --data standin-data --http 8080 --https 443 --oss 9000; the manager account is
 *       admin / admin; --https -1 turns HTTPS off (so does a refused HTTPS port, with a warning).
 *       Prints the JVM options that make the program trust the HTTPS side.
 *   trust-args [--data DIR]      prints those JVM options (creating the certificate if needed)
 *   [--admin URL] COMMAND ARGS   e.g. task WINDOW_POP_NOTICE "text" | adset NAME IMG... | order 101 0 IMG...
 *       | update 2 JAR... | icc MODEL FILE | disable ID | enable ID | printer-type NAME | qr-param true|false
 *       | calls [PATH_PART]  (see PrintServerStandIn.command);
 *       --admin defaults to http://127.0.0.1:8080.
 */
package stubs.server;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandIns {
    public static void main(String[] args) throws Exception {
        Map<String, String> o = new HashMap<>(Map.of("--data", "standin-data", "--http", "8080", "--https", "443", "--oss", "9000",
                "--admin", "http://127.0.0.1:8080"));
        List<String> rest = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (o.containsKey(args[i]) && i + 1 < args.length) o.put(args[i], args[++i]);
            else rest.add(args[i]);
        }
        if (rest.isEmpty()) {
            System.err.println("usage: start [options] | trust-args [--data DIR] | [--admin URL] COMMAND ARGS (see StandIns.java)");
            System.exit(2);
        }
        Path data = Path.of(o.get("--data")).toAbsolutePath();
        if (rest.get(0).equals("trust-args")) {
            System.out.println(String.join(" ", PrintServerStandIn.trustStoreArgs(data)));
        } else if (rest.get(0).equals("start")) {
            Files.createDirectories(data);
            OssStandIn oss = new OssStandIn(data.resolve("oss"), Integer.parseInt(o.get("--oss")));
            PrintServerStandIn ps;
            try {
                ps = new PrintServerStandIn(data, Integer.parseInt(o.get("--http")), Integer.parseInt(o.get("--https")),
                        oss, "admin", "admin");
            } catch (java.net.SocketException e) {
                System.out.println("WARNING: HTTPS port " + o.get("--https") + " refused (" + e.getMessage()
                        + "): serving HTTP only, so the program's task fetch (always https://<host>/...) gets no answer");
                ps = new PrintServerStandIn(data, Integer.parseInt(o.get("--http")), -1, oss, "admin", "admin");
            }
            System.out.println("print-server stand-in: " + ps.httpUrl() + (ps.httpsUrl() == null ? "" : " and " + ps.httpsUrl())
                    + ", OSS stand-in: " + oss.endpoint() + ", data: " + data);
            if (ps.httpsUrl() != null) System.out.println("program JVM options: " + String.join(" ", PrintServerStandIn.trustStoreArgs(data)));
        } else { // a command for the running stand-in; file arguments are made absolute for it
            List<String> cmd = new ArrayList<>();
            for (String a : rest) {
                cmd.add(!a.isEmpty() && Files.exists(Path.of(a)) && !a.matches("-?\\d+") ? Path.of(a).toAbsolutePath().toString() : a);
            }
            HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(o.get("--admin") + "/standin/cmd"))
                    .POST(HttpRequest.BodyPublishers.ofString(PrintServerStandIn.M.writeValueAsString(cmd))).build(),
                    HttpResponse.BodyHandlers.ofString());
            System.out.println(r.body());
            if (r.statusCode() != 200) System.exit(1);
        }
    }
}
