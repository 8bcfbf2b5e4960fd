/*
 * A callback with no arguments, run when some value changes; the implementer decides what to do.
 */
package com.telsaria.studio.ui.attribute.form;

public interface ValueChangeListener {

    void valueChange();
}
