/*
 * Contract for navigator content that can focus its tree.
 */
package com.telsaria.studio.ui.util;

public interface TreeNavigatorContent {

    void focusTree();
}
