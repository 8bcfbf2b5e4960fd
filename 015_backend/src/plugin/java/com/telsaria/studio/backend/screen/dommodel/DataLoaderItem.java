package com.telsaria.studio.backend.screen.dommodel;

import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;

/**
 * The "loader" sub-tag of a data container: its id, and the container it loads.
 */
public interface DataLoaderItem extends IdElement {
    @Attribute("id")
    GenericAttributeValue<String> getId();

    /**
     * The data container tag that holds this loader, or null.
     */
    default DataContainerItem getParentContainer() {
        DomElement parent = getParent();
        return parent instanceof DataContainerItem ? (DataContainerItem) parent : null;
    }
}
