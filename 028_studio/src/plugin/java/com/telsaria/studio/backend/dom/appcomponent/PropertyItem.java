/*
 * Maps a property tag under a module to its name and value attributes, both read as plain strings.
 */
package com.telsaria.studio.backend.dom.appcomponent;

import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;

public interface PropertyItem extends DomElement {

    @Attribute("name")
    GenericAttributeValue<String> getName();

    @Attribute("value")
    GenericAttributeValue<String> getValue();
}
