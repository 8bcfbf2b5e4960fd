/*
 * Contract for objects that expose string-named properties as untyped values and report a
 * qualified class name.
 */
package com.telsaria.studio.ui.sd.layout.gui.impl.meta;

public interface StudioPropertyHolder {
    void setPropertyValue(String property, Object value);
    Object getPropertyValue(String property);
    String getClassQualifiedName();
}
