/*
 * Marks methods with a runtime-retained annotation that has no elements, so reflection can find
 * them.
 */
package com.telsaria.studio.common.model.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MethodMarker {
}
