/*
 * Callback with no arguments for reacting to a value change.
 */
package com.telsaria.studio.ui.attribute;

public interface ValueChangeListener {

    void valueChange();
}
