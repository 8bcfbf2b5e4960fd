/*
 * Generic contract for an object that returns a copy of itself, typed as T.
 */
package com.telsaria.studio.common.model;

public interface Copyable<T> {
    T copy();
}
