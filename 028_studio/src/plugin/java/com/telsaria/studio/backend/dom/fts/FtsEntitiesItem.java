/*
 * Wraps the entities container of fts-config, listing its entity children and appending new ones
 * under that tag name.
 */
package com.telsaria.studio.backend.dom.fts;

import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.SubTagList;

import java.util.List;

public interface FtsEntitiesItem extends DomElement {

    @SubTagList("entity")
    List<FtsEntityItem> getEntities();

    @SubTagList("entity")
    FtsEntityItem addEntity();
}
