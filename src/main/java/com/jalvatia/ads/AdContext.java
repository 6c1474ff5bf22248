package com.jalvatia.ads;

/**
 * Handle that a host app passes as the first argument of every ad's constructor.
 */
public class AdContext {
}
