package com.telsaria.studio.backend.dom.query;

import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;

/**
 * One "param" tag of a query; name and type are kept as raw attribute strings.
 */
public interface Param extends DomElement {
    @Attribute("name")
    GenericAttributeValue<String> getName();

    @Attribute("type")
    GenericAttributeValue<String> getType();
}
