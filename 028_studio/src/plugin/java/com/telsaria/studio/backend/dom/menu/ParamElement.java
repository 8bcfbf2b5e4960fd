/*
 * A param tag of a menu item, carrying a name and a value attribute, both read as strings.
 */
package com.telsaria.studio.backend.dom.menu;

import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;

public interface ParamElement extends DomElement {

    @Attribute("name")
    GenericAttributeValue<String> getName();

    @Attribute("value")
    GenericAttributeValue<String> getValue();
}
