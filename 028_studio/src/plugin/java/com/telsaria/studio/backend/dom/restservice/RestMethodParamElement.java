/*
 * Maps a single param tag of a REST method, exposing its name and type attributes as plain strings
 * with no conversion.
 */
package com.telsaria.studio.backend.dom.restservice;

import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;

public interface RestMethodParamElement extends DomElement {
    @Attribute("name")
    GenericAttributeValue<String> getParamName();

    @Attribute("type")
    GenericAttributeValue<String> getParamType();
}
