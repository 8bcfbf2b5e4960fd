/*
 * Holder of two values of independent types, kept in public final fields.
 */
package com.telsaria.studio.common;

public class Pair<T, K> {

    public final T first;

    public final K second;

    public Pair(T first, K second) {
        this.first = first;
        this.second = second;
    }
}
