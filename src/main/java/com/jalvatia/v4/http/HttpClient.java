/*
 * Sends one HTTP request per execute call on a new HttpURLConnection and returns the whole
 * response body decoded as UTF-8. A non-null entity turns on output and becomes the request body,
 * and its content type is copied to the header. A null entity sends no body. getInstance hands out
 * one shared instance, and execute keeps no state between calls.
 */
package com.jalvatia.v4.http;

import android.content.Context;

import com.jalvatia.exception.PBException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;

/**
 * The SDK's HTTP client: GET, or POST with an entity; the body comes back as a String.
 */
public final class HttpClient {
    private static HttpClient sInstance = null;

    /**
     * The context is never used. The first call creates the instance and every later call returns
     * it. synchronized stops two early callers from each making one.
     */
    public static synchronized HttpClient getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new HttpClient();
        }
        return sInstance;
    }

    /**
     * The body is handed back as type, which is String for every caller. Any failure, a status of 400 or more among them, is a PBException with NETWORK_ERROR.
     */
    public <T> T execute(Class<T> type, String url, String method, HttpEntity entity) throws PBException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and each wait between reads get 15 seconds apiece. Running out throws,
            // and that ends as NETWORK_ERROR.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod(method);
            if (entity != null) {
                conn.setDoOutput(true);
                if (entity.getContentType() != null) {
                    conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
                }
                OutputStream out = conn.getOutputStream();
                entity.writeTo(out);
                out.close();
            }
            // The status is checked before getInputStream is called, so an error answer becomes a
            // PBException with a message such as "HTTP 404" rather than the stream's own
            // exception.
            if (conn.getResponseCode() >= 400) {
                throw new PBException(PBException.NETWORK_ERROR, "HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end of the stream. Each pass copies only the n bytes just
            // read, so a short last chunk adds no stale buffer bytes.
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            // type.cast throws ClassCastException for any type that a String is not. The generic
            // catch below turns that into NETWORK_ERROR.
            return type.cast(body.toString("UTF-8"));
        } catch (PBException e) {
            throw e;
        } catch (Exception e) {
            throw new PBException(PBException.NETWORK_ERROR, e.getMessage());
        } finally {
            // This runs on success and on failure, so the connection is released either way.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
