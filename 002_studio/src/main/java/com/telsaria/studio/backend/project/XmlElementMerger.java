package com.telsaria.studio.backend.project;

import org.w3c.dom.Element;

import com.telsaria.studio.common.model.DbProperties;

/**
 * Strategy for merging one DOM element into another, given a path and database settings.
 */
public interface XmlElementMerger {
    void mergeElements(Element destinationElem, Element sourceElem, String path, DbProperties dbProperties);
}
