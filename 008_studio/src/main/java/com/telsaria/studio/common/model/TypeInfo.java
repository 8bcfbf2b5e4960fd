package com.telsaria.studio.common.model;

/**
 * Describes a Java type by package, simple class name, fully qualified name and display label.
 */
public interface TypeInfo {

    String getPackageName();

    String getClassName();

    String getFqn();

    String getLabel();
}
