/*
 * Root of an fts-config file, holding one entities child reached through getEntities.
 */
package com.telsaria.studio.backend.dom.fts;

import com.intellij.util.xml.DomElement;
import com.intellij.util.xml.SubTag;

public interface FtsConfigItem extends DomElement {

    @SubTag("entities")
    FtsEntitiesItem getEntities();
}
