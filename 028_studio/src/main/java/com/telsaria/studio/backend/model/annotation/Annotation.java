/*
 * Common type for entity annotations, each of which reports its own name through getClassName.
 */
package com.telsaria.studio.backend.model.annotation;

/**
 * Entity annotation
 */
public interface Annotation {

    /**
     * Shared placeholder that reports the name "NULL".
     */
    Annotation NULL_ANNOTATION = new Annotation() {
        @Override
        public String getClassName() {
            return "NULL";
        }
    };

    /**
     * @return the annotation name
     */
    String getClassName();
}
