/*
 * Maps one functionality entry with its id and state attributes, both kept as plain strings so any
 * state text is accepted.
 */
package com.telsaria.studio.backend.dom.settings;

import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;

public interface FunctionalityItem extends DomElement {
    @Attribute("id")
    GenericAttributeValue<String> getId();

    @Attribute("state")
    GenericAttributeValue<String> getState();
}
