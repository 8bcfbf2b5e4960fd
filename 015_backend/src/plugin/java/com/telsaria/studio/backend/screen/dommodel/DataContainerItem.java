package com.telsaria.studio.backend.screen.dommodel;

import com.telsaria.studio.backend.dom.view.ViewItem;
import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;
import com.intellij.util.xml.SubTag;

/**
 * A data container tag of a screen's data section: its id, its entity class or the property of
 * its parent container, and its inline "view".
 */
public interface DataContainerItem extends DomElement {
    @Attribute("id")
    GenericAttributeValue<String> getId();

    @Attribute("class")
    GenericAttributeValue<String> getEntity();

    @Attribute("property")
    GenericAttributeValue<String> getProperty();

    @SubTag("view")
    ViewItem getView();
}
