/*
 * Annotation that gives a role its name, a required element.
 */
package com.telsaria.cuba.security.app.role.annotation;

public @interface Role {
    String name();
}
