/*
 * Keeps one Config per app key in a static map: mode, the properties sent with each fetch, the
 * last fetched values and the listener. init and setProperty may start a fetch, which builds the
 * url and takes a sequence number under the class lock, then runs the request on its own thread.
 * update applies only answers newer than the last one applied and posts the listener call only
 * when the values changed. Nothing is fetched until init has set the context, and a key read
 * before any fetch returns the default.
 */
package com.jalvatia.v4.config;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.jalvatia.exception.PBException;
import com.jalvatia.util.PBLog;
import com.jalvatia.v4.http.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Online settings per app key. They are fetched from the settings server with the app key and
 * the properties set, on a background thread; the answer is a JSON object of string values. When
 * the fetched values differ from the held ones, the app key's ConfigListener is told on the main
 * looper.
 */
public final class ConfigManager {
    private static final String TAG = ConfigManager.class.getName();
    private static final String CONFIG_URL = "http://m.recommend.example/api/config/";

    private static Context sContext = null;
    /**
     * Every access holds the ConfigManager class lock; entries are made on first use and never
     * removed.
     */
    private static final Map<String, Config> sConfigs = new HashMap<String, Config>();

    private static class Config {
        ConfigMode mode;
        /**
         * Insertion ordered, so properties go into the url in the order first set; setting a key
         * again replaces its value in place.
         */
        final LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();
        Map<String, String> values = new HashMap<String, String>();
        ConfigListener listener;
        /**
         * requested counts fetches started and applied is the sequence of the newest answer taken;
         * both only grow.
         */
        int requested;
        int applied;
    }

    /**
     * With fetchNow the settings are fetched at once; in REALTIME mode they are also fetched
     * after every setProperty.
     */
    public static void init(Context context, String appKey, ConfigMode mode, boolean fetchNow) {
        synchronized (ConfigManager.class) {
            sContext = context.getApplicationContext();
            // One context serves all app keys, and the last init replaces it.
            config(appKey).mode = mode;
        }
        if (fetchNow) {
            fetch(appKey);
        }
    }

    public static void setProperty(String appKey, String key, String value) {
        boolean realtime;
        synchronized (ConfigManager.class) {
            Config config = config(appKey);
            config.properties.put(key, value);
            realtime = config.mode == ConfigMode.REALTIME;
        }
        if (realtime) {
            fetch(appKey);
        }
    }

    /**
     * Until a fetch succeeds, or when the answer lacks the key, def is returned.
     */
    public static synchronized String getString(String appKey, String key, String def) {
        String value = config(appKey).values.get(key);
        return value == null ? def : value;
    }

    /**
     * "true" and "1" read as true, any other value as false.
     */
    public static synchronized boolean getBoolean(String appKey, String key, boolean def) {
        String value = config(appKey).values.get(key);
        if (value == null) {
            return def;
        }
        // The compare ignores case, so TRUE also reads as true, while yes or 2 read as false.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    public static synchronized void setConfigListener(String appKey, ConfigListener listener) {
        config(appKey).listener = listener;
    }

    /**
     * Drops the listeners and the context; the values already fetched are kept. A fetch still in
     * flight then tells no one.
     */
    public static synchronized void release() {
        for (Config config : sConfigs.values()) {
            config.listener = null;
        }
        sContext = null;
    }

    /**
     * Callers must hold the class lock, as the map is a plain HashMap.
     */
    private static Config config(String appKey) {
        Config config = sConfigs.get(appKey);
        if (config == null) {
            config = new Config();
            sConfigs.put(appKey, config);
        }
        return config;
    }

    private static void fetch(final String appKey) {
        final Context context;
        final int seq;
        // Example: app key k with properties channel=a then appVersion=1.2 gives CONFIG_URL +
        // "?appkey=k&channel=a&appVersion=1.2".
        final StringBuilder url = new StringBuilder(CONFIG_URL).append("?appkey=").append(Uri.encode(appKey));
        synchronized (ConfigManager.class) {
            context = sContext;
            // The sequence is taken when the url is built, so fetches are ordered by when they
            // start.
            seq = ++config(appKey).requested;
            for (Map.Entry<String, String> property : config(appKey).properties.entrySet()) {
                url.append("&").append(Uri.encode(property.getKey()))
                        .append("=").append(Uri.encode(property.getValue()));
            }
        }
        // Before init or after release there is no context and the fetch is skipped; its sequence
        // number is still used up.
        if (context == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String body = HttpClient.getInstance(context).execute(String.class, url.toString(), "GET", null);
                    update(appKey, seq, parse(body));
                } catch (PBException e) {
                    PBLog.e(TAG, "get config failed:" + e.getErrorMsg());
                } catch (JSONException e) {
                    PBLog.e(TAG, "bad config:" + e.getMessage());
                }
            }
        }, "config").start();
    }

    /**
     * Every value is read with getString, so a number or boolean comes back as its text: {"a":1}
     * gives a mapped to "1".
     */
    private static Map<String, String> parse(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        Map<String, String> values = new HashMap<String, String>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            values.put(key, json.getString(key));
        }
        return values;
    }

    /**
     * An answer older than the last one applied is dropped, as concurrent fetches may finish out
     * of order.
     */
    private static void update(final String appKey, int seq, Map<String, String> values) {
        synchronized (ConfigManager.class) {
            Config config = config(appKey);
            // Example: fetches 1 and 2 start, 2 answers first and is applied; 1 then has seq 1 <=
            // 2 and is dropped.
            if (seq <= config.applied) {
                return;
            }
            // Marked applied even when the values are unchanged, so older answers still in flight
            // stay out.
            config.applied = seq;
            if (config.values.equals(values)) {
                return;
            }
            config.values = values;
        }
        PBLog.d(TAG, "config updated:" + values);
        // The listener is read when the post runs, so one set or released in the meantime is the
        // one that counts.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ConfigListener listener;
                synchronized (ConfigManager.class) {
                    listener = config(appKey).listener;
                }
                if (listener != null) {
                    listener.onConfigUpdated();
                }
            }
        });
    }
}
