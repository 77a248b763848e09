/*
 * Annotation with one string value, retained at runtime for reflective reading.
 */
package com.norralin.naturelib;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface MetaInfo {

    String value();
}
