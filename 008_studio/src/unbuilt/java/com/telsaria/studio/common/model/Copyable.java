/*
 * Declares a single copy method that returns a value of the parameter type.
 */
package com.telsaria.studio.common.model;

public interface Copyable<T> {
    T copy();
}
