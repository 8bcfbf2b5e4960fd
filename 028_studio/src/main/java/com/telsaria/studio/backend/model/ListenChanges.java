/*
 * Declares a marker annotation for methods that is kept at runtime, so reflection can see which
 * methods carry it.
 */
package com.telsaria.studio.backend.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ListenChanges {
}
