/*
 * Contract for model annotations that report a class name; NULL_ANNOTATION is a placeholder
 * returning "NULL".
 */
package com.telsaria.studio.common.model.annotation;

public interface Annotation {

    Annotation NULL_ANNOTATION = new Annotation() {
        public String getClassName() {
            return "NULL";
        }
    };

    String getClassName();
}
