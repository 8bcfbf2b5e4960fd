package com.telsaria.studio.backend.screen.dommodel;

import com.telsaria.studio.backend.dom.view.ViewItem;
import com.intellij.util.xml.Attribute;
import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.GenericAttributeValue;
import com.intellij.util.xml.SubTag;
import com.intellij.util.xml.SubTagsList;

import java.util.List;

/**
 * A data container tag of a screen's data section: its id, its entity class or the property of
 * its parent container, its inline "view", its "loader" and its nested (property) containers.
 */
public interface DataContainerItem extends IdElement {
    @Attribute("id")
    GenericAttributeValue<String> getId();

    @Attribute("class")
    GenericAttributeValue<String> getEntity();

    @Attribute("property")
    GenericAttributeValue<String> getProperty();

    @SubTag("view")
    ViewItem getView();

    @SubTag("loader")
    DataLoaderItem getLoader();

    /**
     * Nested containers of a property of this container's entity; only instance and collection
     * have nested forms.
     */
    @SubTagsList({"instance", "collection"})
    List<DataContainerItem> getAllDataContainers();

    /**
     * The data container tag that holds this one, or null for a top-level container.
     */
    default DataContainerItem getParentContainer() {
        DomElement parent = getParent();
        return parent instanceof DataContainerItem ? (DataContainerItem) parent : null;
    }
}
