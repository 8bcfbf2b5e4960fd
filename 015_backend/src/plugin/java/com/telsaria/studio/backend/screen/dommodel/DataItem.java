package com.telsaria.studio.backend.screen.dommodel;

import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.SubTagsList;

import java.util.List;

/**
 * The "data" sub-tag of a screen descriptor (the screen's data section).
 */
public interface DataItem extends DomElement {
    /**
     * The top-level data containers of the section, of every kind.
     */
    @SubTagsList({"instance", "collection", "keyValueInstance", "keyValueCollection"})
    List<DataContainerItem> getAllDataContainers();

    /**
     * The top-level collection containers of the section.
     */
    @SubTagsList({"collection", "keyValueCollection"})
    List<DataContainerItem> getAllCollectionDataContainers();
}
