/*
 * DOM contract for any element whose "property" child tags can be listed and appended as
 * PropertyItem elements.
 */
package com.telsaria.studio.backend.dom.view;

import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.SubTagList;

import java.util.List;

public interface PropertyHolder extends DomElement {

    @SubTagList("property")
    List<PropertyItem> getProperties();
    @SubTagList("property")
    PropertyItem addProperty();

}
