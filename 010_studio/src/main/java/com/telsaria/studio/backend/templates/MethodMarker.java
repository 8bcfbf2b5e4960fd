/*
 * Declares a marker annotation for methods that has no members and is kept only in source, so it
 * is discarded at compilation.
 */
package com.telsaria.studio.backend.templates;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.SOURCE)
public @interface MethodMarker {
}
