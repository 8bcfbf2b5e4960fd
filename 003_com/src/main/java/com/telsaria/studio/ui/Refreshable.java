/*
 * Single-method contract for objects that can be told to refresh.
 */
package com.telsaria.studio.ui;

public interface Refreshable {
    void refresh();
}
