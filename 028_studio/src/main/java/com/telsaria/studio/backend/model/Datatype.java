/*
 * Describes a datatype by package, class name, fully qualified name and display label.
 */
package com.telsaria.studio.backend.model;

public interface Datatype extends Model {
    String getPackageName();

    String getClassName();

    String getFqn();

    String getLabel();
}
