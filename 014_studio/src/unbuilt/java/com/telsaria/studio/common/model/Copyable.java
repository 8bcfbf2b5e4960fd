/*
 * Declares one copy method returning a value of the type parameter.
 */
package com.telsaria.studio.common.model;

public interface Copyable<T> {
    T copy();
}
