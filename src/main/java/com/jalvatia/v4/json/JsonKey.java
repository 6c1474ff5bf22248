/*
 * Kept at runtime so reflection can read it. JsonParser's naming strategy looks it up on every
 * field and uses name() as that field's key.
 */
package com.jalvatia.v4.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The JSON key of a field whose name differs from it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JsonKey {
    String name();
}
