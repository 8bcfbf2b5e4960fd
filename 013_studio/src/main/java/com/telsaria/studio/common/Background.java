/*
 * Runtime-retained marker annotation for methods, with no attributes and no behavior of its own.
 */
package com.telsaria.studio.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Background {
}
