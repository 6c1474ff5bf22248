package com.jalvatia.recommend.request;

/**
 * A menu or column page request: the base query only.
 */
public class RecommendOtherPageRequest extends VolleyRequestBase {
}
