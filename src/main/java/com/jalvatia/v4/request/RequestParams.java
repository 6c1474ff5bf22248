/*
 * Subclasses supply the URL, the parameters and a POST entity.
 */
package com.jalvatia.v4.request;

import android.net.Uri;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;

/**
 * A request's address and parameters: sent as a query string with GET or as an entity with POST.
 */
public abstract class RequestParams {

    public abstract String getUrl();

    public abstract void getParams(Bundle bundle);

    public abstract HttpEntity getEntity() throws UnsupportedEncodingException;

    /**
     * The parameters as a query string, e.g. "?adtype=2&pid=p1"; "" when there are none.
     */
    public String getGetMethodUrl() {
        // A fresh Bundle is passed to the subclass, which fills it, and then it is read back.
        Bundle bundle = new Bundle();
        getParams(bundle);
        StringBuilder sb = new StringBuilder();
        // Bundle's key order is not fixed, so the order of the parameters in the string can vary.
        for (String key : bundle.keySet()) {
            // The builder is empty only before the first pair, so the first pair gets "?" and
            // every later pair gets "&". Only the values are URI-encoded; keys go in as they are.
            // A null value is written as the text "null".
            sb.append(sb.length() == 0 ? "?" : "&").append(key).append("=")
                    .append(Uri.encode(String.valueOf(bundle.get(key))));
        }
        return sb.toString();
    }
}
