/*
 * Marks methods as template helpers; with SOURCE retention the compiler drops the marker, so
 * reflection never sees it.
 */
package com.telsaria.studio.backend.template;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.SOURCE)
public @interface TemplateHelperMethod {

}
