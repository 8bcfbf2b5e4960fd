package com.telsaria.studio.backend.screen.dommodel;

import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;

/**
 * The "dialogMode" tag of a screen descriptor; its size attributes are kept as written (e.g. "800"
 * or "auto").
 */
public interface DialogModeItem extends DomElement {
    @Attribute("width")
    GenericAttributeValue<String> getWidth();

    @Attribute("height")
    GenericAttributeValue<String> getHeight();
}
