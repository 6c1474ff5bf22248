/*
 * Each constant's value is the same text as its name.
 */
package com.jalvatia.v4.config;

/**
 * Names of the properties sent with a settings request.
 */
public final class ConfigKey {
    public static final String appIdentifier = "appIdentifier";
    public static final String appVersion = "appVersion";
    public static final String channel = "channel";
}
