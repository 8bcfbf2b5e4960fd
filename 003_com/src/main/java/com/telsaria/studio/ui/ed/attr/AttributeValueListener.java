/*
 * Callback contract with a single no-argument notice that an attribute value changed.
 */
package com.telsaria.studio.ui.ed.attr;

public interface AttributeValueListener {
    void valueChange();
}
