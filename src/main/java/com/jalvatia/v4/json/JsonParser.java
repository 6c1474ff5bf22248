/*
 * One Gson, built once and shared by every JsonParser, maps JSON to objects.
 */
package com.jalvatia.v4.json;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;

/**
 * Reads JSON into objects with Gson; a field takes its key from its JsonKey, else from its name.
 */
public class JsonParser {

    private static final Gson GSON = new GsonBuilder().setFieldNamingStrategy(new FieldNamingStrategy() {
        @Override
        public String translateName(Field f) {
            // A field without the annotation falls back to its Java name, so only renamed fields
            // need JsonKey.
            JsonKey key = f.getAnnotation(JsonKey.class);
            return key != null ? key.name() : f.getName();
        }
    }).create();

    /**
     * parse and fromJson do the same thing. Both hand the text and the class straight to the
     * shared Gson.
     */
    public <T> T parse(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    public <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
