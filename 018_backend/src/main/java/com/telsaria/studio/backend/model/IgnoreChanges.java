/*
 * Marker annotation with no elements, kept at runtime and allowed only on methods; EntityPsi puts
 * it on getDesignSupport and getNestedEnums.
 */
package com.telsaria.studio.backend.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface IgnoreChanges {

}
