/*
 * Runtime annotation read by ComponentModel's constructor to get component classes, the XML tag
 * name and an optional namespace URI and prefix. The empty defaults mean no namespace is used.
 */
package com.telsaria.studio.ui.sd.layout.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ForComponent {

    public Class<?>[] classes();

    public String name();

    public String namespaceUri() default "";

    public String namespacePrefix() default "";

}
