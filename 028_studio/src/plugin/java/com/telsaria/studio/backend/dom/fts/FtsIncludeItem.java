/*
 * Gives the shape shared by include and exclude tags: a name attribute and a re attribute, both
 * kept as raw strings.
 */
package com.telsaria.studio.backend.dom.fts;

import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;

public interface FtsIncludeItem extends DomElement {

    @Attribute("name")
    GenericAttributeValue<String> getName();

    @Attribute("re")
    GenericAttributeValue<String> getRe();
}
