/*
 * Supplies a value of type T on demand through a single get method.
 */
package com.telsaria.studio.common.model;

public interface Provider<T> {

    T get();
}
