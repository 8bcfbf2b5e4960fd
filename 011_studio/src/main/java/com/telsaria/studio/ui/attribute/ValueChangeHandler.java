/*
 * Single-method callback, with no arguments, for value-change notifications.
 */
package com.telsaria.studio.ui.attribute;

public interface ValueChangeHandler {
    void valueChange();
}
