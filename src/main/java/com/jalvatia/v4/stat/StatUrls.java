/*
 * Builds every stat endpoint by putting a path name after one base URL.
 */
package com.jalvatia.v4.stat;

/**
 * The stat server's endpoints.
 */
public final class StatUrls {
    /**
     * Every endpoint below is built from BASE, so changing BASE moves them all. The tests send
     * this host to StandIn through the proxy.
     */
    private static final String BASE = "http://m.recommend.example/stat/";
    public static final String counterUrl = BASE + "counter";
    public static final String showUrl = BASE + "show";
    public static final String clickUrl = BASE + "click";
    public static final String eventUrl = BASE + "event";
    public static final String errorUrl = BASE + "error";
    public static final String loadUrl = BASE + "load";
    public static final String displayUrl = BASE + "display";
    public static final String logUrl = BASE + "log";
}
