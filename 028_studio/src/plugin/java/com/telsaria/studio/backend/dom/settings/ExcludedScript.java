/*
 * Maps one excluded script item, reading its name attribute and its text content as separate
 * values.
 */
package com.telsaria.studio.backend.dom.settings;

import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;
import com.intellij.util.xml.TagValue;

public interface ExcludedScript extends DomElement {
    @Attribute("name")
    GenericAttributeValue<String> getName();

    @TagValue
    String getText();
}
