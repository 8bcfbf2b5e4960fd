/*
 * Lets a type produce a copy of itself as a T.
 */
package com.telsaria.studio.common.model;

public interface Copyable<T> {

    T copy();

}
