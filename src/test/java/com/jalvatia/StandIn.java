/*
 * up starts StandInServer once per JVM on a free port and sets http.proxyHost and http.proxyPort
 * to it. Every later HttpURLConnection, the SDK's included, then goes there whatever its host
 * name. down and up just move the proxy, so a test can switch the servers off and back on. await
 * repeatedly drains the main looper and sleeps until a condition holds.
 */
package com.jalvatia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.function.BooleanSupplier;

/**
 * Test helper: runs stubs/StandInServer in this JVM and points the JVM's HTTP proxy at it, so the
 * SDK's own host names reach it; waits for background work while the paused main looper runs.
 */
public final class StandIn {
    /**
     * 0 means the server has not been started yet.
     */
    private static int sPort = 0;

    public static synchronized void up() throws Exception {
        if (sPort == 0) {
            sPort = freePort();
            stubs.StandInServer.main(new String[] {String.valueOf(sPort)});
        }
        // The proxy is set on every call, so calling up after down points traffic back at the
        // running server.
        proxy(sPort);
    }

    /** Points the proxy at a closed port, as if the servers were down. */
    public static void down() throws Exception {
        // The port has already been released, so connections through the proxy are refused.
        proxy(freePort());
    }

    public static String get(String url) {
        return call(url, "GET", null);
    }

    /** Replaces the stand-in's settings for an app key. */
    public static void setConfig(String appKey, String json) {
        call("http://m.recommend.example/admin/config?appkey=" + appKey, "POST", json);
    }

    /** The stat URLs the stand-in has received. */
    public static String stats() {
        return get("http://m.recommend.example/admin/stats");
    }

    /** Runs the main looper until the condition holds; fails after 15 seconds. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Drains the tasks already posted to the paused main looper, so callbacks that
            // background work posted there get to run.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // The short sleep gives download and network threads time to move forward between
                // checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static String call(String url, String method, String body) {
        try {
            return send(url, method, body);
        } catch (Exception e) {
            // Any failure, an error status among them, fails the test with the URL as its message.
            throw new AssertionError(url, e);
        }
    }

    private static String send(String url, String method, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            in.transferTo(all);
            return all.toString("UTF-8");
        }
    }

    /**
     * These JVM-wide properties steer http URLs opened with HttpURLConnection, so they reach the
     * SDK's HttpClient as well as this class.
     */
    private static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    private static int freePort() throws Exception {
        // Port 0 asks the OS for any free port. The socket is closed at once, so only the port
        // number is kept.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
