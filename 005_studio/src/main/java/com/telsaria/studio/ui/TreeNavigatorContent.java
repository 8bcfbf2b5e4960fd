/*
 * Content that can move keyboard focus to its tree on request.
 */
package com.telsaria.studio.ui;

public interface TreeNavigatorContent {
    void focusTree();
}
