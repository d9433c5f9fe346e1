/*
 * Checks the retry-with-fallback GET. A local HTTP server records each request path and answers
 * 500 under /main and 200 under /fallback, and system properties point the main and fallback
 * addresses at those two prefixes. The addresses are read when the class loads, so after setting
 * the properties the test loads a private copy of OkHttpUtil through its own class loader and
 * calls it by reflection. The expected trace is one failed request to main, then the same path
 * under the fallback prefix.
 */
package com.evtazo.joyspace.home.util;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class OkHttpUtilTest {

    @Test
    void retrySwapsTheMainServerAddressForTheFallbackAfterAFailure() throws Exception {
        // One local server stands for both addresses: under /main it fails, under /fallback it answers.
        List<String> paths = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            paths.add(path);
            byte[] body = "{\"result\":0}".getBytes(StandardCharsets.UTF_8);
            // Both replies carry the same body, so only the status tells success from failure.
            exchange.sendResponseHeaders(path.startsWith("/fallback/") ? 200 : 500, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("com.evtazo.joyspace.home.mainServerUrl", base + "/main");
        System.setProperty("com.evtazo.joyspace.home.fallbackServerUrl", base + "/fallback");
        try {
            // OkHttpUtil reads the addresses once, when its class loads: load a fresh copy that sees them.
            Method doGet = freshOkHttpUtil().getMethod("doGetWithRetryAndFallback", String.class, Map.class);

            // The URL begins with the main address, so the util can swap that prefix for the
            // fallback's and keep /homeApi/v2/ping.
            Object result = doGet.invoke(null, base + "/main/homeApi/v2/ping", Collections.emptyMap());

            assertThat(result).isEqualTo("{\"result\":0}");
            // containsExactly also proves there was exactly one attempt on main before the switch.
            assertThat(paths).containsExactly("/main/homeApi/v2/ping", "/fallback/homeApi/v2/ping");
        } finally {
            server.stop(0);
            // Cleared in finally, so later tests and later class loads see no override.
            System.clearProperty("com.evtazo.joyspace.home.mainServerUrl");
            System.clearProperty("com.evtazo.joyspace.home.fallbackServerUrl");
        }
    }

    private static Class<?> freshOkHttpUtil() throws Exception {
        // The folder or jar holding the compiled OkHttpUtil, so the fresh loader finds the same
        // class files.
        URL classes = OkHttpUtil.class.getProtectionDomain().getCodeSource().getLocation();
        // The parent is the test's own loader, so the JDK and the libraries still come from there.
        ClassLoader loader = new URLClassLoader(new URL[]{classes}, OkHttpUtilTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Child-first only for the program's classes: OkHttpUtil and its helpers are
                // defined anew from the location above and get fresh static state. Everything else
                // is delegated to the parent as usual.
                if (!name.startsWith("com.evtazo.")) {
                    return super.loadClass(name, resolve);
                }
                // Locks per class name, as ClassLoader expects, and reuses a copy already defined,
                // since defining the same name twice in one loader throws LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }
        };
        return loader.loadClass(OkHttpUtil.class.getName());
    }
}
