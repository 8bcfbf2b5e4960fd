package com.telsaria.studio.backend.screen.dommodel;

import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;

/**
 * A DOM element of a screen file that is named by its id attribute.
 */
public interface IdElement extends DomElement {
    GenericAttributeValue<String> getId();
}
