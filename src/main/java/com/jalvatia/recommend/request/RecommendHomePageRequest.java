package com.jalvatia.recommend.request;

/**
 * The home page request: the base query only.
 */
public class RecommendHomePageRequest extends VolleyRequestBase {
}
