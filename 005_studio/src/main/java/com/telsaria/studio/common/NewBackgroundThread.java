/*
 * Runtime-visible marker annotation for methods, carrying no attributes; its effect lies
 * elsewhere.
 */
package com.telsaria.studio.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface NewBackgroundThread {
}
