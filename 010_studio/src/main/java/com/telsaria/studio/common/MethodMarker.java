/*
 * Marker annotation for methods only, kept at runtime so reflection can detect it; it has no
 * attributes.
 */
package com.telsaria.studio.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface MethodMarker {
}
