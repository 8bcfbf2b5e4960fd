package com.telsaria.studio.backend.screen.dommodel;

import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;

/**
 * The "dialogMode" sub-tag of a screen descriptor (the screen's dialog mode options).
 */
public interface DialogModeItem extends DomElement {

    GenericAttributeValue<String> getWidth();

    GenericAttributeValue<String> getHeight();
}
