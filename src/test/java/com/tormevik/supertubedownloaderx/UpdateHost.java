package com.tormevik.supertubedownloaderx;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * The update host on this machine: HTTPS on 127.0.0.1:443, which the test JVM's hosts file names
 * downloads-host.example, with the certificate and the newer APK that the build makes.
 */
final class UpdateHost implements AutoCloseable {
    /**
     * This is a relative path, so the APK is found only when the working directory contains
     * target/update-host.
     */
    static final File APK = new File("target/update-host/SUPER_TUBE_DOWNLOADER_X_Android.apk");
    static final String APK_URL =
            "https://downloads-host.example/supertubedownloaderx/downloads/SUPER_TUBE_DOWNLOADER_X_Android.apk";

    private final HttpsServer server;
    /**
     * Set by the test thread and read on the server's thread, hence volatile. While it is null, a
     * manifest request makes the handler throw before it answers.
     */
    volatile String manifest;
    final AtomicInteger manifestsServed = new AtomicInteger();

    UpdateHost() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream("target/update-host/server.p12")) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // Both files are matched by path suffix under this prefix, and any other path gets a 404
        // with no body. The APK is read from disk again on each request.
        server.createContext("/supertubedownloaderx/downloads/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith("/update-manifest.json") ? manifest.getBytes(StandardCharsets.UTF_8)
                    : path.endsWith("/" + APK.getName()) ? Files.readAllBytes(APK.toPath()) : null;
            if (path.endsWith("/update-manifest.json")) manifestsServed.incrementAndGet();
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream output = exchange.getResponseBody()) {
                    output.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** The manifest the updater reads: schema 1 and the Android release. */
    static String manifest(int versionCode, String url, String sha256, String notes) throws Exception {
        // For example, manifest(2, APK_URL, sha256(), "n") nests versionCode 2 and versionName
        // "2.0" in the android object, next to schemaVersion 1.
        return new JSONObject().put("schemaVersion", 1).put("android", new JSONObject()
                .put("versionCode", versionCode).put("versionName", versionCode + ".0").put("url", url)
                .put("sha256", sha256).put("notes", notes)).toString();
    }

    static String sha256() throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(APK.toPath())));
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
