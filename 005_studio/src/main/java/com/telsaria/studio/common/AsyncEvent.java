/*
 * Runtime-retained marker annotation for types, so reflection can find it on marked classes.
 */
package com.telsaria.studio.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface AsyncEvent { }
