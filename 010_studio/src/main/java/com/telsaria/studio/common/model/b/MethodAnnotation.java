/*
 * Marker annotation with no members that can only be placed on methods and is kept at runtime, so
 * reflection can detect it.
 */
package com.telsaria.studio.common.model.b;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MethodAnnotation {
}
