/*
 * Builds Volley JSON requests whose URL joins a base URL, the parameters from genParametersMap and
 * the query suffix returned by a RecommendLogRequest set up in the constructor. Subclasses
 * override genParametersMap; the base version returns null, so no parameters are added.
 */
package com.jalvatia.recommend.request;

import com.jalvatia.recommend.util.RecommendUtils;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.json.JSONObject;

public abstract class VolleyRequestBase {

	private RecommendLogRequest mBase = null;

	/**
	 * The ad type, publisher id and app version must be set here, before any request is built,
	 * because getGetMethodUrl is read from this object.
	 */
	public VolleyRequestBase() {
		mBase = new RecommendLogRequest();
		mBase.setAdType(8);
		mBase.setPublisherID(RecommendUtils.getPublisherID());
		mBase.setAppVersion(RecommendUtils.getAppVersion());
	}

	public JsonObjectRequest genGetRequest(String url,
			Response.Listener<JSONObject> listener, ErrorListener errorListener) {
		return new JsonObjectRequest(Request.Method.GET, genRequestUrl(url, mBase.getGetMethodUrl()), null, listener, errorListener);
	}

	public JsonObjectRequest genPostRequest(String url, JSONObject params,
			Response.Listener<JSONObject> listener, ErrorListener errorListener) {
		// The ad suffix still goes in the URL; params become the JSON body.
		return new JsonObjectRequest(Request.Method.POST, genRequestUrl(url, mBase.getGetMethodUrl()), params, listener, errorListener);
	}

	public String genRequestUrl(String url, String urlPostfix) {
		StringBuilder sb = new StringBuilder();
		Map<String, Object> parameters = genParametersMap();
		sb.append(url);
		if (parameters != null) {
			for (String key : parameters.keySet()) {
				sb.append("&").append(key).append("=").append(parameters.get(key));
			}
			parameters = null;

		}
		if (url != null && url.contains("?")) {
			// The regex ".?" replaces the suffix's first character with "&".
			sb.append(urlPostfix.replaceFirst(".?", "&"));
		} else if (urlPostfix.startsWith("?")) {
			return sb.append(urlPostfix.replaceFirst(".?", "&")).toString().replaceFirst("&", "?");

		} else {
			// no query part yet: the first parameter separator starts it
			return sb.append(urlPostfix).toString().replaceFirst("&", "?");
		}

		return sb.toString();
	}

	/**
	 * Returning null skips the parameter loop.
	 */
	public Map<String, Object> genParametersMap() {
		return null;
	}
}
