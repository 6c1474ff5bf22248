package com.jalvatia.recommend.request;

/**
 * An app's detail request: the base query only.
 */
public class AppDetailRequest extends VolleyRequestBase {
}
