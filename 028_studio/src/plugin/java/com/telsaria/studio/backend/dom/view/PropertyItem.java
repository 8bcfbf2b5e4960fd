/*
 * Maps a "property" tag with its name, view, lazy and fetch attributes; because it is itself a
 * PropertyHolder, properties can nest, and getRoot climbs out of that nesting to the enclosing
 * Views element.
 */
package com.telsaria.studio.backend.dom.view;

import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;

public abstract class PropertyItem implements PropertyHolder {

    @Attribute("name")
    public abstract GenericAttributeValue<String> getName();

    @Attribute("view")
    public abstract GenericAttributeValue<String> getViewName();

    @Attribute("lazy")
    public abstract GenericAttributeValue<Boolean> getLazy();

    @Attribute("fetch")
    public abstract GenericAttributeValue<String> getFetch();

    @Override
    public abstract PropertyHolder getParent();

    /**
     * Skips every PropertyHolder ancestor, including the owning ViewItem, and casts the first
     * other ancestor to Views.
     */
    public Views getRoot() {
        DomElement parent = getParent();
        while (parent instanceof PropertyHolder) {
            parent = parent.getParent();
        }
        return (Views) parent;
    }
}
