/*
 * Declares a callback that receives a property's value before and after a change.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop;

public interface SdValueChangeListener {
    void valueChanged(Object valueBefore, Object valueAfter);
}
