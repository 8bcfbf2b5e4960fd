/*
 * Single-method contract for releasing whatever an implementation holds.
 */
package com.telsaria.studio.common;

public interface Disposable {
    void dispose();
}
